// Stand-in for NeoForge's ServerStoppingEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.server;

public class ServerStoppingEvent {
}
