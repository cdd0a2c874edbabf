// Stand-in for NeoForge's RenderFrameEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

public class RenderFrameEvent {
}
