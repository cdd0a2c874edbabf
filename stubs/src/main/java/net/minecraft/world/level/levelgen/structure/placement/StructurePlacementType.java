// Stand-in for Minecraft's StructurePlacementType: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.placement;

/** The kind of a structure placement: it gives the codec that reads the placement's settings. */
@FunctionalInterface
public interface StructurePlacementType<P extends StructurePlacement> {
    com.mojang.serialization.MapCodec<P> codec();
}
