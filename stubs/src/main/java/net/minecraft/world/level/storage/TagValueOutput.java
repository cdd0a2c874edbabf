// Stand-in for Minecraft's TagValueOutput: only the members that the mod calls.
package net.minecraft.world.level.storage;

import net.minecraft.util.ProblemReporter;

public class TagValueOutput implements ValueOutput {
    private final ProblemReporter problems;
    private final com.mojang.serialization.DynamicOps<net.minecraft.nbt.Tag> ops;
    private final net.minecraft.nbt.CompoundTag tag;

    private TagValueOutput(ProblemReporter problems, com.mojang.serialization.DynamicOps<net.minecraft.nbt.Tag> ops,
            net.minecraft.nbt.CompoundTag tag) {
        this.problems = problems;
        this.ops = ops;
        this.tag = tag;
    }

    /** Writes values into a new tag, taken with {@link #buildResult}. */
    public static TagValueOutput createWithContext(ProblemReporter problems, net.minecraft.core.HolderLookup.Provider lookup) {
        return new TagValueOutput(problems, lookup == null ? net.minecraft.nbt.NbtOps.INSTANCE
                : lookup.createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE), new net.minecraft.nbt.CompoundTag());
    }

    public static TagValueOutput createWithoutContext(ProblemReporter problems) {
        return new TagValueOutput(problems, net.minecraft.nbt.NbtOps.INSTANCE, new net.minecraft.nbt.CompoundTag());
    }

    public net.minecraft.nbt.CompoundTag buildResult() { return tag; }

    @Override public void putInt(String key, int value) { tag.putInt(key, value); }
    @Override public void putLong(String key, long value) { tag.putLong(key, value); }
    @Override public void putFloat(String key, float value) { tag.putFloat(key, value); }
    @Override public void putDouble(String key, double value) { tag.putDouble(key, value); }
    @Override public void putBoolean(String key, boolean value) { tag.putBoolean(key, value); }
    @Override public void putString(String key, String value) { tag.putString(key, value); }
    @Override public void putIntArray(String key, int[] value) { tag.putIntArray(key, value); }

    @Override
    public <T> void store(String key, com.mojang.serialization.Codec<T> codec, T value) {
        com.mojang.serialization.DataResult<net.minecraft.nbt.Tag> r = codec.encodeStart(ops, value);
        if (r.isError()) problems.report("Could not write " + key);
        r.result().ifPresent(t -> tag.put(key, t));
    }

    @Override
    public <T> void storeNullable(String key, com.mojang.serialization.Codec<T> codec, T value) {
        if (value != null) store(key, codec, value);
    }

    @Override
    public ValueOutput child(String key) {
        net.minecraft.nbt.CompoundTag c = new net.minecraft.nbt.CompoundTag();
        tag.put(key, c);
        return new TagValueOutput(problems, ops, c);
    }

    @Override
    public <T> TypedOutputList<T> list(String key, com.mojang.serialization.Codec<T> codec) {
        net.minecraft.nbt.ListTag l = new net.minecraft.nbt.ListTag();
        tag.put(key, l);
        return new TypedOutputList<>() {
            // A value that fails to encode is dropped with no report here; Minecraft's
            // TagValueOutput reports it to the ProblemReporter.
            @Override public void add(T value) { codec.encodeStart(ops, value).result().ifPresent(l::add); }
            @Override public boolean isEmpty() { return l.isEmpty(); }
        };
    }

    @Override public void discard(String key) { tag.remove(key); }

    @Override public boolean isEmpty() { return tag.isEmpty(); }
}
