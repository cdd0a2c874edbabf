// Stand-in for Minecraft's StructureType: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure;

public class StructureType<T> {
}
