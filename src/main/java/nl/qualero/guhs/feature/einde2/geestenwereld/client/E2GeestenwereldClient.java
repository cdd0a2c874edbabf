package nl.qualero.guhs.feature.einde2.geestenwereld.client;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterCustomEnvironmentEffectRendererEvent;

import nl.qualero.guhs.Guhs;

/**
 * Aan de cliëntkant de lucht van de Geestenwereld.
 */
public final class E2GeestenwereldClient {

  /**
   * Registreert de skybox-renderer voor de Geestenwereld-dimensie.
   */
  public static void init(IEventBus modBus) {
    // The id selects which dimension effects this sky replaces. The single renderer instance is
    // reused for every frame.
    modBus.addListener(
        (RegisterCustomEnvironmentEffectRendererEvent e) ->
            e.registerSkyboxRenderer(
                Guhs.id("geestenwereld"), new E2GeestenwereldSky()));
  }

  private E2GeestenwereldClient() {}
}
