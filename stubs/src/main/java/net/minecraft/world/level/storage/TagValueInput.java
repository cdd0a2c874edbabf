// Stand-in for Minecraft's TagValueInput: only the members that the mod calls.
package net.minecraft.world.level.storage;

public class TagValueInput {
}
