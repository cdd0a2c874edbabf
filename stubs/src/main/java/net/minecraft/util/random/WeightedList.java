// Stand-in for Minecraft's WeightedList: only the members that the mod calls.
package net.minecraft.util.random;

/** Values with weights. */
public final class WeightedList<T> {
    private final java.util.List<Weighted<T>> items;

    private WeightedList(java.util.List<Weighted<T>> items) { this.items = java.util.List.copyOf(items); }

    public static <T> WeightedList<T> of() { return new WeightedList<>(java.util.List.of()); }

    public static <T> WeightedList<T> of(java.util.List<Weighted<T>> items) { return new WeightedList<>(items); }

    public java.util.List<Weighted<T>> unwrap() { return items; }

    public boolean isEmpty() { return items.isEmpty(); }
}
