// Stand-in for Minecraft's LevelRenderState: only the members that the mod calls.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
}
