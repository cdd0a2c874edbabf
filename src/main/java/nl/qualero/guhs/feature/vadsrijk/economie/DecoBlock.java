/*
 * A decorative block with one fixed outline shape, passed in at registration and stored per block
 * instance.
 */
package nl.qualero.guhs.feature.vadsrijk.economie;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Een decorsteen om neer te zetten; de vorm komt van het register. */
public class DecoBlock extends Block {
    private final VoxelShape vorm;

    public DecoBlock(BlockBehaviour.Properties properties, VoxelShape vorm) {
        super(properties);
        this.vorm = vorm;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The same shape is returned for every state and position. Collision falls back to this
        // shape by default, so it also decides what players bump into.
        return vorm;
    }
}
