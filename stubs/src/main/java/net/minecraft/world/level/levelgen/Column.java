// Stand-in for Minecraft's Column: only the members that the mod calls.
package net.minecraft.world.level.levelgen;

public class Column {
}
