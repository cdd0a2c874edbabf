// Stand-in for Minecraft's GameRenderer: only the members that the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

/** Draws the world; here it only holds the camera. */
public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() { return mainCamera; }

    private final net.minecraft.client.renderer.state.GameRenderState gameRenderState = new net.minecraft.client.renderer.state.GameRenderState();

    /** What is drawn this frame. */
    public net.minecraft.client.renderer.state.GameRenderState getGameRenderState() { return gameRenderState; }
}
