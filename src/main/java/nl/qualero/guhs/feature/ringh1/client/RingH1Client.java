/*
 * Client-side holder whose init takes the mod event bus but currently registers nothing.
 */
package nl.qualero.guhs.feature.ringh1.client;

import net.neoforged.bus.api.IEventBus;

public final class RingH1Client {

  public static void init(final IEventBus modBus) {}

  private RingH1Client() {}
}
