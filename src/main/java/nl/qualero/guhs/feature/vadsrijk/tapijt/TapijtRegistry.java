package nl.qualero.guhs.feature.vadsrijk.tapijt;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.feature.vadsrijk.npc.NpcRollen;

/**
 * Entry-punt van de Vliegend-Tapijt-feature.
 */
public final class TapijtRegistry {

    private TapijtRegistry() {}

    /** Registreer het uiterlijk, de NPC-actie, het commando en de speler-events. */
    public static void register(IEventBus modBus) {
        Tapijt.registreerUiterlijk();
        // The key must match the action name used by the NPC roles.
        NpcRollen.koppel("z6_tapijt_geef", Tapijt::geef);
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> TapijtCommando.register(e));
        // Eens per seconde per serverspeler de tapijt-tik.
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            // This runs once every 20 ticks per server player, at tick offset 7. Client-side
            // players are skipped.
            if (e.getEntity() instanceof ServerPlayer p && p.tickCount % 20 == 7) {
                Tapijt.spelerTik(p);
            }
        });
        // Opruimen bij uitloggen.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> Tapijt.weg(e.getEntity().getUUID()));
    }

    /** Payloads van de feature: het tapijt-balans. */
    public static void payloads(PayloadRegistrar r) {
        TapijtPayloads.register(r);
    }

}
