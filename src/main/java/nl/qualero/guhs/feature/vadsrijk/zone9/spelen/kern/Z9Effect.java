package nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;

/**
 * Een tijdelijk effect op een speler. Stopt vanzelf wanneer de voorwaarde wegvalt,
 * een scène begint of de tijd om is.
 */
public abstract class Z9Effect {

    /**
     * Player UUID to effect id to effect. There is at most one running effect per id per player.
     */
    private static final Map<UUID, Map<String, Z9Effect>> ALLE = new ConcurrentHashMap<>();

    public final String id;

    /**
     * Absolute game time at which the effect is due to end.
     */
    private long tot;
    private final int duur;
    /**
     * When true, the effect stops as soon as a scene starts for the player.
     */
    private final boolean scene;

    protected Z9Effect(String id, int duur, boolean scene) {
        this.id = id;
        this.duur = duur;
        this.scene = scene;
    }

    /** Dan gaat het effect aan. */
    protected abstract void aan(ServerPlayer p);

    /** Mag het effect doorgaan? False = stop. */
    protected boolean mag(ServerPlayer p) {
        return true;
    }

    /** Mag het effect nu stoppen? */
    protected boolean magUit(ServerPlayer p) {
        return true;
    }

    /** Dan stopt het effect (alles terugdraaien). */
    protected abstract void uit(ServerPlayer p, Z9Stop reden);

    // ---- Register ----

    public static boolean heeft(ServerPlayer p, String id) {
        Map<String, Z9Effect> m = ALLE.get(p.getUUID());
        return m != null && m.containsKey(id);
    }

    /** Resterende seconden (0 als dit effect niet loopt). */
    public static int over(ServerPlayer p, String id) {
        Map<String, Z9Effect> m = ALLE.get(p.getUUID());
        Z9Effect e = m == null ? null : m.get(id);
        // Remaining ticks become whole seconds at 20 per tick, rounded down: 59 ticks left gives
        // 2. Expired time gives 0.
        return e == null ? 0 : (int) Math.max(0, (e.tot - p.level().getGameTime()) / 20);
    }

    /** Zet aan. Hetzelfde effect dat al liep wordt eerst netjes gestopt (geen dubbels). */
    public static void start(ServerPlayer p, Z9Effect e) {
        // The old instance's uit runs before the new one's aan, so the two never overlap.
        stop(p, e.id, Z9Stop.ZELF);
        e.tot = p.level().getGameTime() + e.duur;
        // Registered before aan, so heeft is already true inside aan.
        ALLE.computeIfAbsent(p.getUUID(), k -> new ConcurrentHashMap<>()).put(e.id, e);
        e.aan(p);
    }

    /** Verlengt een effect dat al loopt. */
    public static void verleng(ServerPlayer p, String id) {
        Map<String, Z9Effect> m = ALLE.get(p.getUUID());
        Z9Effect e = m == null ? null : m.get(id);
        if (e != null) {
            // Resets to a full duur from now rather than adding to it. With duur 200 and 50 left,
            // 200 ticks remain.
            e.tot = p.level().getGameTime() + e.duur;
            e.verlengd(p);
        }
    }

    /** Wordt aangeroepen nadat het effect verlengd is. */
    protected void verlengd(ServerPlayer p) {
    }

    public static void stop(ServerPlayer p, String id, Z9Stop reden) {
        Map<String, Z9Effect> m = ALLE.get(p.getUUID());
        // Removed before uit runs, so a stop called from inside uit finds nothing and does not run
        // it twice.
        Z9Effect e = m == null ? null : m.remove(id);
        if (e != null) {
            uitNu(p, e, reden);
        }
    }

    /** Zoals stop, maar alleen als het effect mag stoppen (magUit) - anders blijft het. */
    public static boolean probeerStop(ServerPlayer p, String id, Z9Stop reden) {
        Map<String, Z9Effect> m = ALLE.get(p.getUUID());
        Z9Effect e = m == null ? null : m.get(id);
        if (e != null && e.magUit(p)) {
            stop(p, id, reden);
            return true;
        }
        // True when nothing was running; false only when magUit refused.
        return e == null;
    }

    private static void uitNu(ServerPlayer p, Z9Effect e, Z9Stop reden) {
        // A failing uit is logged and swallowed, so the other effects still get stopped.
        try {
            e.uit(p, reden);
        } catch (RuntimeException ex) {
            Z9Taak.LOG.warn("z9 spelen: effect {} did not end cleanly ({})", e.id, reden, ex);
        }
    }

    /** Stopt alle effecten bij deze speler. */
    public static void stopAlles(ServerPlayer p, Z9Stop reden) {
        Map<String, Z9Effect> m = ALLE.remove(p.getUUID());
        if (m != null) {
            for (Z9Effect e : new ArrayList<>(m.values())) {
                uitNu(p, e, reden);
            }
        }
    }

    // ---- Tikken: elke 10 tikken, alleen als er effecten lopen ----

    static void tick(MinecraftServer s) {
        // Runs on ticks 3, 13, 23 and so on. The offset spreads this work away from other 10-tick
        // jobs.
        if (ALLE.isEmpty() || s.getTickCount() % 10 != 3) {
            return;
        }
        for (UUID u : List.copyOf(ALLE.keySet())) {
            ServerPlayer p = s.getPlayerList().getPlayer(u);
            if (p == null) {
                // Offline players are dropped without calling uit.
                ALLE.remove(u);
                continue;
            }
            tickVan(p);
        }
    }

    /** Toetst de lopende effecten van deze ene speler. */
    public static void tickVan(ServerPlayer p) {
        Map<String, Z9Effect> m = ALLE.get(p.getUUID());
        if (m == null) {
            return;
        }
        for (Z9Effect e : new ArrayList<>(m.values())) {
            // Order matters: a scene wins over a lost condition, and both win over the timer.
            if (e.scene && RijkScenes.bezig(p)) {
                stop(p, e.id, Z9Stop.SCENE);
            } else if (!e.mag(p)) {
                stop(p, e.id, Z9Stop.WEG);
            } else if (p.level().getGameTime() >= e.tot) {
                probeerStop(p, e.id, Z9Stop.KLAAR);
            }
        }
    }
}
