/*
 * A plain block whose outline is a slab four pixels high over its full footprint; getShape returns
 * one shared shape for every state, position and context.
 */
package nl.qualero.guhs.feature.techbron;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** De disco-dynamo: een lage dansvloer van vier pixels, waar guhs op zitten en dansen. */
public class DiscoDynamoBlock extends Block {

    /**
     * Sixteen by four by sixteen pixels, so the block fills the bottom quarter of its cell.
     */
    private static final VoxelShape VORM = Block.box(0, 0, 0, 16, 4, 16);

    public DiscoDynamoBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return VORM;
    }
}
