// Stand-in for NeoForge's EntityMobGriefingEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;

/** Asks whether an entity may change the world (trample, pick up blocks...). */
public class EntityMobGriefingEvent extends EntityEvent {
    private boolean canGrief;

    public EntityMobGriefingEvent(Entity entity, boolean canGrief) {
        super(entity);
        this.canGrief = canGrief;
    }

    public boolean canGrief() { return canGrief; }
    public void setCanGrief(boolean canGrief) { this.canGrief = canGrief; }
}
