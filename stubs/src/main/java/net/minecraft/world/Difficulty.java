// Stand-in for Minecraft's Difficulty: only the members that the mod calls.
package net.minecraft.world;

public enum Difficulty {
    ;
}
