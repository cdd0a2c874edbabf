// Stand-in for Minecraft's TreeGrower: only the members that the mod calls.
package net.minecraft.world.level.block.grower;

public class TreeGrower {
}
