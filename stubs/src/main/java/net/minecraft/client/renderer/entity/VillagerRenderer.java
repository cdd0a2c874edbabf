// Stand-in for Minecraft's VillagerRenderer: only the members that the mod calls.
package net.minecraft.client.renderer.entity;

public class VillagerRenderer {
}
