/*
 * Shape helpers for the facing build blocks. draai turns a north-facing list of pixel boxes into a
 * shape for each horizontal direction, and klik gives the click point inside the block.
 */
package nl.qualero.guhs.feature.bouwhulp.blokken;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Hulpjes voor de vormen van de bouwblokken: draaien naar de vier kanten en waar er geklikt is. */
final class Vorm {

    private Vorm() {}

    /**
     * De vorm uit deze blokjes (in pixels, 0 tot 16, voor een blok dat naar het noorden kijkt)
     * voor elke horizontale kijkrichting.
     */
    static Map<Direction, VoxelShape> draai(double[][] blokjes) {
        Map<Direction, VoxelShape> uit = new EnumMap<>(Direction.class);
        Direction d = Direction.NORTH;
        double[][] nu = blokjes;
        for (int i = 0; i < 4; i++) {
            VoxelShape vorm = Shapes.empty();
            for (double[] b : nu) vorm = Shapes.or(vorm, Block.box(b[0], b[1], b[2], b[3], b[4], b[5]));
            uit.put(d, vorm);
            // A quarter turn clockwise seen from above: (x, z) becomes (16 - z, x).
            double[][] volgende = new double[nu.length][];
            for (int j = 0; j < nu.length; j++) {
                double[] b = nu[j];
                // Each box keeps its corners in order: the new x runs from 16 − old max z to 16 −
                // old min z, and the new z takes the old x. The north box 0,0,13–16,16,16 becomes
                // 0,0,0–3,16,16 for east.
                volgende[j] = new double[]{16 - b[5], b[1], b[0], 16 - b[2], b[4], b[3]};
            }
            nu = volgende;
            d = d.getClockWise();
        }
        return uit;
    }

    /** Waar in het blok er geklikt is, van 0 tot 1 per as. */
    static Vec3 klik(BlockPlaceContext context) {
        // The click location minus the block's lower corner; a click on a face gives exactly 0 or
        // 1 on that face's axis.
        return context.getClickLocation().subtract(Vec3.atLowerCornerOf(context.getClickedPos()));
    }
}
