// Stand-in for NeoForge's EntityTickEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.tick;

public class EntityTickEvent {
    public static class Post<T, U, V> {
    }
}
