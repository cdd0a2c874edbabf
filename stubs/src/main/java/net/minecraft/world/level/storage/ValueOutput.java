// Stand-in for Minecraft's ValueOutput: only the members that the mod calls.
package net.minecraft.world.level.storage;

public interface ValueOutput {
    /** A list that values are added to, each written with one codec. */
    interface TypedOutputList<T> {
        void add(T value);

        boolean isEmpty();
    }

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putFloat(String key, float value);

    void putDouble(String key, double value);

    void putBoolean(String key, boolean value);

    void putString(String key, String value);

    void putIntArray(String key, int[] value);

    <T> void store(String key, com.mojang.serialization.Codec<T> codec, T value);

    <T> void storeNullable(String key, com.mojang.serialization.Codec<T> codec, T value);

    ValueOutput child(String key);

    <T> TypedOutputList<T> list(String key, com.mojang.serialization.Codec<T> codec);

    void discard(String key);

    boolean isEmpty();
}
