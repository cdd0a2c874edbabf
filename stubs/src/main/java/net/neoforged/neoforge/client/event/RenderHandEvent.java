// Stand-in for NeoForge's RenderHandEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

/** The first-person hand is about to be drawn; cancelling hides it. */
public class RenderHandEvent extends net.neoforged.bus.api.Event implements net.neoforged.bus.api.ICancellableEvent {
}
