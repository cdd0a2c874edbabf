// Stand-in for Minecraft's SinglePoolElement: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.pools;

public class SinglePoolElement {
}
