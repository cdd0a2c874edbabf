// Stand-in for NeoForge's RegisterRenderPipelinesEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

public class RegisterRenderPipelinesEvent {
}
