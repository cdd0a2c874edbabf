// Stand-in for Minecraft's RandomState: only the members that the mod calls.
package net.minecraft.world.level.levelgen;

/** The noises of one world seed. The stand-in generates no terrain: its final density is solid nowhere. */
public class RandomState {
    private final NoiseRouter router = new NoiseRouter(DensityFunctions.constant(-1.0));

    public NoiseRouter router() { return router; }
}
