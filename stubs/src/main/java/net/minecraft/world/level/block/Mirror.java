// Stand-in for Minecraft's Mirror: only the members that the mod calls.
package net.minecraft.world.level.block;

public enum Mirror {
    ;
}
