// Stand-in for NeoForge's LevelTickEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.tick;

public class LevelTickEvent {
}
