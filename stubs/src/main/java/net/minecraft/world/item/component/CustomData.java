// Stand-in for Minecraft's CustomData: only the members that the mod calls.
package net.minecraft.world.item.component;

public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new net.minecraft.nbt.CompoundTag());

    private final net.minecraft.nbt.CompoundTag tag;

    private CustomData(net.minecraft.nbt.CompoundTag tag) {
        this.tag = tag;
    }

    /** Custom data holding a copy of the tag; an empty tag gives {@link #EMPTY}. */
    public static CustomData of(net.minecraft.nbt.CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : new CustomData(tag.copy());
    }

    public net.minecraft.nbt.CompoundTag copyTag() {
        return tag.copy();
    }

    public boolean isEmpty() {
        return tag.isEmpty();
    }

    public boolean contains(String key) {
        return tag.contains(key);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomData d && d.tag.equals(tag);
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }

    @Override
    public String toString() {
        return tag.toString();
    }
    /**
     * Reads only a compound tag, not the SNBT string form that the game's codec also accepts.
     */
    public static final com.mojang.serialization.Codec<CustomData> CODEC = net.minecraft.nbt.CompoundTag.CODEC.xmap(CustomData::of, CustomData::copyTag);
    public static final net.minecraft.network.codec.StreamCodec<io.netty.buffer.ByteBuf, CustomData> STREAM_CODEC =
            net.minecraft.network.codec.ByteBufCodecs.COMPOUND_TAG.map(CustomData::of, CustomData::copyTag);
}
