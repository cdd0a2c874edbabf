// Stand-in for NeoForge's BlockEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.level;

public class BlockEvent {
    public static class EntityMultiPlaceEvent {
    }
}
