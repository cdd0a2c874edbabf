package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.steekspel;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/**
 * Devcommando's voor het steekspel: een gerichte tegenstander vragen, of de
 * ladder van een speler bekijken en wissen.
 */
public final class SteekDev {
    private SteekDev() {}

    /** Alle id's van {@link SteekLadder#ALLE}. */
    public static List<String> ids() {
        return SteekLadder.ALLE.stream().map(SteekLadder.Ruiter::id).toList();
    }

    /**
     * Vraag een specifieke tegenstander voor de volgende rit; {@code false} als
     * {@code id} geen bekende ruiter is.
     */
    public static boolean vraag(ServerPlayer p, String id) {
        for (SteekLadder.Ruiter r : SteekLadder.ALLE) {
            if (r.id().equals(id)) {
                SteekPotje.GEVRAAGD.put(p.getUUID(), r);
                return true;
            }
        }
        return false;
    }

    /** Wist de ladder van {@code p} als {@code wis} geldt; geeft de stand en de volgende tegenstander terug. */
    public static String ladder(ServerPlayer p, boolean wis) {
        // Wiping comes before reading, so with wis the reply always shows 0 beaten and the first
        // rider of ALLE as next.
        if (wis) {
            SteekLadder.vergeet(p);
        }
        // Once every rider is beaten, volgende picks at random, so the reported next rider can
        // differ between calls.
        return "ladder: " + SteekLadder.aantal(p) + " van " + SteekLadder.ALLE.size() + " verslagen, volgende: "
                + SteekLadder.volgende(p).id();
    }
}
