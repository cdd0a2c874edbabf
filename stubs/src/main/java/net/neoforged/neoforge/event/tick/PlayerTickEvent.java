// Stand-in for NeoForge's PlayerTickEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.tick;

public class PlayerTickEvent {
    public static class Post<T, U, V> {
    }
}
