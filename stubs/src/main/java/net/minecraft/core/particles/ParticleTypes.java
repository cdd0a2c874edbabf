// Stand-in for Minecraft's ParticleTypes: only the members that the mod calls.
package net.minecraft.core.particles;

public class ParticleTypes {
}
