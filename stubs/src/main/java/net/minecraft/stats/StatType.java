// Stand-in for Minecraft's StatType: a kind of statistic (custom, items picked up...), handing out one
// Stat per value.
package net.minecraft.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatType<T> {
    private final String name;
    private final Map<T, Stat<T>> stats = new ConcurrentHashMap<>();

    public StatType(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    /** The statistic of this kind for the value; the same one each time. */
    public Stat<T> get(T value) {
        return stats.computeIfAbsent(value, v -> new Stat<>(this, v));
    }
}
