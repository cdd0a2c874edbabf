// Stand-in for NeoForge's ClientPlayerNetworkEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

public class ClientPlayerNetworkEvent {
}
