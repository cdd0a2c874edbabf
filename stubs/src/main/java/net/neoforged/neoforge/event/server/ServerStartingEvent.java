// Stand-in for NeoForge's ServerStartingEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.server;

public class ServerStartingEvent {
}
