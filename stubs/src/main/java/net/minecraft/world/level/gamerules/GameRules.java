// Stand-in for Minecraft's GameRules: only the members that the mod calls.
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;

/** The game rules of a server: each rule's value, or its default. */
public class GameRules {
    public static final GameRule<Boolean> SPAWN_MOBS = new GameRule<>("spawn_mobs", true);

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        Object v = values.get(rule);
        return v == null ? rule.defaultValue() : (T) v;
    }

    public <T> void set(GameRule<T> rule, T value, net.minecraft.server.MinecraftServer server) {
        values.put(rule, value);
    }
}
