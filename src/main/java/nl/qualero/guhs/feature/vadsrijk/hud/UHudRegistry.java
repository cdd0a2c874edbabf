package nl.qualero.guhs.feature.vadsrijk.hud;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.world.TikWacht;

/** Registratie van de hud: party-frames, emotes en commando's. */
public final class UHudRegistry {
    private UHudRegistry() {}

    /**
     * `init` runs before the tick handler is posted, so the first tick finds party frames ready.
     */
    public static void register(IEventBus modBus) {
        PartyFrames.init();
        // Elke servertik: party-frames en emotes bijwerken.
        TikWacht.post("UHudRegistry:22", e -> {
            // Party frames are updated before emotes on each tick.
            PartyFrames.tick(e.getServer());
            Emotes.tick(e.getServer());
        });

        // Wie een speler in beeld krijgt, hoort van diens emote.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.StartTracking e) -> {
            // Only a player who starts tracking another player counts. Other entities are ignored.
            if (e.getEntity() instanceof ServerPlayer kijker
                    && e.getTarget() instanceof Player doel) {
                Emotes.inBeeld(kijker, doel);
            }
        });
        // Bij uitloggen wordt de speler vergeten.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            // Both features are keyed by UUID and cleared together, so no state is kept for a
            // player who has logged out.
            PartyFrames.vergeet(e.getEntity().getUUID());
            Emotes.vergeet(e.getEntity().getUUID());
        });

        // Commands are registered on the NeoForge game bus, not on `modBus`.
        NeoForge.EVENT_BUS.addListener(UHudCommando::register);
    }

    public static void payloads(PayloadRegistrar registrar) {
        UHudPayloads.register(registrar);
    }
}
