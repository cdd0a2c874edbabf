// Stand-in for NeoForge's PistonEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.level;

public class PistonEvent {
}
