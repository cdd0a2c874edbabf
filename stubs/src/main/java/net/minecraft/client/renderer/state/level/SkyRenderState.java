// Stand-in for Minecraft's SkyRenderState: only the members that the mod calls.
package net.minecraft.client.renderer.state.level;

/** What the sky draws this frame: how bright the stars are and how much rain dims the sky. */
public class SkyRenderState {
    public float starBrightness;
    public float rainBrightness = 1.0F;
}
