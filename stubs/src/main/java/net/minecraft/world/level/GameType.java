// Stand-in for Minecraft's GameType: only the members that the mod calls.
package net.minecraft.world.level;

public enum GameType {
    ;
}
