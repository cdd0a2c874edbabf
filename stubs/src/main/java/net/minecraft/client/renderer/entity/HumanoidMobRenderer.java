// Stand-in for Minecraft's HumanoidMobRenderer: only the members that the mod calls.
package net.minecraft.client.renderer.entity;

public class HumanoidMobRenderer {
}
