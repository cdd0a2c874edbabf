// Stand-in for NeoForge's RenderLivingEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

public class RenderLivingEvent {
}
