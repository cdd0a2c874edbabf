// Stand-in for NeoForge's FinalizeSpawnEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.bus.api.ICancellableEvent;

/** A mob is about to be finalized as it spawns; it may be stopped from spawning. */
public class FinalizeSpawnEvent extends LivingEvent implements ICancellableEvent {
    private final ServerLevelAccessor level;
    private final EntitySpawnReason spawnType;
    private boolean spawnCancelled;

    public FinalizeSpawnEvent(Mob mob, ServerLevelAccessor level, EntitySpawnReason spawnType) {
        super(mob);
        this.level = level;
        this.spawnType = spawnType;
    }

    @Override public Mob getEntity() { return (Mob) super.getEntity(); }
    public ServerLevelAccessor getLevel() { return level; }
    public EntitySpawnReason getSpawnType() { return spawnType; }
    public boolean isSpawnCancelled() { return spawnCancelled; }
    public void setSpawnCancelled(boolean cancel) { this.spawnCancelled = cancel; }
}
