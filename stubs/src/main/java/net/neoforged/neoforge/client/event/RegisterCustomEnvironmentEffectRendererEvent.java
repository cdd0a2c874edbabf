// Stand-in for NeoForge's RegisterCustomEnvironmentEffectRendererEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.CustomSkyboxRenderer;

/** Fired on the mod bus: mods give the sky (and other environment) renderers of their dimensions, by id. */
public class RegisterCustomEnvironmentEffectRendererEvent extends Event implements IModBusEvent {
    private final Map<Identifier, CustomSkyboxRenderer> skyboxRenderers = new LinkedHashMap<>();

    public void registerSkyboxRenderer(Identifier id, CustomSkyboxRenderer renderer) {
        if (skyboxRenderers.putIfAbsent(id, renderer) != null) {
            throw new IllegalStateException("Duplicate skybox renderer " + id);
        }
    }

    public Map<Identifier, CustomSkyboxRenderer> getSkyboxRenderers() {
        return skyboxRenderers;
    }
}
