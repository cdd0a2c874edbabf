/*
 * A goal that at night finds the nearest nest block, walks the mob onto it and keeps it there with
 * a sleep tag. canUse caches the nest found by zoek, and tick either walks toward the nest or
 * sleeps on it. canContinueToUse ends the goal at daybreak or when the nest block is gone, after
 * which stop clears both the tag and the cached nest.
 */
package nl.qualero.guhs.feature.vadswoud;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * 's Nachts zoekt het wezen een guhnestje in de buurt, loopt erheen en slaapt erin tot het dag
 * wordt. Zolang het slaapt draagt het de tag {@link #SLAAPT}.
 */
public class SleepInNestGoal extends Goal {

    public static final String SLAAPT = "guhs_slaapt_in_nest";
    /** Zo ver zoekt het naar een nestje. */
    static final int BEREIK = 12;

    private final PathfinderMob mob;
    @Nullable
    private BlockPos nest;

    public SleepInNestGoal(PathfinderMob mob) {
        this.mob = mob;
        // Claiming MOVE, LOOK and JUMP keeps other goals with those flags from steering the mob
        // while this goal runs.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    /** Slaapt dit wezen nu in een nestje? */
    public static boolean isAsleep(Entity e) {
        return e.entityTags().contains(SLAAPT);
    }

    @Override
    public boolean canUse() {
        if (!mob.level().isDarkOutside() || mob.isPassenger()) return false;
        nest = zoek();
        return nest != null;
    }

    @Override
    public boolean canContinueToUse() {
        return nest != null && mob.level().isDarkOutside()
                && mob.level().getBlockState(nest).is(VadswoudFeature.GUHNESTJE.get());
    }

    @Override
    public void tick() {
        if (nest == null) return;
        Vec3 plek = Vec3.atBottomCenterOf(nest);
        // A squared distance of 1.0 means within one block of the nest's bottom centre. Outside
        // that range the tag is dropped, and a new path is requested only once the current one has
        // finished.
        if (mob.position().distanceToSqr(plek) > 1.0) {
            mob.removeTag(SLAAPT);
            if (mob.getNavigation().isDone()) mob.getNavigation().moveTo(plek.x, plek.y, plek.z, 1.0);
            return;
        }
        mob.getNavigation().stop();
        mob.addTag(SLAAPT);
        if (mob.tickCount % 40 == 0 && mob.level() instanceof ServerLevel sl) {
            sl.sendParticles(VadswoudFeature.GUH_ZZZ.get(), mob.getX(),
                    mob.getY() + mob.getBbHeight() + 0.2, mob.getZ(), 1, 0.1, 0.05, 0.1, 0.0);
        }
    }

    @Override
    public void stop() {
        mob.removeTag(SLAAPT);
        nest = null;
    }

    @Nullable
    private BlockPos zoek() {
        BlockPos rond = mob.blockPosition();
        // withinManhattan visits positions up to 12 blocks away horizontally and 4 vertically,
        // nearest first, so the first hit is the closest nest. immutable() is needed because the
        // iterator reuses one mutable position.
        for (BlockPos p : BlockPos.withinManhattan(rond, BEREIK, 4, BEREIK)) {
            if (mob.level().getBlockState(p).is(VadswoudFeature.GUHNESTJE.get())) return p.immutable();
        }
        return null;
    }
}
