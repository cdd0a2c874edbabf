// Stand-in for Minecraft's GameRenderer: only the members that the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

/** Draws the world; here it only holds the camera. */
public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() { return mainCamera; }
}
