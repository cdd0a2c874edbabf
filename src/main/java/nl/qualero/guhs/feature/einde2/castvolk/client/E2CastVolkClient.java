/*
 * Registers a model and an animation resource in the shared renderer maps for every row of the
 * cast enum. Rows whose kind has variant bone sets also get an animator. The animator uses the
 * NPC's block position to choose one set, and it hides the bones of every other set along with
 * their children.
 */
package nl.qualero.guhs.feature.einde2.castvolk.client;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.IEventBus;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.SittingGuhRenderers;
import nl.qualero.guhs.feature.einde2.castvolk.CastVolk;
import nl.qualero.guhs.feature.einde2.castvolk.E2CastVolkFeature;

/** De client-kant van de volks-cast: elke rij krijgt zijn eigen model en animaties. */
public final class E2CastVolkClient {

    private E2CastVolkClient() {
    }

    public static void init(IEventBus modBus) {
        for (CastVolk rij : CastVolk.values()) {
            // The model path is built from the kind's id and the animation path from the bestand
            // field, so a row's model and animation file need not share a name.
            SittingGuhRenderers.NPC_MODELEN.put(rij.kind,
                    Guhs.id("entity/guh_npc_" + rij.kind.id()));
            SittingGuhRenderers.NPC_ANIMATIES.put(rij.kind,
                    Guhs.id("entity/guh_npc_" + rij.bestand.id()));
            // mix gives the number of variant sets for the kind, and zero means this kind gets no
            // animator.
            int n = CastVolk.mix(rij.kind);
            if (n != 0) {
                // een bewoner met varianten: de set volgt zijn plek, de andere sets gaan weg
                List<List<String>> sets = new ArrayList<>();
                // The bone name lists are built once here and captured by the lambda below, so
                // each animator call reuses them rather than asking CastVolk again.
                for (int i = 0; i < n; i++) {
                    sets.add(CastVolk.mixBotten(rij.kind, i));
                }
                SittingGuhRenderers.NPC_ANIMATORS.put(rij.kind, (npc, tick) -> {
                    // keuze is an index from 0 to n - 1 that depends on the NPC's block position
                    // and the set count.
                    int keuze = E2CastVolkFeature.mixSet(npc.blockPosition(), n);
                    return bones -> {
                        for (int i = 0; i < n; i++) {
                            // Example: with n = 3 and keuze 1, every bone of sets 0 and 2 is
                            // skipped together with its children, and set 1 is drawn. ifPresent
                            // ignores names the model does not have.
                            if (i != keuze) {
                                for (String naam : sets.get(i)) {
                                    bones.ifPresent(naam, b -> b.skipRender(true).skipChildrenRender(true));
                                }
                            }
                        }
                    };
                });
            }
        }
    }
}
