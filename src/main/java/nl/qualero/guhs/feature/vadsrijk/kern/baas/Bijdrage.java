package nl.qualero.guhs.feature.vadsrijk.kern.baas;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Medehelp-telling voor een baas: wie verdient er een kist, in verhouding tot
 * zijn inzet? Per deelnemer drie dimensies (schade, heling, tank); het
 * {@link #aandeel(UUID) gemiddelde aandeel} over de dimensies met inzet beslist.
 */
public final class Bijdrage {

    /** Het gemiddelde aandeel moet hierboven liggen om een kist te verdienen. */
    public static final double DREMPEL = 0.05;

    /** speler-uuid → [schade, heling, tank]. */
    private final Map<UUID, double[]> per = new HashMap<>();
    /**
     * 0 means the fight has not started; it is set at the first contribution of any kind.
     */
    private long startMs;

    /**
     * Every contribution starts the clock if needed and creates the helper's row on first use.
     */
    public void schade(UUID p, double n) { begin(); per.computeIfAbsent(p, k -> new double[3])[0] += n; }
    public void heal(UUID p, double n) { begin(); per.computeIfAbsent(p, k -> new double[3])[1] += n; }
    public void tank(UUID p, double n) { begin(); per.computeIfAbsent(p, k -> new double[3])[2] += n; }

    private void begin() { if (startMs == 0) startMs = System.currentTimeMillis(); }

    public double seconden() { return startMs == 0 ? 0 : (System.currentTimeMillis() - startMs) / 1000.0; }

    /** De [schade, heling, tank]-bijdrage van een helper (kopie; 0/0/0 als onbekend). */
    public double[] van(UUID p) {
        double[] w = per.get(p);
        // A copy, so callers cannot change the totals.
        return w == null ? new double[3] : w.clone();
    }

    /** Gemiddelde van (eigen aandeel ÷ totaal) over alle dimensies waarin
     *  iemand bijdroeg. 0..1. */
    public double aandeel(UUID p) {
        double[] mij = per.get(p);
        if (mij == null) return 0;
        double som = 0;
        int soorten = 0;
        for (int i = 0; i < 3; i++) {
            double tot = 0;
            for (double[] w : per.values()) tot += w[i];
            // Dimensions where nobody contributed are skipped. Example: damage 80 of 100, no
            // healing by anyone, tank 10 of 50 gives (0.8 + 0.2) / 2 = 0.5.
            if (tot > 0) { som += mij[i] / tot; soorten++; }
        }
        return soorten == 0 ? 0 : som / soorten;
    }

    /**
     * Strictly above: an average share of exactly 0.05 earns no chest.
     */
    public boolean verdientKist(UUID p) { return aandeel(p) > DREMPEL; }

    /**
     * A live view of the map's keys; wis() empties it too.
     */
    public Set<UUID> spelers() { return per.keySet(); }

    /**
     * Also resets the clock, so seconden() is 0 until the next contribution.
     */
    public void wis() { per.clear(); startMs = 0; }
}
