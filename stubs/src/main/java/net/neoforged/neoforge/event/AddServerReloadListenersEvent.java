// Stand-in for NeoForge's AddServerReloadListenersEvent: only the members that the mod calls.
package net.neoforged.neoforge.event;

public class AddServerReloadListenersEvent {
}
