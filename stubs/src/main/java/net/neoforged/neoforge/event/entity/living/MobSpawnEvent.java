// Stand-in for NeoForge's MobSpawnEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.entity.living;

public class MobSpawnEvent {
    public static class PositionCheck {
    }
}
