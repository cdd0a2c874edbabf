// Stand-in for Minecraft's NbtOps: only the members that the mod calls.
package net.minecraft.nbt;

public class NbtOps implements com.mojang.serialization.DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    /** The empty value: an empty compound, which a map can be merged into. */
    @Override
    public Tag empty() {
        // The game returns the end tag as its empty value; this stub returns a new empty compound.
        return new CompoundTag();
    }

    @Override
    public Tag createNumeric(Number n) {
        // The game makes a double tag from any number; here each boxed type keeps its own tag
        // type.
        if (n instanceof Integer i) return IntTag.valueOf(i);
        if (n instanceof Long l) return LongTag.valueOf(l);
        if (n instanceof Float f) return FloatTag.valueOf(f);
        if (n instanceof Byte b) return ByteTag.valueOf(b);
        if (n instanceof Short s) return ShortTag.valueOf(s);
        return DoubleTag.valueOf(n.doubleValue());
    }

    @Override
    public Tag createBoolean(boolean b) {
        return ByteTag.valueOf((byte) (b ? 1 : 0));
    }

    @Override
    public Tag createString(String s) {
        return StringTag.valueOf(s);
    }

    @Override
    public Tag createList(java.util.stream.Stream<Tag> elements) {
        ListTag list = new ListTag();
        elements.forEach(list::add);
        return list;
    }

    @Override
    public Tag createMap(java.util.Map<String, Tag> entries) {
        CompoundTag tag = new CompoundTag();
        entries.forEach(tag::put);
        return tag;
    }

    @Override
    public com.mojang.serialization.DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? com.mojang.serialization.DataResult.success(n.box())
                : com.mojang.serialization.DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public com.mojang.serialization.DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? com.mojang.serialization.DataResult.success(s.value())
                : com.mojang.serialization.DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public com.mojang.serialization.DataResult<java.util.stream.Stream<Tag>> getStream(Tag input) {
        // A byte array gives an error here, where the game streams it as byte tags.
        if (input instanceof ListTag l) return com.mojang.serialization.DataResult.success(l.stream());
        if (input instanceof IntArrayTag a) return com.mojang.serialization.DataResult.success(
                java.util.Arrays.stream(a.getAsIntArray()).mapToObj(IntTag::valueOf));
        if (input instanceof LongArrayTag a) return com.mojang.serialization.DataResult.success(
                java.util.Arrays.stream(a.getAsLongArray()).mapToObj(LongTag::valueOf));
        return com.mojang.serialization.DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public com.mojang.serialization.DataResult<java.util.Map<String, Tag>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag c)) return com.mojang.serialization.DataResult.error(() -> "Not a map: " + input);
        java.util.Map<String, Tag> m = new java.util.LinkedHashMap<>();
        for (String k : c.keySet()) m.put(k, c.get(k));
        return com.mojang.serialization.DataResult.success(m);
    }
}
