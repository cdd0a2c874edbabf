// Stand-in for Minecraft's SimpleParticleType: only the members that the mod calls.
package net.minecraft.core.particles;

public class SimpleParticleType {
}
