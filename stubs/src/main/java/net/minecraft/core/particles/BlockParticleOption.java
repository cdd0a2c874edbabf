// Stand-in for Minecraft's BlockParticleOption: only the members that the mod calls.
package net.minecraft.core.particles;

public class BlockParticleOption {
}
