// Stand-in for Minecraft's ClientboundSoundPacket: only the members that the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/** Plays a sound for one client at a spot. */
public class ClientboundSoundPacket extends net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final Holder<SoundEvent> sound;
    private final SoundSource source;
    /**
     * Coordinates are kept exactly as given here. Minecraft's packet stores them in eighths of a
     * block, so its getters return values rounded to steps of 0.125.
     */
    private final double x, y, z;
    private final float volume, pitch;
    private final long seed;

    public ClientboundSoundPacket(Holder<SoundEvent> sound, SoundSource source, double x, double y, double z,
            float volume, float pitch, long seed) {
        this.sound = sound;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.volume = volume;
        this.pitch = pitch;
        this.seed = seed;
    }

    public Holder<SoundEvent> getSound() { return sound; }
    public SoundSource getSource() { return source; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
    public long getSeed() { return seed; }
}
