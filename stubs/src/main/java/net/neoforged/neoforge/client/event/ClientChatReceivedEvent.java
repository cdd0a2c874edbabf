// Stand-in for NeoForge's ClientChatReceivedEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

public class ClientChatReceivedEvent {
}
