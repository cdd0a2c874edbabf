// Stand-in for Minecraft's LevelRenderState: only the members that the mod calls.
package net.minecraft.client.renderer.state.level;

/** What the level renderer draws this frame. */
public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    public long gameTime;
}
