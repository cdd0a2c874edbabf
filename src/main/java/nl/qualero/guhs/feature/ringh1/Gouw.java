/*
 * Finds camp areas in placed copies of the `knabbelgouw` and barbecue-pit structures and maps
 * positions inside a camp into the world. Lookups go through `Kopieen`: it finds structure starts
 * near a position and gives each start's world position and rotation. `kamp` turns a corner and a
 * rotation into a `Plek` with a box around it. `kampBij` never returns null because it falls back
 * to the given position; `kampBijPut` returns null when no pit is near.
 */
package nl.qualero.guhs.feature.ringh1;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import nl.qualero.guhs.feature.wereld.Kopieen;

/**
 * De Gouw: het kamp in de structuur {@code knabbelgouw}, en de barbecueput met zijn kamp. Plekken
 * in een kamp zijn lokaal, vanaf de hoek van het kamp; {@link Plek#wereld} zet ze in de wereld.
 */
public final class Gouw {

    /** De hoek van het kamp in de structuur {@code knabbelgouw}. */
    public static final BlockPos GOUW_KAMP = BlockPos.ZERO;
    /** De plek van Guhdalf in het kamp. */
    public static final BlockPos GUHDALF = BlockPos.ZERO;
    /** Het midden van de put in de structuur {@code barbecueput}; het kamp ligt daar omheen. */
    public static final BlockPos PUT_MIDDEN = BlockPos.ZERO;
    /** Hoe ver een kamp om zijn hoek reikt. */
    private static final int KAMP_STRAAL = 8;
    /** Hoe ver om een plek naar een kopie van de structuur gezocht wordt. */
    private static final int ZOEK = 64;

    private Gouw() {}

    /** Een kamp in de wereld: zijn hoek, hoe het gedraaid ligt, en zijn doos. */
    public record Plek(BlockPos hoek, Rotation draai, BoundingBox doos) {
        /** De wereldplek van {@code lokaal} in dit kamp. */
        public BlockPos wereld(BlockPos lokaal) {
            // The local offset is first rotated around the origin with the camp's rotation and
            // then shifted by the corner. With Rotation.NONE, local (2,0,1) and corner (100,64,50)
            // give (102,64,51).
            return StructureTemplate.transform(lokaal, Mirror.NONE, draai, BlockPos.ZERO).offset(hoek);
        }
    }

    /** Het kamp waar {@code pos} bij hoort: in de dichtstbijzijnde Gouw, anders om {@code pos} zelf. */
    public static Plek kampBij(Level level, BlockPos pos) {
        // Searches within ZOK of pos and takes the first start returned, whatever order
        // `Kopieen.bij` gives.
        List<StructureStart> gouwen = Kopieen.bij(level, Kopieen.structuur(level, "knabbelgouw"), pos, ZOEK);
        if (!gouwen.isEmpty()) {
            StructureStart start = gouwen.get(0);
            // If the corner cannot be placed in the world, the code drops to the fallback below.
            BlockPos hoek = Kopieen.wereld(start, null, GOUW_KAMP);
            if (hoek != null) return kamp(hoek, Kopieen.draai(start, null));
        }
        // Without a Gouw nearby, the camp is centred on pos itself and is not rotated.
        return kamp(pos, Rotation.NONE);
    }

    /** Het kamp om de put waar {@code pos} bij ligt, of null als daar geen put is. */
    @Nullable
    public static Plek kampBijPut(Level level, BlockPos pos) {
        StructureStart put = put(level, pos, ZOEK);
        if (put == null) return null;
        // Takes the pit's middle as the camp's corner, so the camp box is centred on the pit.
        BlockPos midden = Kopieen.wereld(put, null, PUT_MIDDEN);
        return midden == null ? null : kamp(midden, Kopieen.draai(put, null));
    }

    /** Ligt {@code pos} in een barbecueput? */
    public static boolean inPut(Level level, BlockPos pos) {
        // A range of 0 finds only starts right at pos, and the box check then confirms that pos
        // really lies inside the pit.
        StructureStart put = put(level, pos, 0);
        return put != null && put.getBoundingBox().isInside(pos);
    }

    @Nullable
    private static StructureStart put(Level level, BlockPos pos, int bereik) {
        // The small pit is searched before the large one; the first structure that gives a hit
        // wins.
        for (String id : new String[] {"barbecueput", "barbecueput_groot"}) {
            List<StructureStart> putten = Kopieen.bij(level, Kopieen.structuur(level, id), pos, bereik);
            if (!putten.isEmpty()) return putten.get(0);
        }
        return null;
    }

    private static Plek kamp(BlockPos hoek, Rotation draai) {
        // A one-block box grown by KAMP_STRAAL on every side is 17 blocks wide. A corner at
        // (0,64,0) gives (-8,56,-8) to (8,72,8).
        return new Plek(hoek, draai, new BoundingBox(hoek).inflatedBy(KAMP_STRAAL));
    }
}
