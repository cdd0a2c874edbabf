/*
 * Defines a test machine whose block entity asks VRAAG power from the net and counts the ticks it
 * works. The block creates a Kern, and Kern only fills in the three hooks of MachineBlockEntity:
 * it can always work, it is never full, and each work step adds one to its counter.
 */
package nl.qualero.guhs.feature.vadskracht;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Een proefmachine: vraagt {@link #VRAAG} vadskracht en telt de tikken dat hij werkt. */
public class TestMachineBlock extends MachineBlock {
    public static final MapCodec<TestMachineBlock> CODEC = simpleCodec(TestMachineBlock::new);
    public static final int VRAAG = 5;

    public TestMachineBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new Kern(pos, state);
    }

    /** De kern: werkt zolang er kracht is. */
    public static class Kern extends MachineBlockEntity {
        private int gewerkt;

        public Kern(BlockPos pos, BlockState state) {
            // Passes VRAAG as this machine's demand; the trailing 0 goes to MachineBlockEntity as
            // it stands.
            super(VadskrachtFeature.TESTMACHINE_BE.get(), pos, state, VRAAG, 0);
        }

        /** Hoeveel tikken hij gewerkt heeft. */
        public int gewerkt() {
            return gewerkt;
        }

        @Override protected boolean kanWerken() { return true; }
        @Override protected boolean isVol() { return false; }
        /**
         * The only work this machine does is raising the counter that gewerkt reports.
         */
        @Override protected void werk() { gewerkt++; }
    }
}
