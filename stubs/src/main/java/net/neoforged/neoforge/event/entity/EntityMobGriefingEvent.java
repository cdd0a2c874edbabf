// Stand-in for NeoForge's EntityMobGriefingEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.entity;

public class EntityMobGriefingEvent {
}
