package nl.qualero.guhs.feature.bio.kompas.client;

import net.neoforged.bus.api.IEventBus;

/** Client-side onderdelen van het Kompas. */
public final class KompasClient {

  private KompasClient() {}

  /**
   * Does nothing, but keeps the shared client init call valid.
   */
  public static void init(IEventBus modBus) {
    // Geen eigen client-werk.
  }
}
