// Stand-in for Minecraft's ServerStatsCounter: a player's statistics, kept in memory.
package net.minecraft.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

public class ServerStatsCounter {
    private final Map<Stat<?>, Integer> values = new ConcurrentHashMap<>();

    public int getValue(Stat<?> stat) {
        return values.getOrDefault(stat, 0);
    }

    public void setValue(Player player, Stat<?> stat, int value) {
        values.put(stat, value);
    }

    public void increment(Player player, Stat<?> stat, int by) {
        // Sums simply wrap past Integer.MAX_VALUE here, whereas the game's counter caps the total
        // at Integer.MAX_VALUE.
        values.merge(stat, by, Integer::sum);
    }
}
