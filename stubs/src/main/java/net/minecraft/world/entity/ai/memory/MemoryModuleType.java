// Stand-in for Minecraft's MemoryModuleType: only the members that the mod calls.
package net.minecraft.world.entity.ai.memory;

/** A kind of thing a brain remembers. */
public class MemoryModuleType<T> {
    /**
     * These are plain unregistered instances that differ only by identity. Minecraft registers
     * each one under an id.
     */
    public static final MemoryModuleType<java.util.List<net.minecraft.world.entity.LivingEntity>> NEAREST_LIVING_ENTITIES = new MemoryModuleType<>();
    public static final MemoryModuleType<Long> GOLEM_DETECTED_RECENTLY = new MemoryModuleType<>();
    public static final MemoryModuleType<Long> LAST_SLEPT = new MemoryModuleType<>();
    public static final MemoryModuleType<net.minecraft.core.GlobalPos> HOME = new MemoryModuleType<>();
    public static final MemoryModuleType<net.minecraft.core.GlobalPos> JOB_SITE = new MemoryModuleType<>();
    public static final MemoryModuleType<net.minecraft.core.GlobalPos> POTENTIAL_JOB_SITE = new MemoryModuleType<>();
    public static final MemoryModuleType<net.minecraft.core.GlobalPos> MEETING_POINT = new MemoryModuleType<>();
}
