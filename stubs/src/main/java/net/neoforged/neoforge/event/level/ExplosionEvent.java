// Stand-in for NeoForge's ExplosionEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.level;

public class ExplosionEvent {
}
