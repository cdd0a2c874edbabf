/*
 * A crop block that replaces CropBlock's age property with the four-value AGE_3, so growth and
 * harvest checks run from 0 to 3.
 */
package nl.qualero.guhs.feature.rozegraan;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** Roze graan: een gewas in vier stappen (0 tot 3) dat uit roze zaadjes groeit. */
public class RozeGraanBlock extends CropBlock {
    public static final MapCodec<RozeGraanBlock> CODEC = simpleCodec(RozeGraanBlock::new);
    /**
     * AGE_3 allows 0 to 3. Together with getMaxAge, this means age 3 counts as fully grown.
     */
    public static final IntegerProperty AGE = BlockStateProperties.AGE_3;

    public RozeGraanBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A freshly placed crop starts at age 0.
        registerDefaultState(stateDefinition.any().setValue(AGE, 0));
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
        // This must stay equal to the highest value of AGE; CropBlock treats this number as fully
        // grown.
        return 3;
    }

    /** Wat je plant om het te laten groeien: de roze zaadjes. */
    @Override
    protected ItemLike getBaseSeedId() {
        return RozegraanFeature.ZAADJES.get();
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // super is not called here, so CropBlock's own age property never enters the state and AGE
        // is the only property.
        builder.add(AGE);
    }
}
