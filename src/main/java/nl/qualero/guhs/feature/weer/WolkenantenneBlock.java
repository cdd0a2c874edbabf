/*
 * A narrow, full-height block whose antenna level is fixed at construction and kept in a public
 * field; its shape is the same for every state.
 */
package nl.qualero.guhs.feature.weer;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * De wolkenantenne: een smal blok met een vast niveau.
 */
public class WolkenantenneBlock extends Block {
    /**
     * Covers the centre 8 by 8 of the footprint (4 to 12 on X and Z) over the full height 0 to 16.
     */
    private static final VoxelShape VORM = Block.box(4.0, 0.0, 4.0, 12.0, 16.0, 12.0);
    /** Het niveau van deze antenne. */
    public final int niveau;

    public WolkenantenneBlock(int niveau, BlockBehaviour.Properties properties) {
        super(properties);
        this.niveau = niveau;
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        // The codec rebuilds from properties alone, so each block it creates takes this instance's
        // level.
        return simpleCodec(p -> new WolkenantenneBlock(niveau, p));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return VORM;
    }
}
