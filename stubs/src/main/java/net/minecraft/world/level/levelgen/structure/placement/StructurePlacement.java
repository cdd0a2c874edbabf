// Stand-in for Minecraft's StructurePlacement: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.placement;

/** Where the structures of a set may start. */
public abstract class StructurePlacement {
    /** The number that makes this set's spots differ from another set's with the same spacing. */
    public int salt() { return 0; }
}
