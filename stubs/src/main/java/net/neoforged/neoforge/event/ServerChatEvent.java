// Stand-in for NeoForge's ServerChatEvent: only the members that the mod calls.
package net.neoforged.neoforge.event;

public class ServerChatEvent {
}
