// Stand-in for NeoForge's ModelEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

public class ModelEvent {
}
