// Stand-in for Minecraft's ARGB: only the members that the mod calls.
package net.minecraft.util;

/** Colours packed as 0xAARRGGBB. */
public final class ARGB {
    private ARGB() {}

    public static int alpha(int c) { return c >>> 24; }
    public static int red(int c) { return c >> 16 & 0xFF; }
    public static int green(int c) { return c >> 8 & 0xFF; }
    public static int blue(int c) { return c & 0xFF; }

    public static int color(int a, int r, int g, int b) { return (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF; }
    public static int color(int r, int g, int b) { return color(255, r, g, b); }
    public static int color(int alpha, int rgb) { return (alpha & 0xFF) << 24 | rgb & 0xFFFFFF; }

    public static int colorFromFloat(float a, float r, float g, float b) {
        // Rounds each channel, whereas the game floors f * 255, so an alpha of 0.5 gives 128 here
        // but 127 in the game.
        return color(Math.round(a * 255.0F), Math.round(r * 255.0F), Math.round(g * 255.0F), Math.round(b * 255.0F));
    }

    /**
     * Rounds like colorFromFloat here, unlike the game's flooring.
     */
    public static int white(float alpha) { return color(Math.round(alpha * 255.0F), 255, 255, 255); }

    public static int opaque(int c) { return c | 0xFF000000; }

    /** Channel by channel: a * b / 255. */
    public static int multiply(int a, int b) {
        return color(alpha(a) * alpha(b) / 255, red(a) * red(b) / 255, green(a) * green(b) / 255, blue(a) * blue(b) / 255);
    }

    /** The colour channels scaled, the alpha kept. */
    public static int scaleRGB(int c, float f) {
        return color(alpha(c), Math.min(255, (int) (red(c) * f)), Math.min(255, (int) (green(c) * f)), Math.min(255, (int) (blue(c) * f)));
    }

    public static int lerp(float t, int a, int b) {
        return color((int) (alpha(a) + (alpha(b) - alpha(a)) * t), (int) (red(a) + (red(b) - red(a)) * t),
                (int) (green(a) + (green(b) - green(a)) * t), (int) (blue(a) + (blue(b) - blue(a)) * t));
    }
}
