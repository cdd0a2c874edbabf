// Stand-in for NeoForge's FakePlayerFactory: only the members that the mod calls.
package net.neoforged.neoforge.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;

/** One fake player per level and profile. */
public final class FakePlayerFactory {
    private static final Map<String, FakePlayer> PLAYERS = new ConcurrentHashMap<>();

    private FakePlayerFactory() {}

    public static FakePlayer get(ServerLevel level, GameProfile profile) {
        // The key uses the dimension rather than the level object, as NeoForge does, so levels
        // that share a dimension share fake players.
        return PLAYERS.computeIfAbsent(level.dimension() + "|" + profile.id() + "|" + profile.name(),
                k -> new FakePlayer(level, profile));
    }

    public static void unloadLevel(ServerLevel level) {
        PLAYERS.values().removeIf(p -> p.level() == level);
    }
}
