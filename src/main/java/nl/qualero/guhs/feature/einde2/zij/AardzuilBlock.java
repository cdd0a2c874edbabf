/*
 * A temporary pillar block. When a scheduled tick reaches it, it replaces itself with whatever
 * ZijKrachten.terug returns for that position.
 */
package nl.qualero.guhs.feature.einde2.zij;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Het blok van een aardzuil (zie {@link ZijKrachten}): staat er tot zijn geplande tick en zet
 * dan terug wat er eerst stond.
 */
public class AardzuilBlock extends Block {

    public AardzuilBlock(Properties properties) {
        super(properties);
    }

    /** De geplande tick: de zuil is op, het oude blok komt terug (of lucht). */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The state is not checked, so any scheduled tick on this block ends the pillar;
        // ZijKrachten.terug alone decides what replaces it.
        level.setBlock(pos, ZijKrachten.terug(level, pos), Block.UPDATE_ALL);
    }
}
