// Stand-in for NeoForge's PlayerEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.entity.player;

public class PlayerEvent {
    public static class NameFormat {
    }
    public static class PlayerChangedDimensionEvent {
    }
    public static class PlayerLoggedInEvent {
    }
    public static class PlayerLoggedOutEvent {
    }
    public static class PlayerRespawnEvent {
    }
    public static class TabListNameFormat {
    }
}
