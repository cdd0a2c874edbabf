// Stand-in for Minecraft's ValueOutput: only the members that the mod calls.
package net.minecraft.world.level.storage;

public interface ValueOutput {
}
