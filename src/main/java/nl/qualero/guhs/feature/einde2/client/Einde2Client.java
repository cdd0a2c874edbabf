/*
 * Wires up the client side of the finale. It adds a listener that gives every placeholder entity
 * type a renderer that draws nothing, then passes the same mod bus to each theme's client init in
 * a fixed order. After all theme inits have run, it walks the kinds from the cast tables and adds
 * each one to the shared see-through set, the glow set, both, or neither, according to the table
 * flags. Everything here goes through static state: the event bus and the shared sets in
 * SittingGuhRenderers.
 */
package nl.qualero.guhs.feature.einde2.client;

import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

import nl.qualero.guhs.client.SittingGuhRenderers;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.einde2.CastTabellen;
import nl.qualero.guhs.feature.einde2.Einde2;
import nl.qualero.guhs.feature.einde2.Einde2Plaatshouder;
import nl.qualero.guhs.feature.einde2.appa.client.E2AppaClient;
import nl.qualero.guhs.feature.einde2.audio.client.E2AudioClient;
import nl.qualero.guhs.feature.einde2.ballon.client.E2BallonClient;
import nl.qualero.guhs.feature.einde2.biomeguhs.client.E2BiomeguhsClient;
import nl.qualero.guhs.feature.einde2.biomes.client.E2BiomesClient;
import nl.qualero.guhs.feature.einde2.bouwaarde.client.E2BouwAardeClient;
import nl.qualero.guhs.feature.einde2.bouwbikinibodem.client.E2BouwBikinibodemClient;
import nl.qualero.guhs.feature.einde2.bouwlucht.client.E2BouwLuchtClient;
import nl.qualero.guhs.feature.einde2.bouwschelpenstad.client.E2BouwSchelpenstadClient;
import nl.qualero.guhs.feature.einde2.bouwvuur.client.E2BouwVuurClient;
import nl.qualero.guhs.feature.einde2.bouwwater.client.E2BouwWaterClient;
import nl.qualero.guhs.feature.einde2.bouwzij1.client.E2BouwZij1Client;
import nl.qualero.guhs.feature.einde2.bouwzij2.client.E2BouwZij2Client;
import nl.qualero.guhs.feature.einde2.castschurk.client.E2CastSchurkClient;
import nl.qualero.guhs.feature.einde2.castteam.client.E2CastTeamClient;
import nl.qualero.guhs.feature.einde2.castvolk.client.E2CastVolkClient;
import nl.qualero.guhs.feature.einde2.deco.client.E2DecoClient;
import nl.qualero.guhs.feature.einde2.geestenwereld.client.E2GeestenwereldClient;
import nl.qualero.guhs.feature.einde2.geestspel.client.E2GeestSpelClient;
import nl.qualero.guhs.feature.einde2.geestwezens.client.E2GeestWezensClient;
import nl.qualero.guhs.feature.einde2.h1lucht.client.E2H1LuchtClient;
import nl.qualero.guhs.feature.einde2.h2water.client.E2H2WaterClient;
import nl.qualero.guhs.feature.einde2.h3aarde.client.E2H3AardeClient;
import nl.qualero.guhs.feature.einde2.h4vuur.client.E2H4VuurClient;
import nl.qualero.guhs.feature.einde2.mikas.client.E2MikasClient;
import nl.qualero.guhs.feature.einde2.reizen.client.E2ReizenClient;
import nl.qualero.guhs.feature.einde2.spaudio.client.E2SpAudioClient;
import nl.qualero.guhs.feature.einde2.spcast.client.E2SpCastClient;
import nl.qualero.guhs.feature.einde2.spd1recept.client.E2SpD1ReceptClient;
import nl.qualero.guhs.feature.einde2.spd1stad.client.E2SpD1StadClient;
import nl.qualero.guhs.feature.einde2.spd1start.client.E2SpD1StartClient;
import nl.qualero.guhs.feature.einde2.spd2finale.client.E2SpD2FinaleClient;
import nl.qualero.guhs.feature.einde2.spd2heen.client.E2SpD2HeenClient;
import nl.qualero.guhs.feature.einde2.spd2weg.client.E2SpD2WegClient;
import nl.qualero.guhs.feature.einde2.sponsguh.client.E2SponsguhClient;
import nl.qualero.guhs.feature.einde2.spzij.client.E2SpZijClient;
import nl.qualero.guhs.feature.einde2.trap5.client.E2Trap5Client;
import nl.qualero.guhs.feature.einde2.vesting.client.E2VestingClient;
import nl.qualero.guhs.feature.einde2.vetbootje.client.E2VetbootjeClient;
import nl.qualero.guhs.feature.einde2.zij.client.E2ZijClient;
import nl.qualero.guhs.feature.einde2.zwevers.client.E2ZweversClient;

/**
 * De client-kant van de finale.
 *
 * <p>Elk thema hangt hier zijn renderers op; plaatshouders krijgen een renderer die niets tekent.</p>
 */
public final class Einde2Client {

    private Einde2Client() {
    }

    /**
     * Must be called on the client while the mod bus is still being set up, because a listener
     * only receives an event that is posted after it was added.
     */
    public static void init(IEventBus modBus) {
        // The placeholder renderers are registered through an event rather than directly, because
        // entity renderers can only be registered while that event is running.
        modBus.addListener(Einde2Client::renderers);
        // There is one call per theme package, each getting the same bus. A theme's client class
        // does nothing unless its init is called from here.
        E2BiomesClient.init(modBus);
        E2BiomeguhsClient.init(modBus);
        E2MikasClient.init(modBus);
        E2ZweversClient.init(modBus);
        E2AppaClient.init(modBus);
        E2VetbootjeClient.init(modBus);
        E2VestingClient.init(modBus);
        E2DecoClient.init(modBus);
        E2BouwLuchtClient.init(modBus);
        E2BouwWaterClient.init(modBus);
        E2BouwAardeClient.init(modBus);
        E2BouwVuurClient.init(modBus);
        E2BouwZij1Client.init(modBus);
        E2BouwZij2Client.init(modBus);
        E2SponsguhClient.init(modBus);
        E2CastSchurkClient.init(modBus);
        E2BouwBikinibodemClient.init(modBus);
        E2CastVolkClient.init(modBus);
        E2BouwSchelpenstadClient.init(modBus);
        E2CastTeamClient.init(modBus);
        E2GeestWezensClient.init(modBus);
        E2GeestenwereldClient.init(modBus);
        E2H1LuchtClient.init(modBus);
        E2H2WaterClient.init(modBus);
        E2H3AardeClient.init(modBus);
        E2H4VuurClient.init(modBus);
        E2ZijClient.init(modBus);
        E2GeestSpelClient.init(modBus);
        E2ReizenClient.init(modBus);
        E2AudioClient.init(modBus);
        E2Trap5Client.init(modBus);
        E2BallonClient.init(modBus);
        E2SpCastClient.init(modBus);
        E2SpD1StartClient.init(modBus);
        E2SpD1StadClient.init(modBus);
        E2SpD1ReceptClient.init(modBus);
        E2SpD2HeenClient.init(modBus);
        E2SpD2WegClient.init(modBus);
        E2SpD2FinaleClient.init(modBus);
        E2SpAudioClient.init(modBus);
        E2SpZijClient.init(modBus);
        // Each kind is checked against both flags independently, so one kind can end up in both
        // NPC_DOORZICHTIG and NPC_GLOED. Kinds with neither flag are added to neither set.
        for (GuhNpcEntity.Kind kind : CastTabellen.kinds()) {
            if (CastTabellen.doorzichtig(kind)) {
                SittingGuhRenderers.NPC_DOORZICHTIG.add(kind);
            }
            if (CastTabellen.gloed(kind)) {
                SittingGuhRenderers.NPC_GLOED.add(kind);
            }
        }
    }

    /**
     * Gives each placeholder type a NoopRenderer, so those entities can exist client-side while
     * drawing nothing. type.get() resolves the deferred entry only while the event runs, after
     * registration has finished.
     */
    private static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        for (DeferredHolder<EntityType<?>, EntityType<Einde2Plaatshouder>> type : Einde2.plaatshouders()) {
            event.registerEntityRenderer(type.get(), NoopRenderer::new);
        }
    }
}
