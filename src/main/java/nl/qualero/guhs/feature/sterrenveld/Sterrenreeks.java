package nl.qualero.guhs.feature.sterrenveld;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Sterrenveld-reeks: een speler die tien sterren op rij vangt, krijgt bij de tiende BONUS
 * droomzand extra. Een ster die in de buurt vervaagt, breekt de reeks van iedereen binnen BIJ.
 */
public final class Sterrenreeks {
    public static final int REEKS = 10;
    public static final int BONUS = 5; // bovenop het stuk zand
    /** afstand waarbinnen een vervaagde ster de reeks breekt */
    public static final double BIJ = 20;

    /**
     * Plain HashMap keyed by player. Entries exist only during a streak and are removed on the
     * bonus, on a break, or by vergeet.
     */
    private static final Map<UUID, Integer> TEL = new HashMap<>();

    private Sterrenreeks() {}

    /** geeft terug hoeveel BONUS erbij komt (0, of BONUS bij de tiende) */
    public static int gevangen(ServerPlayer p) {
        // Example: after nine catches the map holds 9. The tenth gives n = 10, the entry is
        // removed and 5 is returned, so the count restarts at 0.
        int n = TEL.getOrDefault(p.getUUID(), 0) + 1;
        if (n >= REEKS) { TEL.remove(p.getUUID()); return BONUS; }
        TEL.put(p.getUUID(), n);
        return 0;
    }

    /** de reeks is gebroken, iedereen in bereik begint opnieuw */
    public static void gemist(ServerLevel level, Vec3 waar) {
        // Compares squared distances: 20 blocks becomes 400.
        double bij = BIJ * BIJ;
        for (ServerPlayer p : level.players()) {
            if (p.position().distanceToSqr(waar) <= bij) TEL.remove(p.getUUID());
        }
    }

    /**
     * 0 when the player has no running streak.
     */
    public static int stand(ServerPlayer p) {
        return TEL.getOrDefault(p.getUUID(), 0);
    }

    public static void vergeet(ServerPlayer p) {
        TEL.remove(p.getUUID());
    }
}
