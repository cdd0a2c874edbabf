// Stand-in for Minecraft's TagValueInput: only the members that the mod calls.
package net.minecraft.world.level.storage;

import net.minecraft.util.ProblemReporter;

public class TagValueInput implements ValueInput {
    private final ProblemReporter problems;
    private final net.minecraft.core.HolderLookup.Provider lookup;
    private final net.minecraft.nbt.CompoundTag tag;

    private TagValueInput(ProblemReporter problems, net.minecraft.core.HolderLookup.Provider lookup, net.minecraft.nbt.CompoundTag tag) {
        this.problems = problems;
        this.lookup = lookup;
        this.tag = tag;
    }

    /** Reads the saved values of a tag. */
    public static ValueInput create(ProblemReporter problems, net.minecraft.core.HolderLookup.Provider lookup,
            net.minecraft.nbt.CompoundTag tag) {
        return new TagValueInput(problems, lookup, tag);
    }

    private com.mojang.serialization.DynamicOps<net.minecraft.nbt.Tag> ops() {
        return lookup == null ? net.minecraft.nbt.NbtOps.INSTANCE : lookup.createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE);
    }

    @Override public int getIntOr(String key, int fallback) { return tag.getIntOr(key, fallback); }
    @Override public long getLongOr(String key, long fallback) { return tag.getLongOr(key, fallback); }
    @Override public float getFloatOr(String key, float fallback) { return tag.getFloatOr(key, fallback); }
    @Override public double getDoubleOr(String key, double fallback) { return tag.getDoubleOr(key, fallback); }
    @Override public boolean getBooleanOr(String key, boolean fallback) { return tag.getBooleanOr(key, fallback); }
    @Override public String getStringOr(String key, String fallback) { return tag.getStringOr(key, fallback); }
    @Override public java.util.Optional<Integer> getInt(String key) { return tag.getInt(key); }
    @Override public java.util.Optional<Long> getLong(String key) { return tag.getLong(key); }
    @Override public java.util.Optional<String> getString(String key) { return tag.getString(key); }
    @Override public java.util.Optional<int[]> getIntArray(String key) { return tag.getIntArray(key); }

    @Override
    public <T> java.util.Optional<T> read(String key, com.mojang.serialization.Codec<T> codec) {
        net.minecraft.nbt.Tag t = tag.get(key);
        if (t == null) return java.util.Optional.empty();
        com.mojang.serialization.DataResult<T> r = codec.parse(ops(), t);
        if (r.isError()) problems.report("Could not read " + key);
        return r.result();
    }

    @Override
    public java.util.Optional<ValueInput> child(String key) {
        return tag.getCompound(key).map(c -> new TagValueInput(problems, lookup, c));
    }

    @Override
    public ValueInput childOrEmpty(String key) {
        return new TagValueInput(problems, lookup, tag.getCompoundOrEmpty(key));
    }

    @Override
    public <T> java.util.Optional<TypedInputList<T>> list(String key, com.mojang.serialization.Codec<T> codec) {
        return tag.getList(key).map(l -> lijst(l, codec));
    }

    @Override
    public <T> TypedInputList<T> listOrEmpty(String key, com.mojang.serialization.Codec<T> codec) {
        return lijst(tag.getListOrEmpty(key), codec);
    }

    private <T> TypedInputList<T> lijst(net.minecraft.nbt.ListTag l, com.mojang.serialization.Codec<T> codec) {
        java.util.List<T> out = new java.util.ArrayList<>();
        // Elements that fail to decode are dropped with no report here; Minecraft's TagValueInput
        // reports each one to the ProblemReporter.
        for (net.minecraft.nbt.Tag t : l) codec.parse(ops(), t).result().ifPresent(out::add);
        return new TypedInputList<>() {
            @Override public boolean isEmpty() { return out.isEmpty(); }
            @Override public java.util.stream.Stream<T> stream() { return out.stream(); }
            @Override public java.util.Iterator<T> iterator() { return out.iterator(); }
        };
    }

    @Override public java.util.Collection<String> keySet() { return tag.keySet(); }

    @Override public net.minecraft.core.HolderLookup.Provider lookup() { return lookup; }
}
