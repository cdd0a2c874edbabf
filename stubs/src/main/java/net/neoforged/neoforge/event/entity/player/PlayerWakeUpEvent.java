// Stand-in for NeoForge's PlayerWakeUpEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.entity.player;

public class PlayerWakeUpEvent {
}
