/*
 * Identifies a structure piece by the template it was placed from. Only pieces placed from a
 * jigsaw pool with a single-template element have one. Every other piece gives null, including
 * pool pieces whose element is of another kind.
 */
package nl.qualero.guhs.feature.knus;

import javax.annotation.Nullable;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;

/** Een plek op een plein: het stuk van een structuur, herkend aan zijn sjabloon. */
public final class PleinSlot {

    private PleinSlot() {}

    /** Het sjabloon van een stuk uit een structuurpoel, of null als het er geen heeft. */
    @Nullable
    public static Identifier template(StructurePiece piece) {
        if (piece instanceof PoolElementStructurePiece pool && pool.getElement() instanceof SinglePoolElement s) {
            return s.getTemplateLocation();
        }
        return null;
    }
}
