/*
 * A four-stage crop block, ages 0 to 3, that swaps CropBlock's age property and maximum for its
 * own. The pluis seed item from KaaskasFeature is given as its seed. The outline grows with age by
 * picking one of four full-width column shapes.
 */
package nl.qualero.guhs.feature.kaaskas;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Een pluisbolletje: het gewas van het pluiszaad, in vier groeistappen.
 */
public class PluisbolletjeBlock extends CropBlock {

    public static final MapCodec<PluisbolletjeBlock> CODEC =
            simpleCodec(PluisbolletjeBlock::new);
    /**
     * Must equal the top value of AGE_3, since getShape indexes SHAPES by age.
     */
    public static final int MAX_AGE = 3;
    public static final IntegerProperty AGE = BlockStateProperties.AGE_3;

    /**
     * Full-width columns 4, 8, 11 and 14 pixels high, one for each age 0 to 3.
     */
    private static final VoxelShape[] SHAPES = {
            Block.column(16.0, 0.0, 4.0),
            Block.column(16.0, 0.0, 8.0),
            Block.column(16.0, 0.0, 11.0),
            Block.column(16.0, 0.0, 14.0)
    };

    public PluisbolletjeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<? extends CropBlock> codec() {
        return CODEC;
    }

    @Override
    protected IntegerProperty getAgeProperty() {
        return AGE;
    }

    @Override
    public int getMaxAge() {
        return MAX_AGE;
    }

    /**
     * CropBlock uses this item as the crop's seed.
     */
    @Override
    protected ItemLike getBaseSeedId() {
        return (ItemLike) KaaskasFeature.PLUIS_ZAAD.get();
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Only this AGE is registered, so the block's states carry AGE_3 and none of CropBlock's
        // default age property.
        builder.add(new Property[]{(Property) AGE});
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
            CollisionContext context) {
        // getAge reads AGE through getAgeProperty, so the index stays within 0 to 3.
        return SHAPES[getAge(state)];
    }
}
