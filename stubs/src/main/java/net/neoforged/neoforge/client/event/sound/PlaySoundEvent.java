// Stand-in for NeoForge's PlaySoundEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event.sound;

public class PlaySoundEvent {
}
