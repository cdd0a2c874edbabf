package nl.qualero.guhs.feature.einde2.trap5;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.einde2.biomeguhs.Biomeguhs;

public final class KoorDisco {
    private KoorDisco() {}

    /** Telt de disco-factor van alle guhs op, maar geeft nooit minder dan {@code minstens}. */
    public static int dansers(Iterable<? extends GuhEntity> guhs, int minstens) {
        // With no guhs the sum stays 0, so the result is exactly minstens.
        int n = 0;
        for (GuhEntity g : guhs) n += Biomeguhs.discoFactor(g);
        return Math.max(n, minstens);
    }
}
