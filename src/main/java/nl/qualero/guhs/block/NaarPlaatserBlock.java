/*
 * Base for blocks without a block entity that face the player who places them. FACING is added to
 * the state and set at placement, while rotation and mirroring come from
 * HorizontalDirectionalBlock.
 */
package nl.qualero.guhs.block;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/** Een blok dat naar de plaatser kijkt: {@link #FACING} wijst terug naar wie het neerzet. */
public abstract class NaarPlaatserBlock extends HorizontalDirectionalBlock {

    protected NaarPlaatserBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext c) {
        // The opposite of the placer's look: a player looking north gets a block facing south,
        // toward them.
        return defaultBlockState().setValue(FACING, c.getHorizontalDirection().getOpposite());
    }
}
