// Stand-in for Minecraft's EntitySpawnReason: only the members that the mod calls.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    NATURAL, CHUNK_GENERATION, SPAWNER, STRUCTURE, BREEDING, MOB_SUMMONED, JOCKEY, EVENT, CONVERSION, REINFORCEMENT,
    TRIGGERED, BUCKET, SPAWN_ITEM_USE, COMMAND, DISPENSER, PATROL, TRIAL_SPAWNER, LOAD, DIMENSION_TRAVEL;

    /** Spawns from a spawner or a trial spawner do not need light. */
    public static boolean ignoresLightRequirements(EntitySpawnReason reason) {
        // Minecraft gives true here only for TRIAL_SPAWNER, so plain spawners still need darkness
        // there; this stub also lets SPAWNER through.
        return reason == SPAWNER || reason == TRIAL_SPAWNER;
    }

    /** Spawns from a spawner or a trial spawner. */
    public static boolean isSpawner(EntitySpawnReason reason) {
        return reason == SPAWNER || reason == TRIAL_SPAWNER;
    }
}
