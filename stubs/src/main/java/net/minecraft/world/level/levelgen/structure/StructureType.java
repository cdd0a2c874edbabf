// Stand-in for Minecraft's StructureType: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure;

/** The kind of a structure: it gives the codec that reads the structure's settings. */
@FunctionalInterface
public interface StructureType<S extends Structure> {
    com.mojang.serialization.MapCodec<S> codec();
}
