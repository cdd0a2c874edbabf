// Stand-in for NeoForge's RegisterSpawnPlacementsEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.entity;

public class RegisterSpawnPlacementsEvent {
    public static class Operation {
    }
}
