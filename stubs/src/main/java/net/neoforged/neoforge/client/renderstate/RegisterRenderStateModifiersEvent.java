// Stand-in for NeoForge's RegisterRenderStateModifiersEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.renderstate;

public class RegisterRenderStateModifiersEvent {
}
