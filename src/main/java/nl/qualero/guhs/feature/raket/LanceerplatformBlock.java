/*
 * Launch-pad block with a block entity. On the server, a click without an item passes the level,
 * position, block entity and player to Raket.klik, which does the building. Data for each position
 * sits in the LanceerplatformBlockEntity this block creates.
 */
package nl.qualero.guhs.feature.raket;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Het lanceerplatform: een klik bouwt verder aan de raket (zie {@link Raket#klik}). */
public class LanceerplatformBlock extends BaseEntityBlock {
    /**
     * The codec rebuilds the block from its properties alone, which is all the constructor takes.
     */
    public static final MapCodec<LanceerplatformBlock> CODEC = simpleCodec(LanceerplatformBlock::new);

    public LanceerplatformBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // MODEL makes the block draw with its normal block model.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // A new block entity is made for every placed pad at its position and state.
        return new LanceerplatformBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // All three checks must pass. On the client, for a non-server player, or with a missing or
        // different block entity, nothing happens.
        if (level instanceof ServerLevel server && player instanceof ServerPlayer p
                && level.getBlockEntity(pos) instanceof LanceerplatformBlockEntity be) {
            Raket.klik(server, pos, be, p);
        }
        // SUCCESS is returned on both sides, whether klik ran or not, so the block always consumes
        // the click.
        return InteractionResult.SUCCESS;
    }
}
