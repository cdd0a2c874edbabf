// Stand-in for NeoForge's EntityLeaveLevelEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.entity;

public class EntityLeaveLevelEvent {
}
