/*
 * Block for the player's smoke platform. Placing it, or clicking one that isn't the player's
 * recorded spot, claims it through neem. neem stores the dimension and position in the player's
 * saved quest data and makes sure a rookguh hovers above it. Clicking your own platform opens the
 * flight menu if mag allows it. Breaking your own platform forgets the stored spot, while breaking
 * anyone else's leaves their record alone.
 */
package nl.qualero.guhs.feature.ringvlucht;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Het platformblok. Plaatsen of aanklikken maakt het de plek van de
 * speler; breekt de eigenaar het, dan wordt de plek vergeten.
 */
public class RookPlatformBlok extends Block {

    public RookPlatformBlok(BlockBehaviour.Properties properties) {
        super(properties);
    }

    // ── Neerzetten ────────────────────────────────────────

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only a server-side player claims on placement, so a block placed any other way stays
        // unclaimed until someone clicks it.
        if (placer instanceof ServerPlayer p && level instanceof ServerLevel server) {
            neem(p, server, pos);
        }
    }

    /**
     * Klikken: op het eigen platform opent het menu, anders wordt dit
     * blok het platform van de speler.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer p && level instanceof ServerLevel server) {
            if (!RookPlatform.isVan(p, server, pos)) {
                neem(p, server, pos);
            } else if (RookPlatform.mag(p)) {
                RookPlatform.open(p);
            } else {
                p.sendSystemMessage(Component.translatable("quest.guhs.ringvlucht.platform.te_vroeg")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        }
        // SUCCESS is returned on both sides and for every branch, so the click is always consumed,
        // even when nothing changed.
        return InteractionResult.SUCCESS;
    }

    static void neem(ServerPlayer p, ServerLevel level, BlockPos pos) {
        // A player without the finished ring or the gift flag keeps the placed block, but it is
        // not recorded as theirs.
        if (!RookPlatform.mag(p)) {
            p.sendSystemMessage(Component.translatable("quest.guhs.ringvlucht.platform.te_vroeg")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return;
        }
        // This must be read before zet, because afterwards van always finds a spot; it picks the
        // moved message over the placed one. Each player keeps one spot, so an older block stops
        // counting as theirs.
        boolean verhuisd = RookPlatform.van(p) != null;
        RookPlatform.zet(p, level.dimension(), pos);
        p.sendSystemMessage(Component.translatable(verhuisd
                ? "quest.guhs.ringvlucht.platform.verhuisd"
                : "quest.guhs.ringvlucht.platform.neergezet").withStyle(ChatFormatting.AQUA));
        // Twelve cloud particles spread over the top face, just above the block.
        level.sendParticles(ParticleTypes.CLOUD, pos.getX() + 0.5, pos.getY() + 1.1,
                pos.getZ() + 0.5, 12, 0.6, 0.2, 0.6, 0.01);
        // Zorg dat er een rookguh boven het platform zweeft.
        RookPlatform.zorgRookguh(level, pos);
    }

    // ── Opruimen ──────────────────────────────────────────

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Breekt de eigenaar zijn platform, dan wordt de plek vergeten.
        if (player instanceof ServerPlayer p && level instanceof ServerLevel server
                && RookPlatform.isVan(p, server, pos)) {
            // isVan matches both the dimension and the exact position, so breaking an old block
            // after moving keeps the current spot.
            RookPlatform.vergeet(p);
            p.sendSystemMessage(Component.translatable("quest.guhs.ringvlucht.platform.opgeruimd")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        return super.playerWillDestroy(level, pos, state, player);
    }
}
