// Stand-in for Minecraft's RenderSetup: only the members that the mod calls.
package net.minecraft.client.renderer.rendertype;

public class RenderSetup {
}
