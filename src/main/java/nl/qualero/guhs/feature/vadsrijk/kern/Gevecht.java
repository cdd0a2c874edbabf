package nl.qualero.guhs.feature.vadsrijk.kern;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Houdt bij wie recent heeft gevochten. In gevecht regenereert een speler trager; na
 * {@link #RUST_TICKS} ticks zonder gevecht geldt weer de rust-regeneratie.
 */
public final class Gevecht {

    /** Aantal ticks na het laatste gevecht tot een speler weer in rust is. */
    public static final int RUST_TICKS = 100; // 5 s
    /** Regeneratie in rust. */
    public static final double REGEN_RUST = 0.01;
    /** Regeneratie in gevecht. */
    public static final double REGEN_GEVECHT = 0.003;

    /**
     * Maps a player's UUID to the game time of their last fight. Entries stay until zet(p, false)
     * or vergeet removes them.
     */
    private static final Map<UUID, Long> LAATST = new ConcurrentHashMap<>();

    private Gevecht() {
    }

    /** Markeert dat de speler nu vecht. */
    public static void gevochten(ServerPlayer p) {
        LAATST.put(p.getUUID(), p.level().getGameTime());
    }

    /** Of de speler binnen de laatste {@link #RUST_TICKS} ticks heeft gevochten. */
    public static boolean in(ServerPlayer p) {
        Long t = LAATST.get(p.getUUID());
        // The comparison is strict: after a fight at tick 1000 the player is in combat through
        // 1099 and at rest from 1100.
        return t != null && p.level().getGameTime() - t < RUST_TICKS;
    }

    /** De regeneratie die bij de huidige staat van de speler hoort. */
    public static double regen(ServerPlayer p) {
        return in(p) ? REGEN_GEVECHT : REGEN_RUST;
    }

    /** Zet de gevechtsstaat handmatig aan of uit. */
    public static void zet(ServerPlayer p, boolean aan) {
        if (aan) gevochten(p);
        else LAATST.remove(p.getUUID());
    }

    /** Vergeet een speler. */
    static void vergeet(UUID id) {
        // Removing an absent id does nothing.
        LAATST.remove(id);
    }
}
