// Stand-in for NeoForge's CalculatePlayerTurnEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

public class CalculatePlayerTurnEvent {
}
