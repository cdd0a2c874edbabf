// Stand-in for Minecraft's Rotation: only the members that the mod calls.
package net.minecraft.world.level.block;

public enum Rotation {
    ;
}
