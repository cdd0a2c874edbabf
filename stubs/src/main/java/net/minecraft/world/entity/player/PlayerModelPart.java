// Stand-in for Minecraft's PlayerModelPart: only the members that the mod calls.
package net.minecraft.world.entity.player;

/**
 * Empty here; Minecraft's is an enum of skin layers.
 */
public class PlayerModelPart {
}
