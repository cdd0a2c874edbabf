// Stand-in for Minecraft's NoiseColumn: only the members that the mod calls.
package net.minecraft.world.level;

public class NoiseColumn {
}
