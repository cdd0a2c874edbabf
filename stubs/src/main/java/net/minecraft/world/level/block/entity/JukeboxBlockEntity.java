// Stand-in for Minecraft's JukeboxBlockEntity: only the members that the mod calls.
package net.minecraft.world.level.block.entity;

public class JukeboxBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    public JukeboxBlockEntity(BlockEntityType<?> type, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        super(type, pos, state);
    }
    private net.minecraft.world.item.ItemStack item = net.minecraft.world.item.ItemStack.EMPTY;
    private final net.minecraft.world.item.JukeboxSongPlayer songPlayer = new net.minecraft.world.item.JukeboxSongPlayer();
    public net.minecraft.world.item.ItemStack getTheItem() { return item; }
    /** Puts a disc in (or takes it out with an empty stack); a disc starts playing. */
    public void setTheItem(net.minecraft.world.item.ItemStack stack) {
        item = stack;
        // Any JUKEBOX_PLAYABLE stack starts the player here; Minecraft's looks up the disc's song
        // and plays it in the level.
        if (stack.has(net.minecraft.core.component.DataComponents.JUKEBOX_PLAYABLE)) songPlayer.play();
        else songPlayer.stop();
        setChanged();
    }
    public void setSongItemWithoutPlaying(net.minecraft.world.item.ItemStack stack) {
        item = stack;
        setChanged();
    }
    public net.minecraft.world.item.JukeboxSongPlayer getSongPlayer() { return songPlayer; }
    /** Starts the disc that is in, if it is one that plays. */
    public void tryForcePlaySong() {
        if (item.has(net.minecraft.core.component.DataComponents.JUKEBOX_PLAYABLE)) songPlayer.play();
    }
}
