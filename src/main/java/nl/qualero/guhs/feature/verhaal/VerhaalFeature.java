/*
 * Hooks the story systems into the game event bus. Each server tick drives cutscenes and the
 * narrator, each server player's tick runs the veils and that player's cutscene, login sends the
 * player's story state to the client, and logout clears that player's conversation, scene,
 * narration and push state. payloads registers the network messages of VerhaalPayloads and
 * VerhaalSync on one registrar.
 */
package nl.qualero.guhs.feature.verhaal;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Het verhaal: gesprekken ({@link Praat}), scènes ({@link Cutscenes}), de verteller ({@link Verteller})
 * en de sluiers ({@link Sluiers}), met hun berichten.
 */
public final class VerhaalFeature {
    private VerhaalFeature() {
    }

    public static void register(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> Cutscenes.tik(e.getServer()));
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> Verteller.tik(e.getServer()));
        // Player ticks fire on both logical sides; the ServerPlayer check keeps veil and cutscene
        // work on the server.
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                Sluiers.tik(p);
                Cutscenes.tik(p);
            }
        });
        // Wie inlogt, krijgt de stand van zijn verhaal.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) VerhaalSync.sync(p);
        });
        // Wie uitlogt, laat zijn gesprek en scène achter.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                // The four clear calls each take only this player, so other players' conversations
                // and scenes are untouched.
                Praat.vergeet(p);
                Cutscenes.stop(p);
                Verteller.stop(p);
                Duwtje.vergeet(p);
            }
        });
    }

    public static void payloads(PayloadRegistrar registrar) {
        // Both register methods are package-private, so outside code reaches them only through
        // this method.
        VerhaalPayloads.register(registrar);
        VerhaalSync.register(registrar);
    }

    /** Het verhaal heeft geen eigen items. */
    public static void creative(Consumer<ItemStack> output) {
    }
}
