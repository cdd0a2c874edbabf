/*
 * Defines a small grey plant block. It may stand on scar grass as well as on any ground the
 * standard vegetation rule allows, and its outline follows the random position offset of its
 * state.
 */
package nl.qualero.guhs.feature.vadsrijk.wereld;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Grijs plantje op de littekens in het land; groeit op littekengras en gewone grond. */
public class PlantBlok extends VegetationBlock {
    /**
     * The codec rebuilds the block from its properties alone, which is enough since the block has
     * no other fields.
     */
    public static final MapCodec<PlantBlok> CODEC = simpleCodec(PlantBlok::new);
    /**
     * A column 12 pixels wide, centred, from the bottom up to 13 pixels high.
     */
    private static final VoxelShape SHAPE = Block.column(12, 0, 13);

    public PlantBlok(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends VegetationBlock> codec() {
        return CODEC;
    }

    @Override
    protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
        // Scar grass is checked first, and anything else falls back to the parent's ground rule.
        return state.is(WereldRegistry.LITTEKEN_GRAS.get()) || super.mayPlaceOn(state, level, pos);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Shifts the shape by the state's offset at this position, so the outline matches where
        // the plant is drawn.
        return SHAPE.move(state.getOffset(pos));
    }
}
