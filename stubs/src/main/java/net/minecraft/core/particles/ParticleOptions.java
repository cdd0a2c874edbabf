// Stand-in for Minecraft's ParticleOptions: only the members that the mod calls.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
