// Stand-in for NeoForge's AnvilUpdateEvent: only the members that the mod calls.
package net.neoforged.neoforge.event;

public class AnvilUpdateEvent {
}
