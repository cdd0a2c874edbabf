// Stand-in for NeoForge's BlockDropsEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.level;

public class BlockDropsEvent {
}
