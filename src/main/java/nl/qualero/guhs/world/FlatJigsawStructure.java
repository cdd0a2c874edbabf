/*
 * Wraps an inner jigsaw structure: the wrapper's generation point is whatever the inner jigsaw
 * finds. opGrond lets callers drop ground pieces onto the terrain after assembly. The wrapper is
 * only made in code, because its codec refuses to decode.
 */
package nl.qualero.guhs.world;

import java.util.List;
import java.util.Optional;
import java.util.function.IntBinaryOperator;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;

import nl.qualero.guhs.world.grond.GrondPoolElement;

/**
 * Een jigsaw-structuur in een omhulsel: het omhulsel zoekt zijn startpunt met de binnenste
 * jigsaw ({@link #jigsaw()}), die ook los gegenereerd kan worden als het gewone genereren niet lukt.
 */
public class FlatJigsawStructure extends Structure {

    /** Het soort van dit omhulsel; de binnenste jigsaw wordt niet mee opgeslagen. */
    public static final StructureType<FlatJigsawStructure> TYPE = () -> MapCodec.unit(() -> {
        // Any attempt to read this type from data throws, so instances come only from the
        // constructor.
        throw new IllegalStateException("FlatJigsawStructure is made in code, not read");
    });

    private final Structure jigsaw;

    public FlatJigsawStructure(StructureSettings settings, Structure jigsaw) {
        super(settings);
        this.jigsaw = jigsaw;
    }

    /**
     * Zet de stukken die op de grond horen ({@link GrondPoolElement}) met hun vloer op de grond:
     * {@code grond} geeft bij (x, z) de hoogte waar je op de grond staat, gemeten midden onder het
     * stuk. De andere stukken blijven waar ze zijn. Geeft per stuk hoeveel het omhoog ging.
     */
    public static int[] opGrond(List<StructurePiece> stukken, IntBinaryOperator grond) {
        // Holds one entry per piece in list order; pieces that are not ground pieces keep 0.
        int[] dy = new int[stukken.size()];
        for (int i = 0; i < stukken.size(); i++) {
            if (!(stukken.get(i) instanceof PoolElementStructurePiece stuk)
                    || !(stuk.getElement() instanceof GrondPoolElement el)) continue;
            BoundingBox box = stuk.getBoundingBox();
            // The shift brings the piece's floor (minY + vloer) to the ground height sampled under
            // the centre of its box. Example: minY 60, vloer 1 and ground 70 give dy = 9; ground
            // 55 gives dy = -6, which moves the piece down.
            dy[i] = grond.applyAsInt(box.getCenter().getX(), box.getCenter().getZ()) - (box.minY() + el.vloer());
            // Only y is shifted, and each piece on its own, so connected pieces can end up at
            // different heights.
            stuk.move(0, dy[i], 0);
        }
        return dy;
    }

    /** De binnenste jigsaw. */
    public Structure jigsaw() {
        return jigsaw;
    }

    @Override
    public StructureType<?> type() {
        return TYPE;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // The wrapper never computes a point itself: the inner jigsaw's own check decides, and an
        // empty result means no structure here.
        return jigsaw.findValidGenerationPoint(context);
    }
}
