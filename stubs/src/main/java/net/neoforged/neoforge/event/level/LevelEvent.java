// Stand-in for NeoForge's LevelEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.level;

public class LevelEvent {
    public static class Unload {
    }
}
