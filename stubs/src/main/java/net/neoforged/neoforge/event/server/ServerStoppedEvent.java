// Stand-in for NeoForge's ServerStoppedEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.server;

public class ServerStoppedEvent {
}
