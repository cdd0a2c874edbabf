// Stand-in for Minecraft's Stat: only the members that the mod calls.
package net.minecraft.stats;

public final class Stat<T> {
    private final StatType<T> type;
    private final T value;

    Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public StatType<T> getType() { return type; }

    public T getValue() { return value; }

    @Override
    public String toString() { return type.name() + ":" + value; }
}
