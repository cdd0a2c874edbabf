// Stand-in for Minecraft's LightCoordsUtil: only the members that the mod calls.
package net.minecraft.util;

/** Block and sky light (0..15 each) packed in one whole number, as the renderer takes them. */
public class LightCoordsUtil {
    public static int pack(int block, int sky) { return block << 4 | sky << 20; }

    public static int block(int packed) { return packed >>> 4 & 0xF; }

    public static int sky(int packed) { return packed >>> 20 & 0xF; }
}
