/*
 * A plain block whose outline shape is fixed by whoever constructs it; getShape returns that one
 * shape for every state, position and context.
 */
package nl.qualero.guhs.feature.guhpixel.blok;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Een decorblok om neer te zetten; de vorm komt van het register. */
public class DecoBlock extends Block {
    private final VoxelShape vorm;

    public DecoBlock(BlockBehaviour.Properties properties, VoxelShape vorm) {
        super(properties);
        this.vorm = vorm;
    }

    /** Basiseigenschappen van een decorblok: snel te breken en niet vol, want de vorm is kleiner dan een blok. */
    public static BlockBehaviour.Properties props() {
        // Strength 0.5 sets both hardness and blast resistance; noOcclusion keeps neighbouring
        // faces drawn, since the block does not fill its space.
        return BlockBehaviour.Properties.of().strength(0.5F).noOcclusion();
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return vorm;
    }
}
