/*
 * Fills the model and animation lookup tables of SittingGuhRenderers with one entry per CastTeam
 * row, keyed by that row's kind, so those entries exist only after init has run.
 */
package nl.qualero.guhs.feature.einde2.castteam.client;

import net.neoforged.bus.api.IEventBus;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.SittingGuhRenderers;
import nl.qualero.guhs.feature.einde2.castteam.CastTeam;

/** Registreert per cast-team-character het model en het animatiebestand bij de renderers. */
public final class E2CastTeamClient {

    public static void init(IEventBus modBus) {
        for (CastTeam rij : CastTeam.values()) {
            // The model path is built from the kind's id, while the animation path comes from
            // CastTeam.animatieBestand.
            SittingGuhRenderers.NPC_MODELEN.put(rij.kind, Guhs.id("entity/guh_npc_" + rij.kind.id()));
            SittingGuhRenderers.NPC_ANIMATIES.put(rij.kind, Guhs.id("entity/" + CastTeam.animatieBestand(rij.kind)));
        }
    }

    private E2CastTeamClient() {}
}
