/*
 * Sends a guh to sleep on the nearest free sleeping block. This happens at night, or at any time
 * when its UUID is in TEST_NACHT. canUse checks the conditions in mag, waits out a countdown and
 * searches for a spot. start writes the spot into persistent data as a claim, and bezet in other
 * guhs' searches checks that claim. tick walks the guh to the block and calls inslapen on arrival;
 * from then on it shows particles, heals and ages babies. The goal ends on damage, when bedtime is
 * over, when the block stops being a sleeping spot or after 400 walking ticks, and stop removes
 * the claim.
 */
package nl.qualero.guhs.feature.slaapzorg;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.bedden.StapelbedBlock;
import nl.qualero.guhs.feature.emotes.Emote;
import nl.qualero.guhs.feature.emotes.GuhEmotes;
import nl.qualero.guhs.feature.huisje.Huisjes;
import nl.qualero.guhs.feature.knus.Dagdeel;
import nl.qualero.guhs.feature.knus.GuhHooks;
import nl.qualero.guhs.feature.vadswoud.VadswoudFeature;

/**
 * Gaat 's nachts (of met {@link #TEST_NACHT}) slapen op het dichtstbijzijnde vrije
 * slaapplekje. Ontwaakt bij schade of als het geen bedtijd meer is.
 */
public class SlaapplekGoal extends Goal {

    /** Zoekbereik horizontaal en verticaal */
    public static final int ZOEK = 12;
    /**
     * Vertical half-height of the search box; together with ZOEK the box is 25 by 7 by 25 blocks
     * around the guh.
     */
    public static final int ZOEK_DY = 3;

    /** Voor deze guhs is het altijd bedtijd, ook zonder spelers in de buurt */
    public static final Set<UUID> TEST_NACHT = ConcurrentHashMap.newKeySet();

    /**
     * Persistent-data key for the game time that wek writes; until that time passes, mag refuses
     * both starting and continuing.
     */
    private static final String GEWEKT_TOT = "guhs_slaapzorg_gewekt_tot";

    private final GuhEntity guh;
    /**
     * Target block chosen in canUse and cleared in stop; tick does nothing while it is null.
     */
    @Nullable
    private BlockPos plek;
    /**
     * False while walking, true from inslapen until stop; slaaptInPlek and the choice of bedtime
     * rule in canContinueToUse read it.
     */
    private boolean slaapt;
    /**
     * Decremented on every canUse call; a search only runs when it has dropped to zero or below.
     */
    private int cooldown;
    /**
     * Walking ticks before falling asleep; canContinueToUse gives up at 400, and the value stops
     * growing once asleep.
     */
    private int lopen;

    public SlaapplekGoal(GuhEntity guh) {
        this.guh = guh;
        // Taking move, jump and look keeps other goals that need these flags from running at the
        // same time.
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP, Goal.Flag.LOOK));
    }

    /** Slaapt deze guh nu op een slaapplek? */
    public static boolean slaaptInPlek(GuhEntity guh) {
        // Only a running instance that has actually reached its spot counts; a guh still walking
        // there returns false.
        for (WrappedGoal w : guh.goalSelector.getAvailableGoals()) {
            if (w.isRunning() && w.getGoal() instanceof SlaapplekGoal g && g.slaapt) return true;
        }
        return false;
    }

    /** Houdt de guh 6000 ticks wakker. */
    static void wek(GuhEntity guh) {
        // Stores an absolute game time, so mag only has to compare it with the current time.
        guh.getPersistentData().putLong(GEWEKT_TOT, guh.level().getGameTime() + 6000L);
    }

    private boolean bedtijd(boolean alSlapend) {
        if (TEST_NACHT.contains(guh.getUUID())) return true;
        Dagdeel dd = Slapen.dagdeel(guh);
        // Once asleep, morning still counts as bedtime, so a sleeper keeps sleeping through
        // OCHTEND; a new sleep only starts at NACHT.
        return dd == Dagdeel.NACHT || (alSlapend && dd == Dagdeel.OCHTEND);
    }

    private boolean mag(boolean alSlapend) {
        // Every condition must hold; with no wake time stored the default 0 always passes the wek
        // check.
        return !guh.isOrderedToSit()
                && !guh.isPassenger()
                && !guh.isVehicle()
                && !guh.isLeashed()
                && guh.mayWander()
                && guh.getTarget() == null
                && !guh.isInLove()
                && guh.getHiddenBy() == null
                && bedtijd(alSlapend)
                && !Slapen.isIngezongen(guh)
                && guh.getPersistentData().getLongOr(GEWEKT_TOT, 0) <= guh.level().getGameTime()
                && !Huisjes.isBewoner(guh)
                && !GuhHooks.isBewoner(guh)
                && !Slapen.baasWeg(guh);
    }

    @Override
    public boolean canUse() {
        // The pre-decrement makes the 100 set by stop block 99 calls; once mag passes, a new
        // 100–199 wait is set even if the later checks or the search fail, spacing out block
        // scans.
        if (--cooldown > 0 || !mag(false)) return false;
        cooldown = 100 + guh.getRandom().nextInt(100);
        if (!(guh.level() instanceof ServerLevel level)) return false;
        // Alleen met een speler in de buurt, behalve bij TEST_NACHT
        if (!TEST_NACHT.contains(guh.getUUID())
                && !level.hasNearbyAlivePlayer(guh.getX(), guh.getY(), guh.getZ(), 48)) return false;
        plek = zoekPlek(level);
        return plek != null;
    }

    @Override
    public boolean canContinueToUse() {
        // mag(slaapt) applies the morning extension only to a guh already asleep; the 400 limit
        // only bites while walking, since lopen stops counting after inslapen.
        return plek != null
                && mag(slaapt)
                && Slapen.isSlaapplek(guh.level().getBlockState(plek))
                && lopen < 20 * 20
                && guh.hurtTime == 0; // pijn maakt wakker
    }

    @Override
    public void start() {
        lopen = 0;
        slaapt = false;
        // Plek claimen, zodat andere guhs hem overslaan
        guh.getPersistentData().putLong("guhs_slaapzorg_plek", plek.asLong());
        // Aims at the block centre; tick takes over the fine approach once the guh is close.
        guh.getNavigation().moveTo(plek.getX() + 0.5, plek.getY(), plek.getZ() + 0.5, 1.0);
    }

    @Override
    public void stop() {
        // Captured before clearing, because only a guh that really slept yawns on waking by day.
        boolean wasSlapend = slaapt;
        slaapt = false;
        guh.getPersistentData().remove("guhs_slaapzorg_plek");
        // Reverses the call made with true in inslapen.
        GuhHooks.zet(guh, 4096, false);
        // A guh ordered to sit keeps its sitting pose.
        if (!guh.isOrderedToSit()) guh.setInSittingPose(false);
        // Wakker geworden bij dag? Dan even gapen.
        if (wasSlapend && Slapen.dagdeel(guh) == Dagdeel.DAG) {
            guh.emotes.start(Emote.GAPEN, false, GuhEmotes.Source.SELF);
        }
        plek = null;
        // Makes canUse refuse for the next 99 calls after any stop, so the guh does not search
        // again at once.
        cooldown = 100;
        guh.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Running every tick makes lopen count real ticks, so 400 is 20 seconds at 20 ticks per
        // second.
        return true;
    }

    @Override
    public void tick() {
        if (plek == null) return;
        double cx = plek.getX() + 0.5;
        double cz = plek.getZ() + 0.5;
        // The height to lie at comes from Slapen.ligHoogte rather than the block's own Y.
        double cy = Slapen.ligHoogte(guh.level(), plek);
        double dx = guh.getX() - cx;
        double dz = guh.getZ() - cz;
        double flat = Math.sqrt(dx * dx + dz * dz);

        if (!slaapt) {
            // Arrival means within 0.7 blocks horizontally and 1.0 vertically of the lying height.
            if (flat < 0.7 && Math.abs(guh.getY() - cy) < 1.0) {
                inslapen(cx, cy, cz);
                return;
            }
            lopen++;
            // For a raised spot, such as cy 1.5 above the guh's feet at 0.8 blocks away, walking
            // would not get on top, so inslapen teleports it.
            if (flat < 1.0 && cy - guh.getY() > 0.6) { // plek ligt hoger dan de guh
                inslapen(cx, cy, cz); // snapTo zet hem erop
                return;
            }
            // Within 1.8 blocks the move control steers straight at the centre and jumps when the
            // target is more than 0.2 higher; farther out the path is renewed every 15 ticks or
            // when navigation finishes.
            if (flat < 1.8) {
                guh.getMoveControl().setWantedPosition(cx, cy, cz, 0.7);
                if (guh.onGround() && cy > guh.getY() + 0.2) guh.getJumpControl().jump();
            } else if (lopen % 15 == 0 || guh.getNavigation().isDone()) {
                guh.getNavigation().moveTo(cx, plek.getY(), cz, 1.0);
            }
            return;
        }

        // Ze slapen!
        guh.getNavigation().stop();
        if (!guh.isInSittingPose()) guh.setInSittingPose(true);
        // A sleeper pushed more than 0.35 blocks off centre is put back, and its Y is never
        // lowered below the current one.
        if (flat > 0.35) guh.snapTo(cx, Math.max(guh.getY(), cy), cz, guh.getYRot(), guh.getXRot());

        if (guh.level() instanceof ServerLevel level) {
            // These intervals use tickCount, so they fire on fixed ticks of the entity's life, not
            // a set time after falling asleep.
            if (guh.tickCount % 50 == 0) {
                level.sendParticles(VadswoudFeature.GUH_ZZZ.get(),
                        guh.getX(), guh.getY() + guh.getBbHeight() + 0.2, guh.getZ(),
                        1, 0.15, 0.05, 0.15, 0.0);
            }
            if (guh.tickCount % 100 == 0 && guh.getHealth() < guh.getMaxHealth()) {
                // Heals only when hurt, every 100 ticks: 20 for tame guhs, 1 otherwise.
                guh.heal(guh.isTame() ? 20.0F : 1.0F);
            }
            if (guh.isBaby() && guh.tickCount % 200 == 0) {
                guh.ageUp(10);
            }
        }
    }

    private void inslapen(double cx, double cy, double cz) {
        slaapt = true;
        guh.getNavigation().stop();
        // Velocity is zeroed after the snap so leftover motion doesn't carry the guh off the spot.
        guh.snapTo(cx, cy, cz, guh.getYRot(), guh.getXRot());
        guh.setDeltaMovement(0, 0, 0);
        guh.setInSittingPose(true);
        GuhHooks.zet(guh, 4096, true);
    }

    @Nullable
    private BlockPos zoekPlek(ServerLevel level) {
        BlockPos hier = guh.blockPosition();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        // Scans all 4375 positions; the distance test runs first so blocks no nearer than the
        // current best are skipped before the costlier checks.
        for (BlockPos p : BlockPos.betweenClosed(
                hier.offset(-ZOEK, -ZOEK_DY, -ZOEK), hier.offset(ZOEK, ZOEK_DY, ZOEK))) {
            double d = p.distSqr(hier);
            BlockState s = level.getBlockState(p);
            // The strict comparison keeps the first-found block when two are equally near.
            if (d >= bestD) continue;
            if (!Slapen.isSlaapplek(s)) continue;
            // Boven de plek moet ruimte zijn, behalve bij de onderste stapelbedplek
            if (!level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty()
                    && !StapelbedBlock.isOnder(s)) continue;
            if (bezet(level, p)) continue;
            // betweenClosed reuses one mutable position, so the kept result must be copied.
            best = p.immutable();
            bestD = d;
        }
        return best;
    }

    private boolean bezet(ServerLevel level, BlockPos p) {
        long key = p.asLong();
        // Looks for another living claimer within 24 blocks whose stored key equals this block;
        // guhs without a claim read Long.MIN_VALUE, and the guh itself is excluded.
        List<GuhEntity> anderen = level.getEntitiesOfClass(GuhEntity.class,
                new AABB(p).inflate(24.0),
                g -> g != guh
                        && g.getPersistentData().getLongOr("guhs_slaapzorg_plek", Long.MIN_VALUE) == key);
        return !anderen.isEmpty();
    }
}
