// Stand-in for Minecraft's RenderType: only the members that the mod calls.
package net.minecraft.client.renderer.rendertype;

public class RenderType {
}
