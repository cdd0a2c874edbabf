package nl.qualero.guhs.feature.fabriek;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import nl.qualero.guhs.feature.vadskracht.Kisten;
import nl.qualero.guhs.feature.vadskracht.MachineBlockEntity;

/**
 * Koppelt een bouwblokkenfabriek aan een invoerkist:
 *
 * <ul>
 *   <li>klik op de fabriek, daarna op een kist (geen machine) → de invoerkist;</li>
 *   <li>nog een klik op de fabriek → kist en bank weer los koppelen.</li>
 * </ul>
 *
 * Tussen klik-en-vervolg zitten maximaal 600 ticks; daarna begint het opnieuw.
 */
public final class Koppelen {
    /**
     * A pending link: the factory with its dimension, and the game time up to which the follow-up
     * click still counts.
     */
    private record Wacht(GlobalPos fabriek, long tot) {
    }

    /**
     * At most one pending link per player, keyed by player UUID.
     */
    private static final Map<UUID, Wacht> WACHT = new ConcurrentHashMap<>();

    private Koppelen() {
    }

    /** Klik op de fabriek: begint het wachten op een kist, of koppelt los als er al voor deze fabriek gewacht werd. */
    public static void begin(ServerPlayer speler, BouwblokkenFabriekBlockEntity fabriek) {
        ServerLevel level = speler.level();
        GlobalPos hier = GlobalPos.of(level.dimension(), fabriek.getBlockPos());
        // Removed first, so every click on a factory ends the previous wait. The same factory
        // before the deadline unlinks; anything else starts a new wait.
        Wacht w = WACHT.remove(speler.getUUID());
        if (w != null && w.fabriek().equals(hier) && w.tot() >= level.getGameTime()) {
            fabriek.koppelBank(null);
            fabriek.koppelKist(null);
            speler.sendOverlayMessage(Component.translatable("gui.guhs.fabriek.koppel.los"));
            level.playSound(null, fabriek.getBlockPos(), SoundEvents.CHAIN_BREAK, SoundSource.BLOCKS,
                    0.6F, 1.4F);
            return;
        }
        WACHT.put(speler.getUUID(), new Wacht(hier, level.getGameTime() + 600L));
        // 16 is the same maximum distance that klik checks.
        speler.sendOverlayMessage(Component.translatable("gui.guhs.fabriek.koppel.klik_kist", 16));
        level.playSound(null, fabriek.getBlockPos(), SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS,
                0.6F, 1.4F);
    }

    /** Het vervolg: de kist waar haar grondstoffen vandaan komen. */
    static void klik(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer speler)
                || !(speler.level() instanceof ServerLevel level)) return;
        Wacht w = WACHT.get(speler.getUUID());
        if (w == null) return;
        BlockPos pos = event.getPos();
        // An expired wait, or a click in another dimension, ends the wait and leaves the click to
        // normal handling.
        if (w.tot() < level.getGameTime() || !w.fabriek().dimension().equals(level.dimension())) {
            WACHT.remove(speler.getUUID());
            return;
        }
        // Left to begin, which decides between unlinking and restarting.
        if (pos.equals(w.fabriek().pos())) return; // opnieuw op de fabriek klikken = nog niet kiezen
        // Any other click uses up the wait, even when the target turns out to be invalid.
        WACHT.remove(speler.getUUID());
        if (!(level.getBlockEntity(w.fabriek().pos()) instanceof BouwblokkenFabriekBlockEntity fabriek)) return;
        // Machines are refused even when Kisten finds storage in them.
        if (Kisten.van(level, pos, null) == null
                || level.getBlockEntity(pos) instanceof MachineBlockEntity) {
            speler.sendOverlayMessage(Component.translatable("gui.guhs.fabriek.koppel.geen_kist"));
        } else if (!pos.closerThan(fabriek.getBlockPos(), 16.0)) {
            speler.sendOverlayMessage(Component.translatable("gui.guhs.fabriek.koppel.te_ver", 16));
        } else {
            fabriek.koppelKist(pos);
            speler.sendOverlayMessage(Component.translatable("gui.guhs.fabriek.koppel.kist", pos.getX(), pos.getY(), pos.getZ()));
            level.playSound(null, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.6F, 1.6F);
        }
        // Cancelled so the clicked block is not also used normally.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }
}
