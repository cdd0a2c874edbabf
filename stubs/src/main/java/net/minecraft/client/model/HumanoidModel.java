// Stand-in for Minecraft's HumanoidModel: only the members that the mod calls.
package net.minecraft.client.model;

public class HumanoidModel<T> {
}
