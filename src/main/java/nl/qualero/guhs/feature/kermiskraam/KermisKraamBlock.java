/*
 * Declares a fair-stall block for one Kraam value; it is drawn as a normal block model and holds a
 * KermisKraamBlockEntity that ticks only on the server. When a player clicks it without an item,
 * the server first makes sure a guh belongs to the stall. It then passes the click to
 * KermisKraam.klik together with that guh, the stall's kind and its position. Each instance builds
 * its own codec, so a decoded block keeps the same Kraam.
 */
package nl.qualero.guhs.feature.kermiskraam;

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
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import nl.qualero.guhs.block.NaarPlaatserEntityBlock;

/**
 * Een kermiskraam: zorgt dat er een guh achter staat (zie {@link KermisKraamBlockEntity#tick}),
 * en een klik op de kraam is een klik op het spel van die guh.
 */
public class KermisKraamBlock extends NaarPlaatserEntityBlock {

    /** Welk spel of welke snoep deze kraam heeft. */
    public final Kraam kraam;
    private final MapCodec<KermisKraamBlock> codec;

    public KermisKraamBlock(Kraam kraam, BlockBehaviour.Properties properties) {
        super(properties);
        this.kraam = kraam;
        // The lambda captures this block's kraam because simpleCodec only hands over properties; a
        // single static codec could not know which stall to rebuild.
        this.codec = simpleCodec(p -> new KermisKraamBlock(kraam, p));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return codec;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new KermisKraamBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker, and createTickerHelper returns null for any block entity type
        // other than KRAAM_BE, so tick runs only on the server.
        return level.isClientSide() ? null
                : createTickerHelper(type, KermisKraamFeature.KRAAM_BE.get(), KermisKraamBlockEntity::tick);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (level instanceof ServerLevel server && player instanceof ServerPlayer p) {
            // zorgVoorGuh runs first because its result is the guh that klik receives.
            KermisKraam.klik(p, kraam, KermisKraam.zorgVoorGuh(server, pos), pos);
        }
        // SUCCESS is returned on both sides even when nothing ran, so the client also treats the
        // click as handled and does not try anything else.
        return InteractionResult.SUCCESS;
    }
}
