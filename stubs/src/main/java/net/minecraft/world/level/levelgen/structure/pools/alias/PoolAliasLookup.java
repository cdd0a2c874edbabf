// Stand-in for Minecraft's PoolAliasLookup: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.pools.alias;

public class PoolAliasLookup {
}
