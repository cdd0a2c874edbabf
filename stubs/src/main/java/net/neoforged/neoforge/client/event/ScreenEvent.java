// Stand-in for NeoForge's ScreenEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

public class ScreenEvent {
}
