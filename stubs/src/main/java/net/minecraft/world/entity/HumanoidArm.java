// Stand-in for Minecraft's HumanoidArm: only the members that the mod calls.
package net.minecraft.world.entity;

/** A humanoid's left or right arm. */
public enum HumanoidArm {
    LEFT,
    RIGHT
}
