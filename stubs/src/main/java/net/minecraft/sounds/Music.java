// Stand-in for Minecraft's Music: only the members that the mod calls.
package net.minecraft.sounds;

/** A piece of background music: the sound, the pause before the next piece, and whether it stops what plays. */
public record Music(net.minecraft.core.Holder<SoundEvent> sound, int minDelay, int maxDelay, boolean replaceCurrentMusic) {
}
