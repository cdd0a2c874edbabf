// Stand-in for Minecraft's ParticleEngine: only the members that the mod calls.
package net.minecraft.client.particle;

import net.minecraft.core.particles.ParticleOptions;

/** The particles of the client; the console host shows none. */
public class ParticleEngine {
    /** Makes a provider from the sprites of its particle type. */
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}
