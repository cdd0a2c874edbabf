// Stand-in for Minecraft's DisplayRenderer: only the members that the mod calls.
package net.minecraft.client.renderer.entity;

public class DisplayRenderer {
}
