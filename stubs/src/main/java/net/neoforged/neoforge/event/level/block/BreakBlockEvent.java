// Stand-in for NeoForge's BreakBlockEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.level.block;

public class BreakBlockEvent {
}
