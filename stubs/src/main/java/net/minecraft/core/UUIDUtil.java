// Stand-in for Minecraft's UUIDUtil: only the members that the mod calls.
package net.minecraft.core;

public class UUIDUtil {
    /** A UUID as its text form; what the mod writes it reads back. */
    public static final com.mojang.serialization.Codec<java.util.UUID> CODEC =
            com.mojang.serialization.Codec.STRING.xmap(java.util.UUID::fromString, java.util.UUID::toString);
    /**
     * In Minecraft, CODEC writes four ints and only STRING_CODEC writes text, where here both
     * write text.
     */
    public static final com.mojang.serialization.Codec<java.util.UUID> STRING_CODEC = CODEC;
    /** Two longs, most significant first. */
    public static final net.minecraft.network.codec.StreamCodec<io.netty.buffer.ByteBuf, java.util.UUID> STREAM_CODEC =
            net.minecraft.network.codec.StreamCodec.of((b, id) -> {
                b.writeLong(id.getMostSignificantBits());
                b.writeLong(id.getLeastSignificantBits());
            }, b -> new java.util.UUID(b.readLong(), b.readLong()));
}
