// Stand-in for Minecraft's GolemSensor: only the members that the mod calls.
package net.minecraft.world.entity.ai.sensing;

/** Looks for iron golems near a villager. */
public class GolemSensor {
    /** Looks through the nearest living entities for a golem. */
    public static void checkForNearbyGolem(net.minecraft.world.entity.LivingEntity body) {
        body.getBrain().getMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.NEAREST_LIVING_ENTITIES)
                .filter(l -> l.stream().anyMatch(e -> e instanceof net.minecraft.world.entity.animal.golem.IronGolem))
                .ifPresent(l -> golemDetected(body));
    }

    /** Remembers for 600 ticks that a golem was seen. */
    public static void golemDetected(net.minecraft.world.entity.LivingEntity body) {
        // This stub stores the number 600 as the value. Minecraft stores true and sets it to
        // expire after 600 ticks.
        body.getBrain().setMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.GOLEM_DETECTED_RECENTLY, 600L);
    }
}
