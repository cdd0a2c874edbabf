/*
 * A sleeping-place block that receives its collision shape from the caller, with box building that
 * shape from groups of six coordinates in sixteenths.
 */
package nl.qualero.guhs.feature.bedden;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.feature.dromen.SlaapplekBlock;

/** Een bedje voor een klein dier (een muis, een Schilly), met een vorm uit een of meer kastjes. */
public class DierBedBlock extends SlaapplekBlock {

    public DierBedBlock(BlockBehaviour.Properties properties, VoxelShape vorm) {
        super(properties, vorm);
    }

    /** De vorm uit kastjes van telkens zes getallen (x1, y1, z1, x2, y2, z2, in zestienden). */
    public static VoxelShape box(double... k) {
        VoxelShape v = Shapes.empty();
        // Numbers that do not fill a whole group of six are ignored: box(0,0,0,16,8,16,4) gives
        // one half-height box, and no numbers gives an empty shape.
        for (int i = 0; i + 5 < k.length; i += 6) {
            v = Shapes.or(v, Block.box(k[i], k[i + 1], k[i + 2], k[i + 3], k[i + 4], k[i + 5]));
        }
        return v;
    }
}
