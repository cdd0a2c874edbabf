// Stand-in for NeoForge's RegisterCustomEnvironmentEffectRendererEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

public class RegisterCustomEnvironmentEffectRendererEvent {
}
