// Stand-in for Minecraft's OverlayTexture: only the members that the mod calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** No hurt flash and no white flash: u 0, v 10, packed as the game packs them. */
    public static final int NO_OVERLAY = 10 << 16;
}
