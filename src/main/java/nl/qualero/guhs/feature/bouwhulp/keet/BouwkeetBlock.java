/*
 * Builders' hut block backed by a BouwkeetBlockEntity. Using it opens the hut screen for any
 * player. magBewerken is a separate check, based on the owner stored in the block entity, for who
 * may operate the hut.
 */
package nl.qualero.guhs.feature.bouwhulp.keet;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import nl.qualero.guhs.feature.vadskracht.MachineBlock;

/** De bouwkeet: het huisje van de bouwguhs. Een klik opent het keetscherm. */
public class BouwkeetBlock extends MachineBlock {
    public static final MapCodec<BouwkeetBlock> CODEC = simpleCodec(BouwkeetBlock::new);

    public BouwkeetBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BouwkeetBlockEntity(pos, state);
    }

    /** Alleen de eigenaar of een gamemaster mag de keet bedienen; een keet zonder eigenaar iedereen. */
    public static boolean magBewerken(BouwkeetBlockEntity keet, ServerPlayer p) {
        // Any one of three conditions is enough: no owner is set, the player's UUID equals the
        // owner, or the player has gamemaster command permission.
        return keet.eigenaar() == null || keet.eigenaar().equals(p.getUUID())
                || p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // Anyone may look; the screen is told whether they may also change things.
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof BouwkeetBlockEntity keet) {
            // Runs only on the server and only when a BouwkeetBlockEntity is at pos. magBewerken
            // is not called here, and the last argument is passed as null.
            BouwkeetPayloads.open(sp, keet, null);
        }
        // SUCCESS is returned on both sides, even when no screen was opened.
        return InteractionResult.SUCCESS;
    }
}
