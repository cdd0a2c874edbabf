// Stand-in for NeoForge's AddClientReloadListenersEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

public class AddClientReloadListenersEvent {
}
