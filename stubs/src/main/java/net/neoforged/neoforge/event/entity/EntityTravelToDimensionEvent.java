// Stand-in for NeoForge's EntityTravelToDimensionEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.entity;

public class EntityTravelToDimensionEvent {
}
