/*
 * Return capsule block with no state of its own. On the server, a click without an item passes the
 * player to KaasMaan.terug.
 */
package nl.qualero.guhs.feature.raket;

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

/** De terugkeercapsule op de maan: een klik brengt je terug (zie {@link KaasMaan#terug}). */
public class TerugkeercapsuleBlock extends Block {
    /**
     * The codec needs only the properties, matching the single constructor.
     */
    public static final MapCodec<TerugkeercapsuleBlock> CODEC = simpleCodec(TerugkeercapsuleBlock::new);

    public TerugkeercapsuleBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Only a ServerPlayer is passed on. On the client the instanceof check fails and nothing
        // happens there.
        if (player instanceof ServerPlayer p) KaasMaan.terug(p);
        // SUCCESS is returned on both sides whatever the outcome, so the block always consumes the
        // click.
        return InteractionResult.SUCCESS;
    }
}
