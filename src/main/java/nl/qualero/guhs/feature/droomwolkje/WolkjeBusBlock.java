/*
 * Bus-stop block whose click sends a server player to their own cloud through Wolkjes.naarEigen;
 * the stop's own position is not used. Its shape is a thin post with a wider box on top, and the
 * shape does not turn with the block's facing.
 */
package nl.qualero.guhs.feature.droomwolkje;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.block.NaarPlaatserKlikBlock;

/** De wolkjesbus op het plein: wie erop klikt, zoeft naar zijn eigen wolkje (zie {@link Wolkjes#naarEigen}). */
public class WolkjeBusBlock extends NaarPlaatserKlikBlock {
    public static final MapCodec<WolkjeBusBlock> CODEC = simpleCodec(WolkjeBusBlock::new);
    /** Paal met een bus erop. */
    private static final VoxelShape VORM = Shapes.or(Block.box(7, 0, 7, 9, 8, 9), Block.box(4, 8, 3, 12, 15, 13));

    public WolkjeBusBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The same shape for every facing, because VORM is never rotated.
        return VORM;
    }

    @Override
    protected void klik(ServerPlayer p, BlockPos pos) {
        Wolkjes.naarEigen(p);
    }
}
