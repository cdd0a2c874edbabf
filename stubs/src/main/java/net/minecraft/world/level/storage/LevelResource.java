// Stand-in for Minecraft's LevelResource: only the members that the mod calls.
package net.minecraft.world.level.storage;

public class LevelResource {
}
