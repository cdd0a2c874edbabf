package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Input;

/**
 * De toetsen van een speler voor de spellen: de laatste client-invoer, tenzij er
 * een testinvoer voor die speler is gezet.
 */
public final class Spelinvoer {
    private Spelinvoer() {}

    /**
     * Concurrent, so test input can be set from another thread while the game reads it.
     */
    private static final Map<UUID, Input> TEST = new ConcurrentHashMap<>();

    /** De huidige invoer van deze speler. */
    public static Input van(ServerPlayer p) {
        Input t = TEST.get(p.getUUID());
        // While a test input is set, the player's real client input is ignored.
        return t != null ? t : p.getLastClientInput();
    }

    /** Drukt deze speler op een beweeg-, spring- of sluiptoets? */
    public static boolean iets(ServerPlayer p) {
        Input i = van(p);
        // True if any of these six keys is held.
        return i.forward() || i.backward() || i.left() || i.right() || i.jump() || i.shift();
    }

    /** Zijwaartse richting: 1 rechts, -1 links, 0 geen of beide. */
    public static int zij(ServerPlayer p) {
        Input i = van(p);
        // Holding both left and right cancels out to 0.
        return (i.right() ? 1 : 0) - (i.left() ? 1 : 0);
    }

    /** Vergeet de testinvoer van deze speler. */
    static void vergeet(UUID p) { TEST.remove(p); }

    /** TESTS: zet de toetsen. {@code null} wist ze weer. */
    public static void test(ServerPlayer p, @Nullable Input i) {
        if (i == null) TEST.remove(p.getUUID()); else TEST.put(p.getUUID(), i);
    }
}
