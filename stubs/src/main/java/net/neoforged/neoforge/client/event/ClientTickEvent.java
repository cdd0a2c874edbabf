// Stand-in for NeoForge's ClientTickEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** The client's tick, before and after; the stand-in client (StandInClient) fires both once per game tick. */
public abstract class ClientTickEvent extends Event {
    public static class Pre extends ClientTickEvent {
    }

    public static class Post extends ClientTickEvent {
    }
}
