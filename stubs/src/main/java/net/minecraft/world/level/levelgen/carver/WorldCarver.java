// Stand-in for Minecraft's WorldCarver: only the members that the mod calls.
package net.minecraft.world.level.levelgen.carver;

public class WorldCarver<T> {
}
