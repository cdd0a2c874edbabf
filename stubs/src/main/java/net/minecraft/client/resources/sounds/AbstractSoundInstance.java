// Stand-in for Minecraft's AbstractSoundInstance: only the members that the mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** The fields of a sound: subclasses set them. */
public abstract class AbstractSoundInstance implements SoundInstance {
    /**
     * Keeps the event itself, where the game's class keeps only the event's id and resolves the
     * sound later.
     */
    protected final SoundEvent sound;
    protected final SoundSource source;
    protected final RandomSource random;
    protected float volume = 1.0F;
    protected float pitch = 1.0F;
    protected double x;
    protected double y;
    protected double z;
    protected boolean looping;
    protected int delay;
    protected boolean relative;
    protected SoundInstance.Attenuation attenuation = SoundInstance.Attenuation.LINEAR;

    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this.sound = sound;
        this.source = source;
        this.random = random;
    }

    @Override public SoundEvent getSoundEvent() { return sound; }
    @Override public SoundSource getSource() { return source; }
    @Override public float getVolume() { return volume; }
    @Override public float getPitch() { return pitch; }
    @Override public double getX() { return x; }
    @Override public double getY() { return y; }
    @Override public double getZ() { return z; }
    @Override public boolean isLooping() { return looping; }
    @Override public int getDelay() { return delay; }
    @Override public boolean isRelative() { return relative; }
    @Override public SoundInstance.Attenuation getAttenuation() { return attenuation; }
}
