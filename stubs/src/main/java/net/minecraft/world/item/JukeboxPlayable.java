// Stand-in for Minecraft's JukeboxPlayable: only what the mod names (the component a music disc carries:
// which song it plays).
package net.minecraft.world.item;

public record JukeboxPlayable(net.minecraft.resources.ResourceKey<JukeboxSong> song) {
}
