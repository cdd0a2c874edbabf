// Stand-in for Minecraft's MusicManager: only the members that the mod calls.
package net.minecraft.client.sounds;

/** Plays the background music; none here. */
public class MusicManager {
    /**
     * Both stopPlaying methods do nothing in this stub, while Minecraft's stop the music that is
     * playing.
     */
    public void stopPlaying() { }

    public void stopPlaying(net.minecraft.sounds.Music music) { }
}
