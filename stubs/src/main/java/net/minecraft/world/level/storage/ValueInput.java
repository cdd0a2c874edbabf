// Stand-in for Minecraft's ValueInput: only the members that the mod calls.
package net.minecraft.world.level.storage;

public interface ValueInput {
}
