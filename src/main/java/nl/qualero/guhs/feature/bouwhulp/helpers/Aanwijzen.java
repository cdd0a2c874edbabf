/*
 * Keeps one pending point selection per player in a static map. begin records the board position,
 * the task, the required point count and a deadline. klik adds each right-clicked block position
 * while that entry is still valid. Once enough points are gathered, klik removes the entry and
 * passes the points to Bouwopdracht.start. A stale entry is dropped on the player's next main-hand
 * wand click or by weg.
 */
package nl.qualero.guhs.feature.bouwhulp.helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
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

import nl.qualero.guhs.feature.bouwhulp.gereedschap.Vormstaf;
import nl.qualero.guhs.feature.safari.verblijf.VerblijfsbordBlockEntity;

/**
 * Verbindt de [Vormstaf] met het bord: na [begin] worden de aangewezen
 * punten verzameld tot de bouwopdracht kan starten. Time-out na twee
 * minuten.
 */
public final class Aanwijzen {

    private Aanwijzen() {}

    /**
     * tot is an absolute game-time deadline in ticks; punten starts as an empty ArrayList that
     * klik appends to.
     */
    private record Wacht(ResourceKey<Level> dim, net.minecraft.core.BlockPos bord,
                         String taak, int nodig, List<BlockPos> punten, long tot) {}

    /**
     * Keyed by player UUID, so a second begin for the same player replaces the earlier selection
     * and discards its points.
     */
    private static final Map<UUID, Wacht> WACHT = new HashMap<>();
    /**
     * Deadline length in game ticks: 20 ticks per second times 120 seconds gives 2400 ticks.
     */
    private static final int DUUR = 20 * 120;

    static void begin(ServerPlayer p, VerblijfsbordBlockEntity be, String taak) {
        Sjabloon s = Sjablonen.van(taak);
        // An unknown task name starts nothing and leaves any earlier pending entry untouched.
        if (s == null) return;
        WACHT.put(p.getUUID(), new Wacht(p.level().dimension(), be.getBlockPos(),
                taak, s.punten(), new ArrayList<>(), p.level().getGameTime() + DUUR));
        // Only a count of exactly two selects the two-point prompt; any other count gets the
        // single-point prompt.
        p.sendSystemMessage(Component.translatable(s.punten() == 2
                ? "gui.guhs.bouwopdracht.wijs.twee" : "gui.guhs.bouwopdracht.wijs.een")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /** Wacht deze speler op een wijsbeweging? Vraagt NIET naar wat hij vasthoudt. */
    public static boolean wacht(ServerPlayer p) {
        Wacht w = WACHT.get(p.getUUID());
        // Valid while the current game time has not passed tot and the player is still in the
        // dimension where begin was called.
        return w != null && w.tot() >= p.level().getGameTime()
                && w.dim() == p.level().dimension();
    }

    /** Vangt een rechter muisknop met de [Vormstaf] weg. */
    public static void klik(PlayerInteractEvent.RightClickBlock event) {
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getItemStack().getItem() instanceof Vormstaf)) return;
        if (!(event.getEntity() instanceof ServerPlayer p)) return;

        // An expired entry, or one from another dimension, is discarded here, and the click then
        // runs as it normally would.
        if (!wacht(p)) { WACHT.remove(p.getUUID()); return; }

        // De klik is van ons
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        Wacht w = WACHT.get(p.getUUID());
        // immutable() makes sure a mutable position object from the event cannot change after it
        // is stored.
        w.punten().add(event.getPos().immutable());

        ServerLevel level = p.level();
        // Pitch rises with each point: 1.6 after the first point, 1.8 after the second.
        level.playSound(null, event.getPos(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 0.7f, 1.4f + w.punten().size() * 0.2f);

        if (w.punten().size() < w.nodig()) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.bouwopdracht.wijs.nog"));
            return;
        }
        // Removed before starting, so the finished selection takes no more clicks; if the board is
        // no longer there, the points are dropped.
        WACHT.remove(p.getUUID());

        if (level.getBlockEntity(w.bord()) instanceof VerblijfsbordBlockEntity be) {
            Bouwopdracht.start(p, level, be, w.taak(), w.punten());
        }
    }

    /** Vergeet een wachtende speler. */
    public static void weg(UUID speler) {
        WACHT.remove(speler);
    }
}
