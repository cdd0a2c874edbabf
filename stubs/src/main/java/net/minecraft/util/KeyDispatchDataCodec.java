// Stand-in for Minecraft's KeyDispatchDataCodec: only the members that the mod calls.
package net.minecraft.util;

/** The codec of one kind in a dispatched codec family. */
public record KeyDispatchDataCodec<T>(com.mojang.serialization.MapCodec<T> codec) {
    public static <T> KeyDispatchDataCodec<T> of(com.mojang.serialization.MapCodec<T> codec) {
        return new KeyDispatchDataCodec<>(codec);
    }
}
