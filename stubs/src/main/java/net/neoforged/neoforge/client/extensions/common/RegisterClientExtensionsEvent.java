// Stand-in for NeoForge's RegisterClientExtensionsEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.extensions.common;

public class RegisterClientExtensionsEvent {
}
