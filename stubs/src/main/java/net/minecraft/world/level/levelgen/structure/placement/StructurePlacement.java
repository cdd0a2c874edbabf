// Stand-in for Minecraft's StructurePlacement: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.placement;

public class StructurePlacement {
}
