// Stand-in for Minecraft's JigsawPlacement: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.pools;

public class JigsawPlacement {
}
