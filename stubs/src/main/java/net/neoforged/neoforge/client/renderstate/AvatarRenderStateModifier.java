// Stand-in for NeoForge's AvatarRenderStateModifier: only the members that the mod calls.
package net.neoforged.neoforge.client.renderstate;

public interface AvatarRenderStateModifier {
}
