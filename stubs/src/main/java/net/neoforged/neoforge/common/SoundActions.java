// Stand-in for NeoForge's SoundActions: only the members that the mod calls.
package net.neoforged.neoforge.common;

public class SoundActions {
}
