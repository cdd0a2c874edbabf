// Stand-in for Minecraft's StructurePoolElement: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.pools;

public class StructurePoolElement {
}
