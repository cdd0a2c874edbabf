// Stand-in for Minecraft's Filterable: only the members that the mod calls.
package net.minecraft.server.network;

public record Filterable<T>(T raw, java.util.Optional<T> filtered) {
    /** A value that needs no filtering. */
    public static <T> Filterable<T> passThrough(T value) {
        return new Filterable<>(value, java.util.Optional.empty());
    }

    public T get(boolean filter) {
        return filter ? filtered.orElse(raw) : raw;
    }
}
