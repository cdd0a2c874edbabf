/*
 * Thin portal pane whose single HORIZONTAL_AXIS property chooses whether it runs along x or z, and
 * so picks one of two slab shapes. Structure rotation swaps the axis on quarter turns, and
 * mirroring leaves it as it is.
 */
package nl.qualero.guhs.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Het guhportaal: een dun, lichtgevend vlak langs de x- of z-as. */
public class GuhPortalBlock extends Block {

    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;
    /**
     * Axis X: full width along x, 4 pixels thick in z at the centre (6..10).
     */
    private static final VoxelShape X_VORM = Block.box(0, 0, 6, 16, 16, 10);
    /**
     * Axis Z is the same slab turned: full along z, 4 pixels thick in x.
     */
    private static final VoxelShape Z_VORM = Block.box(6, 0, 0, 10, 16, 16);

    public GuhPortalBlock(BlockBehaviour.Properties props) {
        super(props);
        // A fresh state starts on the X axis.
        registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.X));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(AXIS);
    }

    @Override
    protected VoxelShape getShape(BlockState s, BlockGetter g, BlockPos p, CollisionContext c) {
        return s.getValue(AXIS) == Direction.Axis.Z ? Z_VORM : X_VORM;
    }

    /** Een kwartslag maakt van x z en andersom; een halve slag laat hem staan. */
    @Override
    protected BlockState rotate(BlockState s, Rotation r) {
        if (r == Rotation.CLOCKWISE_90 || r == Rotation.COUNTERCLOCKWISE_90) {
            return s.setValue(AXIS, s.getValue(AXIS) == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
        }
        return s;
    }

    /**
     * A mirror keeps the pane on the same axis, so the state comes back unchanged.
     */
    @Override
    protected BlockState mirror(BlockState s, Mirror m) {
        return s;
    }
}
