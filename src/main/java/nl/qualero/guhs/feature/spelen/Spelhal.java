/*
 * Derives the protected hall of an underground game area from the area's bounding box by trimming
 * a fixed margin off each horizontal side. binnen then tests a position against a list of such
 * halls.
 */
package nl.qualero.guhs.feature.spelen;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * De hal van een spel onder de grond: het stuk zonder de acht blokken aan elke kant, waar de
 * ingangskamers liggen. De hal is beschermd, de rand eromheen niet.
 */
public final class Spelhal {

    /** Hoeveel blokken aan elke kant (in x en z) van het stuk niet bij de hal horen. */
    static final int RAND = 8;

    /**
     * Only holds static helpers, so it is never instantiated.
     */
    private Spelhal() {}

    /** De hal in dit stuk: het stuk min {@link #RAND} blokken opzij, even hoog. */
    public static BoundingBox hal(BoundingBox stuk) {
        // For example, a stuk with x from 0 to 47 gives a hall from 8 to 39. The Y range stays as
        // is. A stuk 16 blocks wide or less would give a minimum past the maximum.
        return new BoundingBox(stuk.minX() + RAND, stuk.minY(), stuk.minZ() + RAND,
                stuk.maxX() - RAND, stuk.maxY(), stuk.maxZ() - RAND);
    }

    /** Ligt deze plek in een van deze hallen? */
    public static boolean binnen(List<BoundingBox> hallen, BlockPos pos) {
        // Stops at the first hall that contains the position. An empty list always gives false.
        for (BoundingBox hal : hallen) {
            if (hal.isInside(pos)) return true;
        }
        return false;
    }
}
