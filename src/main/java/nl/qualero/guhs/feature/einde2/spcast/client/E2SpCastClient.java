/*
 * For every KroegMikas value, binds its kind to one resource id, entity/guh_npc_ plus the kind's
 * id, in both the model map and the animation map of SittingGuhRenderers.
 */
package nl.qualero.guhs.feature.einde2.spcast.client;

import net.neoforged.bus.api.IEventBus;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.SittingGuhRenderers;
import nl.qualero.guhs.feature.einde2.spcast.KroegMikas;

/**
 * Kijker-kant van de kroeg-cast: elk soort krijgt zijn eigen model en animaties.
 */
public final class E2SpCastClient {

    private E2SpCastClient() {
    }

    public static void init(IEventBus modBus) {
        for (KroegMikas r : KroegMikas.values()) {
            SittingGuhRenderers.NPC_MODELEN.put(r.kind,
                    Guhs.id("entity/guh_npc_" + r.kind.id()));
            // Same id as the model line, so a kind's model and its animations are looked up under
            // one shared name.
            SittingGuhRenderers.NPC_ANIMATIES.put(r.kind,
                    Guhs.id("entity/guh_npc_" + r.kind.id()));
        }
    }
}
