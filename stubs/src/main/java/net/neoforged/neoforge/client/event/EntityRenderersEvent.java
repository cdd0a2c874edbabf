// Stand-in for NeoForge's EntityRenderersEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

public class EntityRenderersEvent {
    public static class RegisterRenderers {
    }
}
