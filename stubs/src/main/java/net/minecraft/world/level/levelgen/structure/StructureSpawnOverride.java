// Stand-in for Minecraft's StructureSpawnOverride: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure;

/** The mobs that spawn in a structure of one category instead of the biome's. */
public class StructureSpawnOverride {
}
