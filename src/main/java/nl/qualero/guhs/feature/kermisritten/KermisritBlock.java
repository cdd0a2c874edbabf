/*
 * Declares the invisible base block of a fair ride for one KermisritSoort, facing south in its
 * default state. Its KermisritBlockEntity draws the ride and is advanced through serverTick, on
 * the server only. A click without an item on the server hands the player to the block entity's
 * klik with index -1. Each instance builds its own codec, so a decoded block keeps its soort.
 */
package nl.qualero.guhs.feature.kermisritten;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import nl.qualero.guhs.block.NaarPlaatserEntityBlock;

/** Het voetstuk van een kermisrit; de rit zelf tekent zijn blockentity. Een klik is instappen. */
public class KermisritBlock extends NaarPlaatserEntityBlock {

    private final KermisritSoort soort;
    private final MapCodec<KermisritBlock> codec;

    public KermisritBlock(KermisritSoort soort, BlockBehaviour.Properties properties) {
        super(properties);
        this.soort = soort;
        // simpleCodec only supplies properties, so the lambda carries the soort over to every
        // block it rebuilds.
        this.codec = simpleCodec(p -> new KermisritBlock(soort, p));
        // FACING is not declared in this class; it comes from the NaarPlaatserEntityBlock parent,
        // and the default state sets it to south.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH));
    }

    public KermisritSoort soort() {
        return soort;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return codec;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // INVISIBLE means the block draws no model of its own, leaving all of the drawing to the
        // block entity's renderer.
        return RenderShape.INVISIBLE;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new KermisritBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker, and createTickerHelper yields null for any type other than
        // RIT_BE, so the lambda's cast to the ride's block entity holds.
        return level.isClientSide() ? null
                : createTickerHelper(type, KermisrittenFeature.RIT_BE.get(), (l, p, s, be) -> be.serverTick());
    }

    /** Een klik op het voetstuk: instappen op de eerste vrije plek. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // On the client the ServerPlayer test fails, so nothing runs there; the block-entity check
        // also skips a position whose block entity is missing or of another kind.
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof KermisritBlockEntity rit) {
            rit.klik(sp, -1);
        }
        return InteractionResult.SUCCESS;
    }
}
