// Stand-in for NeoForge's RenderPlayerEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

public class RenderPlayerEvent {
}
