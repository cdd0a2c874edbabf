// Stand-in for Minecraft's DyeColor: only the members that the mod calls.
package net.minecraft.world.item;

public enum DyeColor {
    ;
}
