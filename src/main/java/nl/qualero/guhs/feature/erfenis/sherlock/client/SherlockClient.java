/*
 * Installs the client-side receiver for Sherlock board payloads and registers the model and
 * animation identifiers for the NPC kinds. The receiver either pushes the received state into an
 * already open BureauScherm or opens a new one. The model and animation identifiers go into the
 * shared maps of SittingGuhRenderers. Nothing here takes effect until init is called.
 */
package nl.qualero.guhs.feature.erfenis.sherlock.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.IEventBus;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.SittingGuhRenderers;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.erfenis.sherlock.SherlockPayloads;

/** Client-koppeling Sherlock: scherm-ontvanger en NPC-model/animatie-registraties. */
public final class SherlockClient {

    private SherlockClient() {
    }

    public static void init(IEventBus modBus) {
        // An open BureauScherm gets only the new state, so repeated payloads refresh the same
        // screen instead of reopening it. Any other screen, or no screen, is replaced by a fresh
        // BureauScherm built from the state.
        SherlockPayloads.bordOntvanger = b -> {
            Minecraft mc = Minecraft.getInstance();
            Screen scherm = mc.screen;
            if (scherm instanceof BureauScherm bureau) {
                bureau.update(b.staat());
            } else {
                mc.setScreen(new BureauScherm(b.staat()));
            }
        };
        // Eigen model per NPC-soort.
        for (GuhNpcEntity.Kind k : new GuhNpcEntity.Kind[]{
                GuhNpcEntity.Kind.SHERLOCK_GUH, GuhNpcEntity.Kind.DOKTER_VADSON,
                GuhNpcEntity.Kind.MAKELAAR_GUHRRIT, GuhNpcEntity.Kind.GUHRRIT_VAKANTIE,
                GuhNpcEntity.Kind.MORRIS_MIKA, GuhNpcEntity.Kind.PIM_MIKA, GuhNpcEntity.Kind.OEHOE,
                GuhNpcEntity.Kind.KNABBELHAMER}) {
            // The model id comes from the kind's id. A kind whose id() returns "x" gets
            // entity/guh_npc_x.
            SittingGuhRenderers.NPC_MODELEN.put(k, Guhs.id("entity/guh_npc_" + k.id()));
        }
        // Eigen animaties voor Sherlock, Morris en Pim.
        SittingGuhRenderers.NPC_ANIMATIES.put(GuhNpcEntity.Kind.SHERLOCK_GUH,
                Guhs.id("entity/guh_npc_sherlock_guh"));
        // Only these three kinds get an animation entry. The other kinds listed above get a model
        // entry only.
        SittingGuhRenderers.NPC_ANIMATIES.put(GuhNpcEntity.Kind.MORRIS_MIKA,
                Guhs.id("entity/guh_npc_morris_mika"));
        SittingGuhRenderers.NPC_ANIMATIES.put(GuhNpcEntity.Kind.PIM_MIKA,
                Guhs.id("entity/guh_npc_pim_mika"));
    }
}
