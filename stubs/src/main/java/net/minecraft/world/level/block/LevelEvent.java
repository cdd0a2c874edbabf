// Stand-in for Minecraft's LevelEvent: only the members that the mod calls.
package net.minecraft.world.level.block;

public class LevelEvent {
    /** The level event of a block breaking: its particles and sound (the data is the block state id). */
    public static final int PARTICLES_DESTROY_BLOCK = 2001;
}
