// Stand-in for NeoForge's LivingDeathEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingDeathEvent {
}
