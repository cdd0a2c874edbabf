// Stand-in for NeoForge's ItemTossEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.entity.item;

public class ItemTossEvent {
}
