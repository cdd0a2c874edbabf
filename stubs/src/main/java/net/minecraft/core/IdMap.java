// Stand-in for Minecraft's IdMap: only the members that the mod calls.
package net.minecraft.core;

public interface IdMap<T> extends Iterable<T> {
    int getId(T value);

    T byId(int id);

    int size();
}
