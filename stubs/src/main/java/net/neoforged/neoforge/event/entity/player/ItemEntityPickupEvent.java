// Stand-in for NeoForge's ItemEntityPickupEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.entity.player;

public class ItemEntityPickupEvent {
}
