// Stand-in for NeoForge's RenderGuiLayerEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

public class RenderGuiLayerEvent {
}
