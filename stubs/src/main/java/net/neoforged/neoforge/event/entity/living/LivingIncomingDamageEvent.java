// Stand-in for NeoForge's LivingIncomingDamageEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingIncomingDamageEvent {
}
