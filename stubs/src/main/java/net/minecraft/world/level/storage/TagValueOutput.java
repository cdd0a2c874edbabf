// Stand-in for Minecraft's TagValueOutput: only the members that the mod calls.
package net.minecraft.world.level.storage;

public class TagValueOutput {
}
