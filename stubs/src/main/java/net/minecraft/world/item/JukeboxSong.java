// Stand-in for Minecraft's JukeboxSong: only the members that the mod calls.
package net.minecraft.world.item;

public class JukeboxSong {
}
