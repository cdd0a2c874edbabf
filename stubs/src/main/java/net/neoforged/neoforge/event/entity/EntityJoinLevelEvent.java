// Stand-in for NeoForge's EntityJoinLevelEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.entity;

public class EntityJoinLevelEvent {
}
