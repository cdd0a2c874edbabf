// Stand-in for Minecraft's GameRenderState: only the members that the mod calls.
package net.minecraft.client.renderer.state;

/** What the game renderer draws this frame: here only the level's part. */
public class GameRenderState {
    public final net.minecraft.client.renderer.state.level.LevelRenderState levelRenderState =
            new net.minecraft.client.renderer.state.level.LevelRenderState();
}
