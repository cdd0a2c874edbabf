// Stand-in for Minecraft's FlyTowardsPositionParticle: only the members that the mod calls.
package net.minecraft.client.particle;

public class FlyTowardsPositionParticle {
}
