// Stand-in for NeoForge's RenderGuiEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

public class RenderGuiEvent {
}
