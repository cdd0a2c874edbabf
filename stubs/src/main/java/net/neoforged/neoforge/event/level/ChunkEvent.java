// Stand-in for NeoForge's ChunkEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.level;

public class ChunkEvent {
}
