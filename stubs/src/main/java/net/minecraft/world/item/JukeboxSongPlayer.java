// Stand-in for Minecraft's JukeboxSongPlayer: whether a jukebox is playing. No sound is made; a song
// plays from when a disc is put in until it is stopped or taken out.
package net.minecraft.world.item;

public class JukeboxSongPlayer {
    private boolean playing;

    public boolean isPlaying() {
        return playing;
    }

    public void play() {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
    /** Stops the song, as when it has played to the end. */
    public void stop(net.minecraft.world.level.LevelAccessor level, net.minecraft.world.level.block.state.BlockState state) {
        // Level and state are ignored, unlike Minecraft's, which also raises a stop event.
        playing = false;
    }
}
