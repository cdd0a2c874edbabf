// Stand-in for NeoForge's BlockEntityTypeAddBlocksEvent: only the members that the mod calls.
package net.neoforged.neoforge.event;

public class BlockEntityTypeAddBlocksEvent {
}
