// Stand-in for Minecraft's DustParticleOptions: only the members that the mod calls.
package net.minecraft.core.particles;

public class DustParticleOptions {
}
