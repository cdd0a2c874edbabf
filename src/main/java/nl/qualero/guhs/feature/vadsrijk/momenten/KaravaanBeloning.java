package nl.qualero.guhs.feature.vadsrijk.momenten;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;

/**
 * Beloning voor wie de karavaan hielp, puur en testbaar.
 *
 * <p>Ieder die hielp krijgt het verslagen deel van een bedrag dat groeit met de
 * grootte van de overval, plus een vast bedrag per overvaller waarbij hij
 * hielp. Alleen bij een volledig verslagen overval is er kans op iets
 * zeldzaams.
 */
public final class KaravaanBeloning {

    private KaravaanBeloning() {}

    /** Vast deel van de beloning. */
    public static final int BASIS = 60;
    /** Daarbovenop per wezen in de overval. */
    public static final int PER_WEZEN = 15;
    /** Extra per overvaller waarbij de speler hielp. */
    public static final int EIGEN = 5;
    /** Kans op een zeldzaam iets bij een volledig verslagen overval. */
    public static final double KANS = 0.25;
    /** Wat de handelaar kan meebrengen. */
    public static final String[] ZELDZAAM = {"regenboogdrankje", "herrolknabbel", "verbetersteentjes"};

    /** Wat één speler neemt van de tafel. */
    public record Beloning(long munten, @Nullable String zeldzaam) {}

    /**
     * Verdeel een overval van {@code totaal} wezens waarvan er {@code verslagen}
     * sneuvelden. De munten schalen lineair met het verslagen deel.
     */
    public static Map<UUID, Beloning> verdeel(Map<UUID, Integer> geholpen, int totaal,
            int verslagen, RandomSource r) {
        Map<UUID, Beloning> uit = new LinkedHashMap<>();
        // No kills, or an empty raid, pays nobody.
        if (totaal <= 0 || verslagen <= 0) return uit;
        // Capped at 1 so extra reported kills never raise the share.
        double deel = Math.min(1.0, (double) verslagen / totaal);
        boolean alles = verslagen >= totaal;
        for (var e : geholpen.entrySet()) {
            int eigen = e.getValue();
            // Entries of zero or less get no reward at all.
            if (eigen <= 0) continue;
            // totaal 6, verslagen 3, helped with 2: (60 + 15·6)·0.5 + 5·2 = 85 coins. With all 6
            // killed it is 160.
            long munten = Math.round((BASIS + PER_WEZEN * totaal) * deel) + EIGEN * (long) eigen;
            // Only a fully beaten raid can drop a rare item, 25% per helper. The item index is
            // drawn only when that chance hits.
            String item = alles && r.nextDouble() < KANS ? ZELDZAAM[r.nextInt(ZELDZAAM.length)] : null;
            uit.put(e.getKey(), new Beloning(munten, item));
        }
        return uit;
    }
}
