// Stand-in for NeoForge's MobSpawnEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.event.entity.EntityEvent;

/** An event about a mob that is about to spawn. */
public abstract class MobSpawnEvent extends EntityEvent {
    private final ServerLevelAccessor level;

    protected MobSpawnEvent(Mob mob, ServerLevelAccessor level) {
        super(mob);
        this.level = level;
    }

    @Override
    public Mob getEntity() { return (Mob) super.getEntity(); }

    public ServerLevelAccessor getLevel() { return level; }

    /** Whether a mob may spawn at its position; FAIL refuses it, DEFAULT leaves it to the game's checks. */
    public static class PositionCheck extends MobSpawnEvent {
        private final EntitySpawnReason spawnType;
        private Result result = Result.DEFAULT;

        public PositionCheck(Mob mob, ServerLevelAccessor level, EntitySpawnReason spawnType) {
            super(mob, level);
            this.spawnType = spawnType;
        }

        public EntitySpawnReason getSpawnType() { return spawnType; }

        public Result getResult() { return result; }

        public void setResult(Result result) { this.result = result; }

        public enum Result { SUCCEED, DEFAULT, FAIL }
    }
}
