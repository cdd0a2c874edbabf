// Stand-in for NeoForge's ViewportEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

public class ViewportEvent {
    public static class ComputeFogColor {
    }
    public static class RenderFog {
    }
}
