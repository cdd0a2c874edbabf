// Stand-in for NeoForge's RenderNameTagEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

public class RenderNameTagEvent {
}
