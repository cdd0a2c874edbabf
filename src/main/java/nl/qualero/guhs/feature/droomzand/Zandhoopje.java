/*
 * Sand-heap block whose empty-hand use passes a server player and the heap's position to
 * Zandhoopjes.klik, which does the scooping. It has no facing or other state, so a single static
 * codec serves every instance.
 */
package nl.qualero.guhs.feature.droomzand;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Een hoopje droomzand: een klik schept het (zie {@link Zandhoopjes#klik}). */
public class Zandhoopje extends Block {
    /**
     * Shared codec that rebuilds the block from its properties alone.
     */
    public static final MapCodec<Zandhoopje> CODEC = simpleCodec(Zandhoopje::new);

    public Zandhoopje(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Only the server acts, and only for a ServerPlayer. The client also returns SUCCESS, so
        // the hand swings without waiting for the server.
        if (!level.isClientSide() && player instanceof ServerPlayer p) Zandhoopjes.klik(p, pos);
        return InteractionResult.SUCCESS;
    }
}
