// Stand-in for NeoForge's AddServerReloadListenersEvent: only the members that the mod calls.
package net.neoforged.neoforge.event;

/** The server gathers its reload listeners (on start and on /reload). */
public class AddServerReloadListenersEvent extends net.neoforged.bus.api.Event {
}
