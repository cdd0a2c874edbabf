// Stand-in for Minecraft's StructureSet: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure;

/** A set of structures placed together by one placement rule. */
public class StructureSet {
    private final net.minecraft.world.level.levelgen.structure.placement.StructurePlacement placement;

    public StructureSet(net.minecraft.world.level.levelgen.structure.placement.StructurePlacement placement) {
        this.placement = placement;
    }

    public net.minecraft.world.level.levelgen.structure.placement.StructurePlacement placement() { return placement; }
}
