/*
 * A parasol block whose shape is fixed: a thin pole with a flat canopy on top, the same in every
 * state.
 */
package nl.qualero.guhs.feature.snackbar;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Een parasol voor het terras van de snackbar: een paal met een dak erboven. */
public class SnackbarParasolBlock extends Block {
    public static final MapCodec<SnackbarParasolBlock> CODEC = simpleCodec(SnackbarParasolBlock::new);
    /**
     * The pole is 2 by 2 pixels in the centre and 14 high. The canopy covers the full 16 by 16
     * top, from height 14 to 16.
     */
    private static final VoxelShape VORM = Shapes.or(Block.box(7, 0, 7, 9, 14, 9), Block.box(0, 14, 0, 16, 16, 16));

    public SnackbarParasolBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // This one shape serves both the outline and collision, so the canopy can be stood on.
        return VORM;
    }
}
