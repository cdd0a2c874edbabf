// Stand-in for NeoForge's InputEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

public class InputEvent {
    public static class InteractionKeyMappingTriggered {
    }
}
