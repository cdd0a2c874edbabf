// Stand-in for NeoForge's RegisterCapabilitiesEvent: only the members that the mod calls.
package net.neoforged.neoforge.capabilities;

public class RegisterCapabilitiesEvent {
}
