/*
 * Lets a player pick a habitat's sleeping spot by right-clicking a block. begin records, per
 * player UUID, the sign and a deadline DUUR ticks ahead. While that window is open and the player
 * is in the same dimension, klik intercepts right-click-block events. A click on the sign itself
 * stops picking. A spot outside the habitat area, or more than eight blocks above or below the
 * sign, is rejected. Otherwise klik stores the position above the clicked block through
 * zetSlaapplek. weg drops a player's pending entry.
 */
package nl.qualero.guhs.feature.safari.verblijf;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Laat een speler de slaapplek van een verblijf aanwijzen door op een blok binnen het
 * verblijf te klikken. Klikken op het bord zelf stopt het aanwijzen.
 */
public final class SlaapplekAanwijzen {

    /** Wie op aanwijzen staat: het bord en de speltijd tot wanneer het venster open staat. */
    private record Wacht(ResourceKey<Level> dim, BlockPos bord, long tot) {
    }

    /**
     * Keyed by player UUID, so each player has one pending pick and a new begin replaces the old
     * one.
     */
    private static final Map<UUID, Wacht> WACHT = new HashMap<>();

    /** Twee minuten. */
    static final int DUUR = 2_400;

    private static final DustParticleOptions ROZE = new DustParticleOptions(0xFF7AC8, 1.4f);

    private SlaapplekAanwijzen() {
    }

    static void begin(ServerPlayer p, VerblijfsbordBlockEntity be) {
        WACHT.put(p.getUUID(), new Wacht(
                p.level().dimension(), be.getBlockPos(), p.level().getGameTime() + DUUR));
        p.sendSystemMessage(Component.translatable("gui.guhs.verblijf.thuisplek.wijs.begin")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /** Is deze speler nú net zijn thuisplek aan 't wijzen? */
    public static boolean wacht(ServerPlayer p) {
        Wacht w = WACHT.get(p.getUUID());
        // The deadline is inclusive: begun at time 1000, clicks up to and including time 3400
        // count.
        return w != null && w.tot() >= p.level().getGameTime()
                && w.dim() == p.level().dimension();
    }

    static void klik(PlayerInteractEvent.RightClickBlock event) {
        // Only the main-hand event is handled, so one click is processed once.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // An expired entry, or one from another dimension, is cleared on the player's next click,
        // and that click goes through normally.
        if (!wacht(p)) {
            WACHT.remove(p.getUUID());
            return;
        }
        // De klik zelf afvangen, zodat het aangeklikte blok niet ook gebruikt wordt.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        Wacht w = WACHT.get(p.getUUID());
        ServerLevel level = p.level();
        BlockPos geklikt = event.getPos();
        // Clicking the sign ends picking, and the cancelled event keeps the sign's own use from
        // running.
        if (geklikt.equals(w.bord())) {
            WACHT.remove(p.getUUID());
            p.sendOverlayMessage(Component.translatable("gui.guhs.verblijf.thuisplek.wijs.gestopt"));
            return;
        }
        // If the sign's block entity is gone, the entry is dropped without a message.
        if (!(level.getBlockEntity(w.bord()) instanceof VerblijfsbordBlockEntity be)) {
            WACHT.remove(p.getUUID());
            return;
        }
        // The spot is the position on top of the clicked block.
        BlockPos plek = geklikt.above();
        // Horizontal bounds come from be.binnen, and the height must be within 8 blocks of the
        // sign. Example: with the sign at y 64, spots from y 56 to 72 pass. A rejected click keeps
        // the window open for another try.
        if (!be.binnen(plek.getX(), plek.getZ())
                || Math.abs(plek.getY() - w.bord().getY()) > 8) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.verblijf.thuisplek.te_ver")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // Removed before the spot is set, so any further click is handled normally.
        WACHT.remove(p.getUUID());
        be.zetSlaapplek(plek);

        level.sendParticles(ROZE, plek.getX() + 0.5, plek.getY() + 0.3, plek.getZ() + 0.5,
                30, 0.6, 0.3, 0.6, 0.0);
        level.playSound(null, plek, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8f, 1.5f);
        p.sendOverlayMessage(Component.translatable(
                        "gui.guhs.verblijf.thuisplek.gezet", plek.toShortString())
                .withStyle(ChatFormatting.GREEN));
    }

    static void weg(UUID speler) {
        // Has no effect if the player has no pending pick.
        WACHT.remove(speler);
    }
}
