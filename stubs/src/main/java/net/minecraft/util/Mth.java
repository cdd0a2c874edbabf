// Stand-in for Minecraft's Mth: only the members that the mod calls.
package net.minecraft.util;

public class Mth {
    public static final float PI = (float) Math.PI;
    public static final float TWO_PI = (float) (Math.PI * 2);
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);
    public static final float RAD_TO_DEG = (float) (180.0 / Math.PI);

    /**
     * sin and cos are exact here; Minecraft reads them from a precomputed table, so its results
     * differ slightly.
     */
    public static float sin(float a) { return (float) Math.sin(a); }
    public static float sin(double a) { return (float) Math.sin(a); }
    public static float cos(float a) { return (float) Math.cos(a); }
    public static float cos(double a) { return (float) Math.cos(a); }
    /**
     * Exact here; Minecraft's atan2 is a faster approximation built on a lookup table.
     */
    public static double atan2(double y, double x) { return Math.atan2(y, x); }

    public static int floor(double v) { return (int) Math.floor(v); }
    public static int floor(float v) { return (int) Math.floor(v); }
    public static int ceil(double v) { return (int) Math.ceil(v); }
    public static int ceil(float v) { return (int) Math.ceil(v); }

    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    public static long clamp(long v, long min, long max) { return Math.min(Math.max(v, min), max); }
    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static float lerp(float t, float a, float b) { return a + t * (b - a); }
    public static double lerp(double t, double a, double b) { return a + t * (b - a); }
    /** Bilinear: a00..a11 are the corners (x0,z0), (x1,z0), (x0,z1), (x1,z1). */
    public static double lerp2(double tx, double ty, double a00, double a10, double a01, double a11) {
        return lerp(ty, lerp(tx, a00, a10), lerp(tx, a01, a11));
    }
    public static float rotLerp(float t, float a, float b) { return a + t * wrapDegrees(b - a); }

    public static double clampedMap(double v, double fromMin, double fromMax, double toMin, double toMax) {
        return lerp(clamp((v - fromMin) / (fromMax - fromMin), 0.0, 1.0), toMin, toMax);
    }

    public static float clampedMap(float v, float fromMin, float fromMax, float toMin, float toMax) {
        return lerp(clamp((v - fromMin) / (fromMax - fromMin), 0.0F, 1.0F), toMin, toMax);
    }

    public static float wrapDegrees(float d) {
        float w = d % 360.0F;
        if (w >= 180.0F) w -= 360.0F;
        if (w < -180.0F) w += 360.0F;
        return w;
    }

    public static double wrapDegrees(double d) {
        double w = d % 360.0;
        if (w >= 180.0) w -= 360.0;
        if (w < -180.0) w += 360.0;
        return w;
    }

    public static int wrapDegrees(int d) {
        int w = d % 360;
        if (w >= 180) w -= 360;
        if (w < -180) w += 360;
        return w;
    }

    public static float approach(float from, float to, float step) {
        step = Math.abs(step);
        return from < to ? clamp(from + step, from, to) : clamp(from - step, to, from);
    }

    public static float approachDegrees(float from, float to, float step) {
        return approach(from, from + wrapDegrees(to - from), step);
    }

    public static float square(float v) { return v * v; }
    public static double square(double v) { return v * v; }
    public static int square(int v) { return v * v; }

    public static int positiveModulo(int a, int b) { return Math.floorMod(a, b); }
    public static float positiveModulo(float a, float b) { return (a % b + b) % b; }
    public static double positiveModulo(double a, double b) { return (a % b + b) % b; }

    public static int randomBetweenInclusive(RandomSource r, int min, int max) { return r.nextInt(max - min + 1) + min; }

    public static int hsvToRgb(float h, float s, float v) {
        return java.awt.Color.HSBtoRGB(h, s, v) & 0xFFFFFF;
    }

    public static long getSeed(int x, int y, int z) {
        long l = (long) (x * 3129871) ^ (long) z * 116129781L ^ (long) y;
        l = l * l * 42317861L + l * 11L;
        return l >> 16;
    }

    public static long murmurHash3Mixer(long v) {
        v ^= v >>> 33;
        v *= 0xff51afd7ed558ccdL;
        v ^= v >>> 33;
        v *= 0xc4ceb9fe1a85ec53L;
        v ^= v >>> 33;
        return v;
    }
    public static double frac(double value) { return value - Math.floor(value); }
    public static float frac(float value) { return value - (float) Math.floor(value); }
}
