// Stand-in for Minecraft's HumanoidArm: only the members that the mod calls.
package net.minecraft.world.entity;

public enum HumanoidArm {
    ;
}
