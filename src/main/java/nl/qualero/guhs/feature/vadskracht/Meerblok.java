/*
 * Lays out the cells of a block that fills several positions and turns them into world positions
 * by the block's facing. offsets lists every {dwars, hoog, diep} cell, plek turns one cell into a
 * BlockPos, and delen combines both for a placed state, leaving out the core itself.
 */
package nl.qualero.guhs.feature.vadskracht;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Een blok dat meer dan één plek inneemt: {@link #breed()} dwars op zijn voorkant (om de kern
 * heen), {@link #hoog()} omhoog en {@link #diep()} naar achteren. De kern staat vooraan onderin.
 */
public interface Meerblok {
    int breed();

    int hoog();

    int diep();

    /** De plekken van de delen rond de kern {@code kern} van dit blok (zonder de kern zelf). */
    static List<BlockPos> delen(BlockPos kern, BlockState staat) {
        List<BlockPos> uit = new ArrayList<>();
        if (!(staat.getBlock() instanceof Meerblok m)) return uit;
        // States without a FACING property are laid out as if they face north.
        Direction voor = staat.hasProperty(HorizontalDirectionalBlock.FACING)
                ? staat.getValue(HorizontalDirectionalBlock.FACING) : Direction.NORTH;
        for (int[] o : offsets(m)) {
            if (o[0] == 0 && o[1] == 0 && o[2] == 0) continue;
            uit.add(plek(kern, voor, o[0], o[1], o[2]));
        }
        return uit;
    }

    /** Alle plekken {dwars, hoog, diep} van een meerblok, de kern {0,0,0} inbegrepen. */
    static List<int[]> offsets(Meerblok m) {
        List<int[]> l = new ArrayList<>();
        // Centres the width on the core, and with integer division an even width puts its extra
        // column on the clockwise side: width 3 gives -1..1, width 2 gives 0..1 and width 4 gives
        // -1..2.
        int links = -(m.breed() - 1) / 2;
        for (int x = links; x < links + m.breed(); x++)
            for (int y = 0; y < m.hoog(); y++)
                for (int z = 0; z < m.diep(); z++) l.add(new int[] {x, y, z});
        return l;
    }

    /** De wereldplek van {dwars, hoog, diep} vanaf de kern, bij een voorkant {@code voor}. */
    static BlockPos plek(BlockPos kern, Direction voor, int dwars, int hoog, int diep) {
        // Sideways goes clockwise of the front and depth goes away from it: facing north, {1,0,2}
        // is one east and two south of the core.
        return kern.relative(voor.getClockWise(), dwars).above(hoog).relative(voor.getOpposite(), diep);
    }
}
