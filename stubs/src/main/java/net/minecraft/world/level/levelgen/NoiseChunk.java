// Stand-in for Minecraft's NoiseChunk: only the members that the mod calls.
package net.minecraft.world.level.levelgen;

/** The noise of one chunk being generated; the stand-in generates no terrain, so its surface lies at 0. */
public class NoiseChunk {
    public int preliminarySurfaceLevel(int x, int z) {
        return 0;
    }
}
