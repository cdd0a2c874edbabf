// Stand-in for Minecraft's ConcentricRingsStructurePlacement: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.placement;

public class ConcentricRingsStructurePlacement {
}
