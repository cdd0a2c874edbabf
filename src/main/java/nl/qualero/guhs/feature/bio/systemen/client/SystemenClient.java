package nl.qualero.guhs.feature.bio.systemen.client;

import net.neoforged.bus.api.IEventBus;

/** Client-side onderdelen van Systemen. */
public final class SystemenClient {

  private SystemenClient() {}

  /**
   * Does nothing, but keeps the shared client init call valid.
   */
  public static void init(IEventBus modBus) {
    // Geen eigen client-werk.
  }
}
