package nl.qualero.guhs.feature.vadsrijk.wereld.sfeer.client;

import net.minecraft.world.level.Level;

import nl.qualero.guhs.feature.vadsrijk.wereld.sfeer.SfeerKlok;

/**
 * Sfeermomenten zoals de klok ze geeft, plus momenten die afgedwongen zijn: een afgedwongen moment
 * loopt vanaf de gametijd waarop het gevraagd werd, zonder de klok zelf te veranderen.
 */
final class Momenten {

    private Momenten() {
    }

    /** Gametijd waarop een moment is afgedwongen; {@code Long.MIN_VALUE} = niet afgedwongen. */
    static long golfForce = Long.MIN_VALUE;
    static long stormForce = Long.MIN_VALUE;
    static long buiForce = Long.MIN_VALUE;
    static long noorderForce = Long.MIN_VALUE;

    /** Hoe lang een afgedwongen golf en noorderlicht duren, in ticks. */
    private static final int GOLF_FORCE_DUUR = 6000;
    private static final int NOORDER_FORCE_DUUR = 2400;

    /** Vlag van de server. */
    static volatile boolean opperzwam;

    /** Dwingt een moment af vanaf nu; een onbekende naam wist alle afgedwongen momenten. */
    static void forceer(net.minecraft.world.level.Level l, String wat) {
        long nu = l.getGameTime();
        switch (wat) {
            case "golf" -> golfForce = nu;
            case "storm" -> stormForce = nu;
            case "bui" -> buiForce = nu;
            case "noorderlicht" -> noorderForce = nu;
            default -> {
                // A single unknown name clears every forced moment, not just one.
                golfForce = stormForce = buiForce = noorderForce = Long.MIN_VALUE;
            }
        }
    }

    /** Wist alle afgedwongen momenten. */
    static void wis() {
        golfForce = stormForce = buiForce = noorderForce = Long.MIN_VALUE;
    }

    /** Ticks sinds het afdwingen, of {@code Long.MAX_VALUE} als er niets is afgedwongen. */
    private static long sinds(net.minecraft.world.level.Level l, long force) {
        if (force == Long.MIN_VALUE) {
            return Long.MAX_VALUE;
        }
        // Negative if game time went back past the forced time; golfFase and golfLicht then fall
        // back to the clock.
        return l.getGameTime() - force;
    }

    static long golfFase(net.minecraft.world.level.Level l) {
        long f = sinds(l, golfForce);
        // The phase of a forced wave is the ticks since forcing, 0 to 5999.
        return f >= 0 && f < GOLF_FORCE_DUUR ? f : SfeerKlok.golfFase(l);
    }

    /** Tijdens een afgedwongen golf vol licht, anders volgens de dageraad. */
    static float golfLicht(net.minecraft.world.level.Level l) {
        long f = sinds(l, golfForce);
        return f >= 0 && f < GOLF_FORCE_DUUR ? 1f : SfeerKlok.dageraadFactor(l);
    }

    static float storm(net.minecraft.world.level.Level l) {
        // Taking the maximum means a forced storm never weakens one the clock already gives.
        return Math.max(SfeerKlok.storm(l), SfeerKlok.venster(sinds(l, stormForce), 0, 3600, 160));
    }

    /** Een afgedwongen bui brengt aan het eind ook een regenboog mee. */
    static float bui(net.minecraft.world.level.Level l) {
        return Math.max(SfeerKlok.bui(l), SfeerKlok.venster(sinds(l, buiForce), 0, 1200, 100));
    }

    static float regenboog(net.minecraft.world.level.Level l) {
        // Uses buiForce, so forcing a bui also drives the rainbow.
        return Math.max(SfeerKlok.regenboog(l), SfeerKlok.venster(sinds(l, buiForce), 1000, 1400, 200));
    }

    static float noorderlicht(net.minecraft.world.level.Level l) {
        return Math.max(SfeerKlok.nacht(l), SfeerKlok.venster(sinds(l, noorderForce), 0, NOORDER_FORCE_DUUR, 60));
    }
}
