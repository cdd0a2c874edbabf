// Stand-in for Minecraft's Brain: what a mob remembers; no behaviours run here.
package net.minecraft.world.entity.ai;

public class Brain<E extends net.minecraft.world.entity.LivingEntity> {
    private final java.util.Map<net.minecraft.world.entity.ai.memory.MemoryModuleType<?>, Object> memories = new java.util.HashMap<>();

    @SuppressWarnings("unchecked")
    public <U> java.util.Optional<U> getMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType<U> type) {
        // Any type may be stored and read here, unlike Minecraft, which throws
        // IllegalStateException when an unregistered memory type is read.
        return java.util.Optional.ofNullable((U) memories.get(type));
    }

    public <U> void setMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType<U> type, U value) {
        if (value == null) memories.remove(type);
        else memories.put(type, value);
    }

    public <U> void eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType<U> type) {
        memories.remove(type);
    }

    public boolean hasMemoryValue(net.minecraft.world.entity.ai.memory.MemoryModuleType<?> type) {
        return memories.containsKey(type);
    }
}
