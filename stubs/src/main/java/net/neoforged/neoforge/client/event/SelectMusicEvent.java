// Stand-in for NeoForge's SelectMusicEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.Music;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** The client picks the background music; listeners may choose other music or none. */
public class SelectMusicEvent extends Event implements ICancellableEvent {
    private final Music originalMusic;
    private final SoundInstance playingMusic;
    private Music music;

    public SelectMusicEvent(Music music, SoundInstance playingMusic) {
        this.originalMusic = music;
        this.music = music;
        this.playingMusic = playingMusic;
    }

    public Music getOriginalMusic() { return originalMusic; }

    public SoundInstance getPlayingMusic() { return playingMusic; }

    public Music getMusic() { return music; }

    public void setMusic(Music music) { this.music = music; }

    /** Sets the music and stops other listeners from changing it. */
    public void overrideMusic(Music music) {
        this.music = music;
        setCanceled(true);
    }
}
