// Stand-in for Minecraft's ColorResolver: only the members that the mod calls.
package net.minecraft.world.level;

public interface ColorResolver {
}
