// Stand-in for Minecraft's StructurePlacement: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.placement;

/** Where the structures of a set may start. */
public abstract class StructurePlacement {
}
