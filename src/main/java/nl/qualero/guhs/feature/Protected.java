/*
 * Keeps a shared list of place checks that any feature can add, and uses them to stop players
 * outside creative from breaking or placing blocks and to keep blocks intact in explosions. A
 * place counts as protected as soon as one check answers true. register hangs three listeners on
 * the NeoForge game bus, and each goes through the LevelAccessor overload of at, so only real
 * Level instances are ever tested.
 */
package nl.qualero.guhs.feature;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Beschermde plekken: elke feature meldt hier een controle aan ({@link #add}). Op een beschermde
 * plek kan een speler (behalve in creative) niets breken of neerzetten, en ontploffingen laten de
 * blokken er heel.
 */
public final class Protected {

    /**
     * Copy-on-write, so features can add checks while event handlers loop over the list; each loop
     * sees a snapshot and never throws ConcurrentModificationException.
     */
    private static final List<BiPredicate<Level, BlockPos>> CHECKS = new CopyOnWriteArrayList<>();

    private Protected() {}

    /** Meldt een controle aan: waar hij {@code true} geeft, is de plek beschermd. */
    public static void add(BiPredicate<Level, BlockPos> check) {
        CHECKS.add(check);
    }

    /** Is deze plek beschermd door een van de controles? */
    public static boolean at(Level level, BlockPos pos) {
        // Stops at the first check that answers true; with no checks added, nothing is protected.
        for (BiPredicate<Level, BlockPos> c : CHECKS) {
            if (c.test(level, pos)) return true;
        }
        return false;
    }

    private static boolean at(LevelAccessor level, BlockPos pos) {
        // Event levels come as LevelAccessor; anything that is not a Level counts as unprotected.
        return level instanceof Level l && at(l, pos);
    }

    /** Hangt de bescherming aan de game-bus. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((BlockEvent.BreakEvent e) -> {
            // Creative players bypass protection; cancelling the event keeps the block in place.
            if (!e.getPlayer().isCreative() && at(e.getLevel(), e.getPos())) e.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener((BlockEvent.EntityPlaceEvent e) -> {
            // Only placements by a Player are checked; blocks placed by other entities go through.
            if (e.getEntity() instanceof Player p && !p.isCreative() && at(e.getLevel(), e.getPos())) e.setCanceled(true);
        });
        // Removing positions from the affected list lets the explosion go on but leaves those
        // blocks standing.
        NeoForge.EVENT_BUS.addListener((ExplosionEvent.Detonate e) ->
                e.getAffectedBlocks().removeIf(pos -> at(e.getLevel(), pos)));
    }
}
