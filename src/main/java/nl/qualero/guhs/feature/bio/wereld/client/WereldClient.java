package nl.qualero.guhs.feature.bio.wereld.client;

import net.neoforged.bus.api.IEventBus;

/** Client-side: meer, dalsfeer en wolken van de wereld. */
public final class WereldClient {

  private WereldClient() {}

  /**
   * Hooks the lake, valley atmosphere and cloud client parts onto the mod bus.
   */
  public static void init(IEventBus modBus) {
    MeerClient.init(modBus);
    DalSfeer.init(modBus);
    WolkClient.init(modBus);
  }
}
