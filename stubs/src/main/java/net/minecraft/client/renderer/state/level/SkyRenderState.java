// Stand-in for Minecraft's SkyRenderState: only the members that the mod calls.
package net.minecraft.client.renderer.state.level;

public class SkyRenderState {
}
