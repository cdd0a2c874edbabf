/*
 * Defines a test power source whose output is read from a block state property and is not stored
 * in the block entity. The block holds KRACHT from 0 to 15, starts at 1, and rebuilds the nets
 * around itself when it is placed on the server. Its Bron entity reports KRACHT times PER_KRACHT
 * as supply and has no source kind, so VadsNet counts it in full however many of them stand in one
 * net.
 */
package nl.qualero.guhs.feature.vadskracht;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** Een proefbron voor het bouwen en testen: geeft {@link #PER_KRACHT} vadskracht per stand van {@link #KRACHT}. */
public class TestbronBlock extends BaseEntityBlock {
    public static final MapCodec<TestbronBlock> CODEC = simpleCodec(TestbronBlock::new);
    public static final IntegerProperty KRACHT = IntegerProperty.create("kracht", 0, 15);
    /** Vadskracht per stand: kracht 1 geeft 10, kracht 2 geeft 20. */
    public static final int PER_KRACHT = 10;

    public TestbronBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A freshly placed source gives 10 power.
        registerDefaultState(stateDefinition.any().setValue(KRACHT, 1));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(KRACHT);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new Bron(pos, state);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oud, boolean moved) {
        super.onPlace(state, level, pos, oud, moved);
        // Rereads the nets here and on all six sides so that a new source joins them at once; the
        // client keeps no nets.
        if (!level.isClientSide()) VadsKracht.herbouw(level, pos);
    }

    /** De bron zelf: zijn aanbod volgt de stand van het blok. */
    public static class Bron extends BlockEntity implements VadsBron {
        public Bron(BlockPos pos, BlockState state) {
            super(VadskrachtFeature.TESTBRON_BE.get(), pos, state);
        }

        @Override
        public BlockPos vadsPlek() {
            return worldPosition;
        }

        @Override
        public int vadsAanbod() {
            BlockState s = getBlockState();
            // Stand 15 gives 150 and stand 0 gives nothing; a state without KRACHT also gives 0.
            return s.hasProperty(KRACHT) ? s.getValue(KRACHT) * PER_KRACHT : 0;
        }

        @Nullable
        @Override
        public BronSoort vadsSoort() {
            // Without a kind, VadsNet gives this source a full share whatever other sources the
            // net holds.
            return null;
        }
    }
}
