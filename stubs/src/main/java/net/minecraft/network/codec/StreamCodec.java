// Stand-in for Minecraft's StreamCodec: only the members that the mod calls.
package net.minecraft.network.codec;

public interface StreamCodec<T, U> {
}
