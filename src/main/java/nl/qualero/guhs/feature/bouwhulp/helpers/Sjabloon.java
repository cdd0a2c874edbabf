package nl.qualero.guhs.feature.bouwhulp.helpers;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Een bouwklus als <em>waar je naartoe gaat, en wat er ontstaat</em>.
 */
public interface Sjabloon {

    /** Het soort klus. */
    enum Soort {
        /** Een bouwwerk met een vorm. */
        SPOOK,
        /** Vervoer tussen twee punten, zonder vorm. */
        TRANSPORT,
        /** Een handeling zonder vorm. */
        SJOUWEN
    }

    /** De ankerpunten van de klus. */
    List<BlockPos> zoek(Klus klus);

    /** De blokken van het bouwwerk, per positie. */
    Map<BlockPos, BlockState> maak(Klus klus, List<BlockPos> punten);

    /** Het aantal punten dat de klus vraagt. */
    default int punten() {
        // Twee templates and buideltransport return 2.
        return 1;
    }

    /** Het aantal varianten van de klus. */
    default int varianten() {
        return 1;
    }

    /** Het soort klus. */
    default Soort soort() {
        // Only the pure handelingen override this default.
        return Soort.SPOOK;
    }
}
