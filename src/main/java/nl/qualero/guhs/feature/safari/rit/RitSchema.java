package nl.qualero.guhs.feature.safari.rit;

import java.util.List;

/**
 * Het bewegingsmodel van de ritten: trucks, gondels en boten die in rondjes over een pad rijden
 * en bij haltes wachten. Pure functies van tijd en afstand, zonder wereld, en daarmee testbaar
 * zonder blokken te plaatsen.
 */
public final class RitSchema {

    /** Blokken per tick. */
    public static final double TRUCK_SNELHEID = 0.22;
    /** Ticks stil bij elke halte (8 s). */
    public static final int HALTE_WACHT = 160;
    /** Ongeveer elk zoveel ticks een truck; bepaalt samen met de ronde het aantal trucks. */
    public static final int TRUCK_ELKE = 20 * 60;

    public static final double GONDEL_SNELHEID = 0.18;
    public static final int GONDEL_WACHT = 100;
    /** Aantal gondels op de kabel. */
    public static final int GONDELS = 6;

    public static final double BOOT_SNELHEID = 0.135;
    public static final int BOOT_WACHT = 240;
    /** Snelheid van de glasbodemboot op de lijn, in blokken per tick. */
    public static final double BOOT_LIJN_SNELHEID = 0.225;
    /** Ticks stil bij elke halte van de bootlijn. */
    public static final int BOOT_LIJN_WACHT = 200;
    /** Ongeveer elk zoveel ticks een boot op de lijn. */
    public static final int BOOT_ELKE = 20 * 120;

    /** Waar een eindeloze rit staat, en hoe lang er nog gewacht wordt bij een halte. */
    public record Stand(double afstand, int halte, int wachtNog) {
        public boolean staatStil() {
            return halte >= 0;
        }
    }

    /** Ticks per ronde: rijden en elke halte een keer stil. */
    public static long ronde(double lengte, int haltes, double snelheid, int wacht) {
        // The minimum of 1 keeps floorMod in lus from dividing by zero when lengte is 0 and there
        // are no stops. Rounding the driving time can make the loop up to half a tick shorter or
        // longer than the exact sum.
        return Math.max(1L, Math.round(lengte / snelheid) + (long) haltes * wacht);
    }

    /**
     * Waar een rit met {@code n} voertuigen na {@code t} ticks staat. Voertuig {@code k} loopt
     * {@code k/n} van een ronde voor op voertuig 0, zodat ze gelijk verspreid over de lus rijden;
     * bij elke halte wacht een voertuig {@code wacht} ticks.
     */
    public static Stand lus(long t, int k, int n, double lengte, List<Double> haltes,
                            double snelheid, int wacht) {
        long ronde = ronde(lengte, haltes.size(), snelheid, wacht);
        // Vehicle k starts floor(ronde × k / n) ticks ahead. For example, 5025 ticks with k = 1
        // and n = 2 gives 2512. floorMod keeps the phase in [0, ronde), even for negative t.
        long fase = Math.floorMod(t + (long) Math.floor(ronde * (double) k / Math.max(1, n)), ronde);
        double vorige = 0;
        double klok = 0;
        for (int i = 0; i < haltes.size(); i++) {
            double d = haltes.get(i);
            // The stops must be ascending and within [0, lengte]. If one lay before the previous
            // one, rijden would be negative and the vehicle would jump backwards. A stop at
            // exactly vorige takes zero driving time, so the vehicle stands at once.
            double rijden = (d - vorige) / snelheid;
            if (fase < klok + rijden) {
                return new Stand(vorige + (fase - klok) * snelheid, -1, 0);
            }
            klok += rijden;
            if (fase < klok + wacht) {
                // klok is fractional, so the remaining wait is rounded up. On the first whole tick
                // of a stop this gives the full wait.
                return new Stand(d, i, (int) Math.ceil(klok + wacht - fase));
            }
            klok += wacht;
            vorige = d;
        }
        // The rounding in ronde can leave phases past the exact driving time. min keeps the last
        // stretch from passing the end of the path.
        return new Stand(Math.min(lengte, vorige + (fase - klok) * snelheid), -1, 0);
    }

    public static long truckRonde(double lengte, int haltes) {
        return ronde(lengte, haltes, TRUCK_SNELHEID, HALTE_WACHT);
    }

    public static int trucks(double lengte, int haltes) {
        // One truck per TRUCK_ELKE ticks of loop, rounded. A loop of 5025 ticks gives 4 trucks,
        // and there is never fewer than 1.
        return (int) Math.max(1, Math.round(truckRonde(lengte, haltes) / (double) TRUCK_ELKE));
    }

    public static Stand truck(long t, int k, int n, double lengte, List<Double> haltes) {
        return lus(t, k, n, lengte, haltes, TRUCK_SNELHEID, HALTE_WACHT);
    }

    public static Stand gondel(long t, int k, double lengte, List<Double> stations) {
        return lus(t, k, GONDELS, lengte, stations, GONDEL_SNELHEID, GONDEL_WACHT);
    }

    /** Eén boot op een lus met een enkele halte aan het begin. */
    public static Stand boot(long t, double lengte) {
        // The only stop is at 0, so the boat waits BOOT_WACHT ticks at the start of every loop.
        return lus(t, 0, 1, lengte, List.of(0d), BOOT_SNELHEID, BOOT_WACHT);
    }

    /** Aantal boten op een lijn: de ronde gedeeld door {@link #BOOT_ELKE}, minstens één. */
    public static int boten(double lengte, int haltes) {
        long ronde = ronde(lengte, haltes, BOOT_LIJN_SNELHEID, BOOT_LIJN_WACHT);
        // The loop is computed with the boat line's speed and wait, then divided by 2400 ticks and
        // rounded.
        return (int) Math.max(1, Math.round(ronde / (double) BOOT_ELKE));
    }

    /**
     * Waar boot {@code k} van {@code n} op een bootlijn staat; hetzelfde model als
     * {@link #lus}, met de snelheid en wachttijd van de bootlijn.
     */
    public static Stand bootLijn(long t, int k, int n, double lengte, List<Double> haltes) {
        return lus(t, k, n, lengte, haltes, BOOT_LIJN_SNELHEID, BOOT_LIJN_WACHT);
    }

    private RitSchema() {
    }
}
