// Stand-in for Minecraft's UVPair: only the members that the mod calls.
package net.minecraft.client.model.geom.builders;

/** A texture coordinate pair, packed into one long: u in the high half, v in the low half (as float bits). */
public record UVPair(float u, float v) {
    public static float unpackU(long packed) {
        return Float.intBitsToFloat((int) (packed >>> 32));
    }

    public static float unpackV(long packed) {
        return Float.intBitsToFloat((int) packed);
    }
}
