// Stand-in for Minecraft's RenderTypes: only the members that the mod calls.
package net.minecraft.client.renderer.rendertype;

public class RenderTypes {
}
