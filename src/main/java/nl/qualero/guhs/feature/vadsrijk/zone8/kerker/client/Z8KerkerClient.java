/*
 * Registers client renderers for the dungeon's bosses and targets by adding one listener to the
 * mod event bus. Bosses get a Z8BazenClient.Baas with a scale, a lambda and one or two names, and
 * targets get a Z8BazenClient.Doel with a name and a scale.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.kerker.client;

import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.feature.vadsrijk.zone8.bazen.client.Z8BazenClient;
import nl.qualero.guhs.feature.vadsrijk.zone8.kerker.Z8KerkerRegistry;

/** Renderers voor de bazen en doelen van de kerker. */
public final class Z8KerkerClient {

    private Z8KerkerClient() {}

    /**
     * Call this with the mod bus before renderer registration fires, or these entities get no
     * renderer.
     */
    public static void init(IEventBus modBus) {
        // The registry suppliers are read only inside the event.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            // The lambda yields 1 once geplofd() is true and 0 otherwise, paired with a second
            // "_blij" name.
            e.registerEntityRenderer(Z8KerkerRegistry.DEURWACHTERS.get(), ctx ->
                    new Z8BazenClient.Baas<>(ctx, 1.35f,
                            b -> b.geplofd() ? 1 : 0, "vr_z8kerker_baas_deurwachters",
                            "vr_z8kerker_baas_deurwachters_blij"));
            e.registerEntityRenderer(Z8KerkerRegistry.KRUIMELS.get(), ctx ->
                    new Z8BazenClient.Baas<>(ctx, 1.6f,
                            b -> b.geplofd() ? 1 : 0, "vr_z8kerker_baas_kruimels",
                            "vr_z8kerker_baas_kruimels_blij"));
            // Harnas always yields 0 and passes a single name.
            e.registerEntityRenderer(Z8KerkerRegistry.HARNAS.get(), ctx ->
                    new Z8BazenClient.Baas<>(ctx, 1.4f, b -> 0, "vr_z8kerker_baas_harnas"));
            e.registerEntityRenderer(Z8KerkerRegistry.DUWPLEK.get(), ctx ->
                    new Z8BazenClient.Doel(ctx, "vr_z8kerker_duwplek", 1.2f));
            e.registerEntityRenderer(Z8KerkerRegistry.KRUIMELHOOP.get(), ctx ->
                    new Z8BazenClient.Doel(ctx, "vr_z8kerker_kruimelhoop", 1.1f));
            e.registerEntityRenderer(Z8KerkerRegistry.KUSSEN.get(), ctx ->
                    new Z8BazenClient.Doel(ctx, "vr_z8kerker_zitkussen", 0.9f));
        });
    }
}
