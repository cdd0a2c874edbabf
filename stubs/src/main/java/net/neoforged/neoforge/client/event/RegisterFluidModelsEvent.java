// Stand-in for NeoForge's RegisterFluidModelsEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

public class RegisterFluidModelsEvent {
}
