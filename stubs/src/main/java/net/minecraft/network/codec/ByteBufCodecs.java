// Stand-in for Minecraft's ByteBufCodecs: only the members that the mod calls.
package net.minecraft.network.codec;

public class ByteBufCodecs {
}
