// Stand-in for NeoForge's CommandEvent: only the members that the mod calls.
package net.neoforged.neoforge.event;

public class CommandEvent {
}
