// Stand-in for Minecraft's WalkAnimationState: only the members that the mod calls.
package net.minecraft.world.entity;

public class WalkAnimationState {
}
