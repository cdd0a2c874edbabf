// Stand-in for NeoForge's RegisterCommandsEvent: only the members that the mod calls.
package net.neoforged.neoforge.event;

public class RegisterCommandsEvent {
}
