/*
 * Client setup hook for this feature; init leaves the mod bus untouched.
 */
package nl.qualero.guhs.feature.kaasmijn.client;

import net.neoforged.bus.api.IEventBus;

public final class KaasmijnClient {

  private KaasmijnClient() {
  }

  public static void init(IEventBus modBus) {
  }
}
