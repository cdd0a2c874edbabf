/*
 * Unlocks clothing pieces for a server player as keepsakes by handing each given piece, in order,
 * to KledingOntgrendel.ontgrendel; passing no pieces does nothing.
 */
package nl.qualero.guhs.feature.guhpixel;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.kleding.KledingOntgrendel;

/** Aandenkens aan een spel: kledingstukken die de speler daarna altijd mag dragen. */
public final class Aandenken {

    private Aandenken() {}

    /** Ontgrendelt deze stukken (met feest, elk stuk één keer). */
    public static void kleding(ServerPlayer p, GuhClothes... stukken) {
        for (GuhClothes c : stukken) KledingOntgrendel.ontgrendel(p, c);
    }
}
