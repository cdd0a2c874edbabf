// Stand-in for Minecraft's Particle: only the members that the mod calls.
package net.minecraft.client.particle;

public class Particle {
}
