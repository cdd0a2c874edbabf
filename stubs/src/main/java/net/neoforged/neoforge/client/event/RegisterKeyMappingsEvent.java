// Stand-in for NeoForge's RegisterKeyMappingsEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

public class RegisterKeyMappingsEvent {
}
