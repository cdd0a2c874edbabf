// Stand-in for Minecraft's NearestAttackableTargetGoal: only the members that the mod calls.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Targets the nearest entity of a class within follow range. */
public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> targetType;
    protected LivingEntity target;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this(mob, targetType, mustSee, false);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee, boolean mustReach) {
        super(mob, mustSee, mustReach);
        this.targetType = targetType;
        setFlags(java.util.EnumSet.of(Flag.TARGET));
    }

    @Override public boolean canUse() {
        // This stub uses a fixed 16-block box, 4 blocks up and down, and ignores mustSee and
        // mustReach. Minecraft sizes the box by follow range.
        double r = 16.0;
        LivingEntity best = null;
        for (T t : mob.level().getEntitiesOfClass(targetType, mob.getBoundingBox().inflate(r, 4.0, r))) {
            if (t == mob || !t.isAlive() || t instanceof net.minecraft.world.entity.player.Player p && (p.isCreative() || p.isSpectator())) continue;
            if (best == null || mob.distanceToSqr(t) < mob.distanceToSqr(best)) best = t;
        }
        target = best;
        return best != null;
    }

    @Override public void start() {
        mob.setTarget(target);
    }
}
