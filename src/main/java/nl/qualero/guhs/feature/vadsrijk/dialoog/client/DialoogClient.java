package nl.qualero.guhs.feature.vadsrijk.dialoog.client;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;

import nl.qualero.guhs.feature.knuffeldal.client.PraatScherm;

/** De client-kant van de Rijk-dialoog: de config en het Rijk-tekstscherm. */
public final class DialoogClient {

    private DialoogClient() {}

    /**
     * Registers the client config under the "guhs" container when it is present. It also installs
     * the Rijk screen as the PraatScherm style; returning null keeps the default look.
     */
    public static void init(IEventBus modBus) {
        // De instellingen van het Rijk-tekstscherm zijn client-kant.
        ModList.get().getModContainerById("guhs").ifPresent(c -> c.registerConfig(
                ModConfig.Type.CLIENT, DialoogConfig.SPEC, "guhs-vadsrijk-dialoog.toml"));
        // NPC's met het vlaggetje "Rijk" krijgen het Rijk-tekstscherm, anders blijft het
        // bij PraatScherm's gewone look.
        PraatScherm.stijl = (npcId, data) -> data.getBooleanOr("Rijk", false)
                ? new RijkPraatScherm(npcId, data) : null;
    }
}
