package nl.qualero.guhs.feature.verhaal.client;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.verhaal.VerhaalPayloads;

/**
 * Clientkant van Verhaal: speelt de scènes die de server stuurt af in de {@link CutsceneSpeler}.
 * {@link nl.qualero.guhs.feature.FeaturesClient} roept dit aan zoals elke module.
 */
public final class VerhaalClient {

    private VerhaalClient() {}

    /**
     * Sends the data of each play payload from the server to CutsceneSpeler.speel. It also puts
     * the tick and interaction listeners on the game event bus, where client tick and input events
     * arrive.
     */
    public static void init(IEventBus modBus) {
        VerhaalPayloads.speler = s -> CutsceneSpeler.speel(s.data());
        NeoForge.EVENT_BUS.addListener(CutsceneSpeler::tik);
        NeoForge.EVENT_BUS.addListener(CutsceneSpeler::klik);
    }
}
