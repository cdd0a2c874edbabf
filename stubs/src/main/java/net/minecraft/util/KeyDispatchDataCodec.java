// Stand-in for Minecraft's KeyDispatchDataCodec: only the members that the mod calls.
package net.minecraft.util;

public class KeyDispatchDataCodec<T> {
}
