// Stand-in for NeoForge's ServerStartedEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.server;

public class ServerStartedEvent {
}
