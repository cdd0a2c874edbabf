// Stand-in for Minecraft's JukeboxPlayable: only what the mod names (the component a music disc carries).
package net.minecraft.world.item;

public final class JukeboxPlayable {
}
