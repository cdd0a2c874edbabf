// Stand-in for NeoForge's RenderHandEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

public class RenderHandEvent {
}
