// Stand-in for NeoForge's EntityMountEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.entity;

public class EntityMountEvent {
}
