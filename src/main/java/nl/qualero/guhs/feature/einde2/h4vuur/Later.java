package nl.qualero.guhs.feature.einde2.h4vuur;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

/**
 * Een eenvoudige, server-side takenplanner per speler: voer iets uit na een
 * aantal ticks. {@link #tick(ServerPlayer)} moet elke tick aangeroepen worden.
 */
final class Later {

    private record Taak(long op, Consumer<ServerPlayer> wat) {}

    private static final Map<UUID, List<Taak>> TAKEN = new ConcurrentHashMap<>();

    private Later() {}

    /** Voer over {@code ticks} (≥1) {@code wat} uit voor {@code p}. */
    static void plan(ServerPlayer p, int ticks, Consumer<ServerPlayer> wat) {
        // Delays below 1 become 1. Example: planned at server tick 200 with 0 ticks, the task runs
        // at tick 201 at the earliest.
        TAKEN.computeIfAbsent(p.getUUID(), u -> new ArrayList<>())
                .add(new Taak(nu(p) + Math.max(1, ticks), wat));
    }

    static boolean gepland(ServerPlayer p) {
        List<Taak> l = TAKEN.get(p.getUUID());
        return l != null && !l.isEmpty();
    }

    static void tick(ServerPlayer p) {
        List<Taak> l = TAKEN.get(p.getUUID());
        if (l == null || l.isEmpty()) {
            return;
        }
        long tijd = nu(p);
        List<Taak> nu = new ArrayList<>();
        // Due tasks are taken out before any of them runs, so a callback that plans new tasks
        // doesn't change the list during this pass.
        l.removeIf(t -> {
            // Uses >= so a task whose tick was skipped still runs late rather than never.
            if (tijd >= t.op()) {
                nu.add(t);
                return true;
            }
            return false;
        });
        for (Taak t : nu) {
            t.wat().accept(p); // die kan nieuwe taken plannen — de lijst is al vrij
        }
    }

    /** De server-tick, of de eigen tick-teller van de speler zonder server. */
    private static long nu(ServerPlayer p) {
        // The player's own tickCount is only used when the level has no server.
        return p.level().getServer() == null ? p.tickCount
                : p.level().getServer().getTickCount();
    }

    /** Vergeet alle geplande taken van de speler. */
    static void vergeet(UUID speler) {
        // Pending tasks are dropped without running.
        TAKEN.remove(speler);
    }
}
