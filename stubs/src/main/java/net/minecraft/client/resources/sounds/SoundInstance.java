// Stand-in for Minecraft's SoundInstance: only the members that the mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A sound the client plays: what, how loud and where. */
public interface SoundInstance {
    net.minecraft.sounds.SoundEvent getSoundEvent();

    /** The id of the sound event played. */
    default net.minecraft.resources.Identifier getIdentifier() { return getSoundEvent().location(); }

    SoundSource getSource();

    float getVolume();

    float getPitch();

    double getX();

    double getY();

    double getZ();

    boolean isLooping();

    int getDelay();

    boolean isRelative();

    Attenuation getAttenuation();

    default boolean canStartSilent() { return false; }

    default boolean canPlaySound() { return true; }

    static RandomSource createUnseededRandom() { return RandomSource.create(); }

    /** Whether the sound fades with distance. */
    enum Attenuation {
        NONE, LINEAR
    }
}
