// Stand-in for Minecraft's Relative: only the members that the mod calls.
package net.minecraft.world.entity;

public enum Relative {
    ;
}
