// Stand-in for Minecraft's StructureSet: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure;

public class StructureSet {
}
