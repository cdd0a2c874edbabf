// Stand-in for Minecraft's BreedGoal: only the members that the mod calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Animal;

/**
 * An animal in love looks for a partner in love within eight blocks, walks to it, and after a while beside
 * it (closer than three blocks) they breed.
 */
public class BreedGoal extends Goal {
    protected final Animal mob;
    protected final double speedModifier;
    protected Animal partner;
    private int loveTime;

    public BreedGoal(Animal mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        setFlags(java.util.EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!mob.isInLove()) return false;
        partner = freePartner();
        return partner != null;
    }

    @Override
    public boolean canContinueToUse() {
        return partner.isAlive() && partner.isInLove() && loveTime < 60;
    }

    @Override
    public void stop() {
        partner = null;
        loveTime = 0;
    }

    @Override
    public void tick() {
        mob.getLookControl().setLookAt(partner, 10.0F, mob.getMaxHeadXRot());
        mob.getNavigation().moveTo(partner, speedModifier);
        loveTime++;
        if (loveTime >= adjustedTickDelay(60) && mob.distanceToSqr(partner) < 9.0 && mob.level() instanceof ServerLevel level) {
            mob.spawnChildFromBreeding(level, partner);
        }
    }

    /** The nearest animal of its kind within eight blocks that it can mate with. */
    private Animal freePartner() {
        Animal nearest = null;
        for (Animal other : mob.level().getEntitiesOfClass(mob.getClass(), mob.getBoundingBox().inflate(8.0))) {
            if (mob.canMate(other) && (nearest == null || mob.distanceToSqr(other) < mob.distanceToSqr(nearest))) nearest = other;
        }
        return nearest;
    }
}
