// Stand-in for Minecraft's HolderSet: only the members that the mod calls.
package net.minecraft.core;

/** A set of holders: a plain list here. */
public interface HolderSet<T> extends Iterable<Holder<T>> {
    java.util.List<Holder<T>> holders();

    default int size() { return holders().size(); }

    default boolean contains(Holder<T> holder) { return holders().contains(holder); }

    default java.util.stream.Stream<Holder<T>> stream() { return holders().stream(); }

    @Override
    default java.util.Iterator<Holder<T>> iterator() { return holders().iterator(); }

    @SafeVarargs
    static <T> HolderSet<T> direct(Holder<T>... holders) {
        java.util.List<Holder<T>> l = java.util.List.of(holders);
        return () -> l;
    }

    static <T> HolderSet<T> direct(java.util.List<? extends Holder<T>> holders) {
        java.util.List<Holder<T>> l = java.util.List.copyOf(holders);
        return () -> l;
    }
}
