// Stand-in for Minecraft's ByteBufCodecs: only the members that the mod calls.
package net.minecraft.network.codec;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;

public class ByteBufCodecs {
    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    public static final StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((b, v) -> b.writeByte(v), ByteBuf::readByte);
    public static final StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
    public static final StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
    public static final StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(FriendlyByteBuf::writeVarLong, FriendlyByteBuf::readVarLong);
    public static final StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    public static final StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(FriendlyByteBuf.MAX_STRING_LENGTH);
    /**
     * Here a tag that is not a compound reads as an empty CompoundTag, where Minecraft throws a
     * DecoderException.
     */
    public static final StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of(FriendlyByteBuf::writeNbt,
            b -> FriendlyByteBuf.readNbt(b) instanceof CompoundTag c ? c : new CompoundTag());
    /**
     * The same codec as COMPOUND_TAG here, while Minecraft's trusted codec reads without the NBT
     * size limit.
     */
    public static final StreamCodec<ByteBuf, CompoundTag> TRUSTED_COMPOUND_TAG = COMPOUND_TAG;

    public static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((b, s) -> FriendlyByteBuf.writeUtf(b, s, maxLength), b -> FriendlyByteBuf.readUtf(b, maxLength));
    }

    public static StreamCodec<ByteBuf, byte[]> byteArray(int maxLength) {
        return StreamCodec.of((b, v) -> {
            // A size over the limit throws IllegalStateException here, as in list and map, where
            // Minecraft throws EncoderException on write and DecoderException on read.
            if (v.length > maxLength) throw new IllegalStateException("ByteArray with size " + v.length + " is bigger than allowed " + maxLength);
            FriendlyByteBuf.writeVarInt(b, v.length);
            b.writeBytes(v);
        }, b -> {
            int n = FriendlyByteBuf.readVarInt(b);
            if (n > maxLength) throw new IllegalStateException("ByteArray with size " + n + " is bigger than allowed " + maxLength);
            byte[] v = new byte[n];
            b.readBytes(v);
            return v;
        });
    }

    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return list(Integer.MAX_VALUE);
    }

    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return element -> StreamCodec.of((b, l) -> {
            if (l.size() > maxSize) throw new IllegalStateException("List too big: " + l.size() + " > " + maxSize);
            FriendlyByteBuf.writeVarInt(b, l.size());
            for (V v : l) element.encode(b, v);
        }, b -> {
            int n = FriendlyByteBuf.readVarInt(b);
            if (n > maxSize) throw new IllegalStateException("List too big: " + n + " > " + maxSize);
            List<V> l = new ArrayList<>(Math.min(n, 65536));
            for (int i = 0; i < n; i++) l.add(element.decode(b));
            return l;
        });
    }

    public static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory,
            StreamCodec<? super B, K> keys, StreamCodec<? super B, V> values, int maxSize) {
        return StreamCodec.of((b, m) -> {
            if (m.size() > maxSize) throw new IllegalStateException("Map too big: " + m.size() + " > " + maxSize);
            FriendlyByteBuf.writeVarInt(b, m.size());
            m.forEach((k, v) -> {
                keys.encode(b, k);
                values.encode(b, v);
            });
        }, b -> {
            int n = FriendlyByteBuf.readVarInt(b);
            if (n > maxSize) throw new IllegalStateException("Map too big: " + n + " > " + maxSize);
            M m = factory.apply(Math.min(n, 65536));
            for (int i = 0; i < n; i++) m.put(keys.decode(b), values.decode(b));
            return m;
        });
    }

    /** A value through its data codec, as NBT. */
    public static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistries(Codec<T> codec) {
        // Uses plain NbtOps and ignores the buffer's registries, unlike Minecraft, which builds
        // registry-aware ops from the buffer's registry access.
        return StreamCodec.of((b, v) -> FriendlyByteBuf.writeNbt(b, codec.encodeStart(NbtOps.INSTANCE, v).getOrThrow()),
                b -> codec.parse(NbtOps.INSTANCE, FriendlyByteBuf.readNbt(b)).getOrThrow());
    }
}
