// Stand-in for Minecraft's RandomSpreadStructurePlacement: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.placement;

public class RandomSpreadStructurePlacement {
}
