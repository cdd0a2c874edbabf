// Stand-in for Minecraft's DifficultyInstance: only the members that the mod calls.
package net.minecraft.world;

public class DifficultyInstance {
}
