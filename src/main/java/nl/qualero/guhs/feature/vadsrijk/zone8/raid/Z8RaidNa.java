/*
 * Queues the post-run scenes per player and plays them after a short wait. begin sets a "scenes"
 * flag in the player's "z8raid" extra data and schedules a start time 120 ticks past the current
 * game time. tick checks each queued player and calls speel once that time is reached. speel
 * refuses while the flag is gone, another scene is busy, or the player is dead. Playing clears
 * both the queue entry and the flag. Players who are no longer online are dropped from the queue
 * but keep their flag, so hervat can schedule them again.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.raid;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;

/**
 * De scenes na de run — niet meteen, maar na een korte wachttijd.
 */
public final class Z8RaidNa {
    /**
     * speel joins these with "+", giving "medaille+brief+knabbel+troonzaal8" as the action
     * argument.
     */
    public static final List<String> SCENES = List.of("medaille", "brief", "knabbel", "troonzaal8");

    /** 6 s (120 ticks) wachten voordat de scenes spelen. */
    static final int WACHT = 6 * 20;

    /**
     * Maps player UUID to the game time from which playback may start; vergeet empties it.
     */
    private static final Map<UUID, Long> WACHTEND = new HashMap<>();

    private Z8RaidNa() {
    }

    static void begin(ServerPlayer p) {
        Spelers.data(p).extra("z8raid").putBoolean("scenes", true);
        hervat(p);
    }

    /** Alleen inplannen als er nog scenes wachten. */
    static void hervat(ServerPlayer p) {
        // A repeat call overwrites the entry, restarting the 120-tick wait from now.
        if (wacht(p)) WACHTEND.put(p.getUUID(), p.level().getGameTime() + WACHT);
    }

    static boolean wacht(ServerPlayer p) {
        return Spelers.data(p).extra("z8raid").getBooleanOr("scenes", false);
    }

    static void tick(MinecraftServer server) {
        if (WACHTEND.isEmpty()) return;
        // Iterates over a copy because entries are removed during the loop, both here and inside
        // speel.
        for (UUID u : List.copyOf(WACHTEND.keySet())) {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            if (p == null) {
                WACHTEND.remove(u);
                continue;
            }
            // Wachttijd voorbij: proberen af te spelen.
            if (p.level().getGameTime() >= WACHTEND.get(u)) speel(p);
        }
    }

    static boolean speel(ServerPlayer p) {
        // When blocked, the queue entry stays, so the attempt is repeated on every later tick.
        if (!wacht(p) || RijkScenes.bezig(p) || !p.isAlive()) return false;
        WACHTEND.remove(p.getUUID());
        Spelers.data(p).extra("z8raid").remove("scenes");
        // If no action is registered, this still returns true, with flag and entry already
        // cleared.
        BiConsumer<ServerPlayer, String> actie = QuestMotor.ACTIES.get("z8_scene");
        if (actie != null) {
            try {
                actie.accept(p, String.join("+", SCENES));
            } catch (RuntimeException e) {
                // Een falende scene mag de tick niet breken.
            }
        }
        return true;
    }

    static void vergeet() {
        WACHTEND.clear();
    }
}
