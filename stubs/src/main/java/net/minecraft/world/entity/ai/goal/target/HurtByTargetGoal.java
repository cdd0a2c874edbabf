// Stand-in for Minecraft's HurtByTargetGoal: only the members that the mod calls.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.PathfinderMob;

/** Targets whoever last hurt the mob. */
public class HurtByTargetGoal extends TargetGoal {
    /**
     * toIgnoreDamage is ignored in this stub.
     */
    public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) {
        super(mob, true);
        setFlags(java.util.EnumSet.of(Flag.TARGET));
    }

    /**
     * Does nothing here. In Minecraft it makes nearby mobs of the same kind join the fight.
     */
    public HurtByTargetGoal setAlertOthers(Class<?>... reinforcementTypes) {
        return this;
    }

    @Override public boolean canUse() {
        net.minecraft.world.entity.LivingEntity by = mob.getLastHurtByMob();
        return by != null && by.isAlive();
    }

    @Override public void start() {
        mob.setTarget(mob.getLastHurtByMob());
    }
}
