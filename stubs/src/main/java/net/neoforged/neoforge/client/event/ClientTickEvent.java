// Stand-in for NeoForge's ClientTickEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

public class ClientTickEvent {
    public static class Post<T, U, V> {
    }
    public static class Pre<T, U, V> {
    }
}
