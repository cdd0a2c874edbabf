// Stand-in for Minecraft's JigsawStructure: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.structures;

public class JigsawStructure {
}
