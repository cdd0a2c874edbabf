package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Een spelsoort: hoe een potje gemaakt wordt en hoe een score tot sterren en
 * vierkamppunten leidt.
 */
public record SpelSoort(
        String id,
        Maak maak,
        int max,
        Supplier<Vec3> midden,
        double straal,
        Supplier<Vec3> veilig,
        /** Drie grenzen, voor één, twee en drie sterren. */
        int[] grenzen,
        /** Lagere score wint (tijd, wissels) of hoger (rondes)? */
        boolean lagerIsBeter,
        /** Minimale speelduur voor een geloofwaardige score. */
        int minTicks,
        /** Grens voor een geloofwaardige score. */
        int maxScore,
        int vrijeHanden) {

    public SpelSoort {
        // Exactly three bounds are required; any other length is rejected when the record is
        // built.
        if (grenzen.length != 3) throw new IllegalArgumentException(id + ": three star bounds");
    }

    /** Hoeveel sterren (0..3) deze score verdient. */
    public int sterren(int score) {
        // For lower scores, bounds run from loosest to tightest. With {60, 40, 30}, a score of 35
        // gives 2 stars. A score of zero or less gives 0 stars.
        if (lagerIsBeter) return score <= 0 ? 0 : score <= grenzen[2] ? 3 : score <= grenzen[1] ? 2 : score <= grenzen[0] ? 1 : 0;
        return score >= grenzen[2] ? 3 : score >= grenzen[1] ? 2 : score >= grenzen[0] ? 1 : 0;
    }

    /** Of deze score met deze speelduur geloofwaardig is. */
    public boolean geloofwaardig(int score, int ticks) {
        // When lower is better, maxScore works as a floor: positive scores below it are rejected.
        return ticks >= minTicks && (lagerIsBeter ? score < 0 || score >= maxScore
                                                  : score <= maxScore);
    }

    /** De vierkampbijdrage voor deze score in dit spel (0..1000). */
    public int vierkamp(int score) {
        if (score <= 0) return 0;
        // Lower: bound 30 and score 60 give 500. Higher: bound 15 and score 9 give 9/18, so 500.
        // Results are capped at 1000.
        double d = lagerIsBeter ? (double) grenzen[2] / score : (double) score / (grenzen[2] * 1.2);
        return (int) Math.max(0, Math.min(1000, Math.round(1000.0 * d)));
    }

    /** De vertaalsleutel van de naam van deze spelsoort. */
    public String naamKey() { return "vadsrijk.z8spelen.spel." + id; }

    @FunctionalInterface
    public interface Maak {
        Potje maak(SpelSoort soort, ServerLevel level, long seed);
    }
}
