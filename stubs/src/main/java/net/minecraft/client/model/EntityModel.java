// Stand-in for Minecraft's EntityModel: only the members that the mod calls.
package net.minecraft.client.model;

public class EntityModel<T> {
}
