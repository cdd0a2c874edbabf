// Stand-in for NeoForge's ServerAboutToStartEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.server;

public class ServerAboutToStartEvent {
}
