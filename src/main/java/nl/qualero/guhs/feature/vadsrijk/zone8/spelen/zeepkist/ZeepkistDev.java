package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.zeepkist;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Deelnemer;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelKern;

/**
 * Ontwikkelhulpjes voor zeepkistpotjes.
 */
public final class ZeepkistDev {
    private ZeepkistDev() { }

    /** Geeft een knopdruk door aan het zeepkistpotje als de speler in een kist zit; anders false. */
    public static boolean knop(final ServerPlayer p, final int knop) {
        // This only applies to a player seated in a KistEntity whose current potje is a zeepkist.
        if (p.getVehicle() instanceof KistEntity
                && Z8SpelKern.potje(p) instanceof ZeepkistPotje w) {
            w.knop(p, knop);
            return true;
        }
        return false;
    }

    /**
     * Calls bijna for the player's participant. It returns false when there is no zeepkist potje
     * or the player is not in it.
     */
    public static boolean bijna(final ServerPlayer p) {
        if (Z8SpelKern.potje(p) instanceof ZeepkistPotje w) {
            final Deelnemer d = w.deelnemer(p);
            if (d != null) { w.bijna(d); return true; }
        }
        return false;
    }
}
