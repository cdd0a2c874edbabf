// Stand-in for Minecraft's StructureCheckResult: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure;

public class StructureCheckResult {
}
