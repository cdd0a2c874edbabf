// Stand-in for Minecraft's PoolAliasLookup: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.pools.alias;

public interface PoolAliasLookup {
    /** No aliases: every pool is itself. */
    PoolAliasLookup EMPTY = key -> key;

    net.minecraft.resources.ResourceKey<net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool> lookup(
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool> key);
}
