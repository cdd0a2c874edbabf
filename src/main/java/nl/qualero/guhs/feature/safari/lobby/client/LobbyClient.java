package nl.qualero.guhs.feature.safari.lobby.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.IEventBus;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.SittingGuhRenderers;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.safari.lobby.LobbyPayloads;

/** Client-faciliteiten voor de safari-lobby: de safari-NPC-modellen bekend maken aan de
 * bestaande zit-renderer, en het winkelscherm openen of verversen als een snapshot
 * binnenkomt. */
public final class LobbyClient {

    /**
     * Each safari NPC kind needs an entry in the shared model map, or the sitting renderer has no
     * model for it.
     */
    public static void init(IEventBus modBus) {
        SittingGuhRenderers.NPC_MODELEN.put(GuhNpcEntity.Kind.SAFARI_EXPERT_KRIEBELHUIS,
                Guhs.id("entity/guh_npc_safari_expert_kriebelhuis"));
        // De aussie-NPC's krijgen elk het model dat bij hun eigen id hoort.
        for (GuhNpcEntity.Kind kind : List.of(GuhNpcEntity.Kind.SAFARI_AUSSIE_HANGMAT,
                GuhNpcEntity.Kind.SAFARI_AUSSIE_POST,
                GuhNpcEntity.Kind.SAFARI_AUSSIE_KAMP)) {
            // The model path is built from the kind's id, so each id must have a matching
            // "entity/guh_npc_<id>" model.
            SittingGuhRenderers.NPC_MODELEN.put(kind, Guhs.id("entity/guh_npc_" + kind.id()));
        }

        // Een winkel-snapshot opent het scherm als het nog niet open is,
        // of ververst het mee als het al open staat.
        LobbyPayloads.winkelOpener = payload -> {
            Minecraft mc = Minecraft.getInstance();
            Runnable r = () -> {
                Screen current = mc.screen;
                // If the shop screen is already open, it is updated in place rather than replaced
                // by a new screen.
                if (current instanceof SafariWinkelScherm s) {
                    s.update(payload.data());
                } else {
                    mc.setScreen(new SafariWinkelScherm(payload.data()));
                }
            };
            // The snapshot can arrive off the client thread, and screen changes must run on it.
            // The code runs directly when already there and queues the change otherwise.
            if (Minecraft.getInstance().isSameThread()) {
                r.run();
            } else {
                Minecraft.getInstance().execute(r);
            }
        };
    }

    private LobbyClient() {
    }
}
