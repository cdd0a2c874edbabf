// Stand-in for Minecraft's SingleQuadParticle: only the members that the mod calls.
package net.minecraft.client.particle;

public class SingleQuadParticle {
}
