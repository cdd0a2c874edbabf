// Stand-in for Minecraft's TickableSoundInstance: only the members that the mod calls.
package net.minecraft.client.resources.sounds;

/** A sound that changes every tick until it stops. */
public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
