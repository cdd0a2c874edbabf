/*
 * Hooks the guh villager client side into the mod event bus: it supplies the model layers and the
 * renderers that bake them. The layer definitions must be registered, because
 * `GuhVillagerRenderer` bakes `VOLWASSEN`, `KIND` and `HOEDJES` in its constructor. `init` has to
 * run before these events fire.
 */
package nl.qualero.guhs.feature.guhvillagers.client;

import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.feature.guhvillagers.GuhVillagersFeature;

/**
 * Client-kant voor de guh-villagers: modellagen en renderers registreren.
 */
public final class GuhVillagersClient {

    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterLayerDefinitions e) -> {
            e.registerLayerDefinition(GuhVillagerModellen.VOLWASSEN, GuhVillagerModellen::volwassen);
            e.registerLayerDefinition(GuhVillagerModellen.KIND, GuhVillagerModellen::kind);
            e.registerLayerDefinition(GuhVillagerModellen.HOEDJES, GuhVillagerModellen::hoedjes);
            e.registerLayerDefinition(GuhVillagerModellen.IJZERGUHLEM, GuhVillagerModellen::ijzerguhlem);
        });
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            // The renderer is bound to the vanilla villager type, so it handles every villager.
            // `GuhsVillagerRenderer` hands guh-type villagers to `GuhVillagerRenderer` and draws
            // the rest the vanilla way.
            e.registerEntityRenderer(EntityType.VILLAGER, GuhsVillagerRenderer::new);
            e.registerEntityRenderer(GuhVillagersFeature.IJZERGUHLEM.get(), IJzerguhlemRenderer::new);
        });
    }

    private GuhVillagersClient() {}
}
