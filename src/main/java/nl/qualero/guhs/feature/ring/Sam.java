/*
 * Tracks when the companion Sam may be pulled to its player. wacht sets a deadline in server ticks
 * for each player in WACHT. kom returns early while that deadline is still ahead. Otherwise it
 * clears the deadline, searches every loaded level for the entity tagged TAG whose Zicht owner is
 * this player, and teleports the first match next to him.
 */
package nl.qualero.guhs.feature.ring;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Sam-guh, die vanaf hoofdstuk 2 met de speler meeloopt. Sam is een wezen dat alleen zijn
 * speler ziet ({@link Zicht#alleenVoor}) en de tag {@link #TAG} draagt.
 */
public final class Sam {

    /** Tag van de meelopende Sam. */
    public static final String TAG = "guhs_ring_sam";

    /** Speler → servertik tot wanneer Sam blijft wachten. */
    private static final Map<UUID, Long> WACHT = new ConcurrentHashMap<>();

    private Sam() {}

    /** Loopt Sam met deze speler mee? Vanaf hoofdstuk 2, tot het verhaal klaar is. */
    public static boolean looptMee(ServerPlayer p) {
        // True from chapter 2 up to, but not including, a finished chapter 6.
        return Ring.hoofdstuk(p) >= 2 && !Ring.klaar(p);
    }

    /** Sam blijft nog {@code ticks} tikken staan waar hij is. */
    public static void wacht(ServerPlayer p, int ticks) {
        // Deadline = current tick + ticks. At tick 1000 with 200 ticks, Sam waits until tick 1200.
        // A later call replaces any earlier deadline.
        WACHT.put(p.getUUID(), (long) p.level().getServer().getTickCount() + ticks);
    }

    /** Haalt de Sam van deze speler naar hem toe, als die niet wacht. */
    public static void kom(ServerPlayer p) {
        Long tot = WACHT.get(p.getUUID());
        // Sam keeps waiting while the current tick is below the deadline. At tick 1200 in the
        // example above, kom goes ahead.
        if (tot != null && p.level().getServer().getTickCount() < tot) return;
        // An expired or absent deadline is removed so old entries don't pile up in WACHT.
        WACHT.remove(p.getUUID());
        for (ServerLevel level : p.level().getServer().getAllLevels()) {
            // Walks every entity of every level and stops at the first match, so the cost grows
            // with the total entity count.
            for (Entity e : level.getAllEntities()) {
                if (e.entityTags().contains(TAG) && p.getUUID().equals(Zicht.eigenaar(e))) {
                    // Beside the player, not in the same spot.
                    e.teleportTo(p.level(), p.getX() + 0.8, p.getY(), p.getZ() + 0.8, Set.of(), p.getYRot(), 0.0F, false);
                    return;
                }
            }
        }
    }
}
