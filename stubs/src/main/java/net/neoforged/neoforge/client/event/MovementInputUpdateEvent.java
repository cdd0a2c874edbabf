// Stand-in for NeoForge's MovementInputUpdateEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

public class MovementInputUpdateEvent {
}
