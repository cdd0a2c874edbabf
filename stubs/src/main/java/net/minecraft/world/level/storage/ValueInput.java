// Stand-in for Minecraft's ValueInput: only the members that the mod calls.
package net.minecraft.world.level.storage;

/**
 * Declares only the read calls the mod uses and has no body, so what a missing key or a wrong type
 * gives depends on the implementation passed in.
 */
public interface ValueInput {
    /** A list of values read with one codec. */
    interface TypedInputList<T> extends Iterable<T> {
        boolean isEmpty();

        java.util.stream.Stream<T> stream();
    }

    int getIntOr(String key, int fallback);

    long getLongOr(String key, long fallback);

    float getFloatOr(String key, float fallback);

    double getDoubleOr(String key, double fallback);

    boolean getBooleanOr(String key, boolean fallback);

    String getStringOr(String key, String fallback);

    java.util.Optional<Integer> getInt(String key);

    java.util.Optional<Long> getLong(String key);

    java.util.Optional<String> getString(String key);

    java.util.Optional<int[]> getIntArray(String key);

    <T> java.util.Optional<T> read(String key, com.mojang.serialization.Codec<T> codec);

    java.util.Optional<ValueInput> child(String key);

    ValueInput childOrEmpty(String key);

    <T> java.util.Optional<TypedInputList<T>> list(String key, com.mojang.serialization.Codec<T> codec);

    <T> TypedInputList<T> listOrEmpty(String key, com.mojang.serialization.Codec<T> codec);

    java.util.Collection<String> keySet();

    net.minecraft.core.HolderLookup.Provider lookup();
}
