// Stand-in for Minecraft's Level: only the members that the mod calls.
package net.minecraft.world.level;

public class Level {
}
