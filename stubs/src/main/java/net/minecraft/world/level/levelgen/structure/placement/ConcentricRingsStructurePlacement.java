// Stand-in for Minecraft's ConcentricRingsStructurePlacement: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.placement;

/** Starts on rings around the world origin, at positions worked out once per seed. */
public class ConcentricRingsStructurePlacement extends StructurePlacement {
}
