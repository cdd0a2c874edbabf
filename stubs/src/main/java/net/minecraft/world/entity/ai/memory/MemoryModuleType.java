// Stand-in for Minecraft's MemoryModuleType: only the members that the mod calls.
package net.minecraft.world.entity.ai.memory;

public class MemoryModuleType<T> {
}
