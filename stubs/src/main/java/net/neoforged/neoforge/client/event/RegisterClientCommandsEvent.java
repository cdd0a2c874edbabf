// Stand-in for NeoForge's RegisterClientCommandsEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

public class RegisterClientCommandsEvent {
}
