// Stand-in for NeoForge's SelectMusicEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

public class SelectMusicEvent {
}
