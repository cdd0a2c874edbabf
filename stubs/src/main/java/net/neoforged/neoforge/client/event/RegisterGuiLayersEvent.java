// Stand-in for NeoForge's RegisterGuiLayersEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

public class RegisterGuiLayersEvent {
}
