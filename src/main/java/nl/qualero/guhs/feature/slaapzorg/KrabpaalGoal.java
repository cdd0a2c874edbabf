/*
 * An AI goal that sometimes sends a tame, idle Guh to a nearby block that
 * SlaapzorgFeature.isKrabpaal accepts, during the DAG, DUTJE or OCHTEND part of the day. Once the
 * Guh is close, the goal hops it onto the top in a sitting pose and holds it there for a random
 * time. canUse rate-limits its checks with a cooldown, rolls a chance and searches the area. start
 * sets up the walk, and tick walks first, then calls hupOp and pins the Guh each tick. stop clears
 * the target and sets a long cooldown. The fields paal, lopen, zitten and boven carry state from
 * start through tick to stop.
 */
package nl.qualero.guhs.feature.slaapzorg;

import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.emotes.Emote;
import nl.qualero.guhs.feature.emotes.GuhEmotes;
import nl.qualero.guhs.feature.knus.Dagdeel;
import nl.qualero.guhs.feature.knus.GuhHooks;

public class KrabpaalGoal extends Goal {
    /** Zoekradius (horizontaal). */
    public static final int ZOEK = 6;
    /** Kans per check om een nabije krabpaal op te zoeken. */
    public static final int KANS = 40;
    /** Test-hook: stuurt deze Guh altijd op een krabpaal af. */
    public static final Set<UUID> TEST_ALTIJD = ConcurrentHashMap.newKeySet();

    private final GuhEntity guh;
    /**
     * Set by canUse only when zoek finds a block, and cleared in stop; start and tick dereference
     * it without a check, so they rely on canUse having returned true.
     */
    @Nullable private BlockPos paal;
    /**
     * Lowered once per canUse call; a real check happens only when it is no longer above zero.
     */
    private int cooldown;
    /**
     * Walking ticks; canContinueToUse gives up at 300.
     */
    private int lopen;
    /**
     * Remaining sitting ticks, counted down only while boven is true.
     */
    private int zitten;
    /**
     * Switches tick from the walking branch to the sitting branch.
     */
    private boolean boven;

    public KrabpaalGoal(GuhEntity guh) {
        this.guh = guh;
        setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP));
    }

    /**
     * Checked both before starting and on every continue test, so any change, such as a leash, a
     * target or the part of the day moving to evening, ends the goal.
     */
    private boolean vrij() {
        Dagdeel d = Slapen.dagdeel(guh);
        return guh.isTame()
                && !guh.isOrderedToSit()
                && !guh.isPassenger()
                && !guh.isVehicle()
                && !guh.isLeashed()
                && guh.getTarget() == null
                && !GuhHooks.isBezig(guh)
                && !Slapen.slaapt(guh)
                && (d == Dagdeel.DAG || d == Dagdeel.DUTJE || d == Dagdeel.OCHTEND)
                && !Slapen.baasWeg(guh);
    }

    @Override
    public boolean canUse() {
        // Pre-decrement: a fresh goal with cooldown 0 goes to -1 and proceeds, and 1 goes to 0 and
        // proceeds as well.
        if (--cooldown > 0) return false;
        // Reset before the other tests, so a failed vrij or chance roll still waits 40 to 79
        // calls.
        cooldown = KANS + guh.getRandom().nextInt(KANS);
        if (!vrij() || guh.emotes.current() != null) return false;
        // Passing the cooldown is not enough; a 1 in 40 roll must also hit.
        if (!TEST_ALTIJD.contains(guh.getUUID()) && guh.getRandom().nextInt(KANS) != 0) return false;
        // zoek needs a ServerLevel, so clients never start this goal.
        if (!(guh.level() instanceof ServerLevel level)) return false;
        paal = zoek(level);
        return paal != null;
    }

    @Override
    public boolean canContinueToUse() {
        // zitten is set to at least 400 in start, so the zitten test cannot end the goal during
        // the walk; only the 300-tick walk limit can.
        return paal != null
                && vrij()
                && SlaapzorgFeature.isKrabpaal(guh.level().getBlockState(paal))
                && lopen < 300
                && zitten > 0
                && guh.hurtTime == 0;   // gehapt = eraan weg
    }

    @Override
    public void start() {
        lopen = 0;
        boven = false;
        // 400 to 799 ticks, counted only after the hop.
        zitten = 400 + guh.getRandom().nextInt(400);
        // Aims at the block's own level; the step onto the top is done by hupOp, not by pathing.
        guh.getNavigation().moveTo(paal.getX() + 0.5, paal.getY(), paal.getZ() + 0.5, 1.0);
    }

    @Override
    public void stop() {
        // Stands up only a Guh that sat down here; one the owner ordered to sit keeps its pose.
        if (boven && !guh.isOrderedToSit()) guh.setInSittingPose(false);
        boven = false;
        paal = null;
        // Overrides the random 40 to 79 interval with 600 canUse calls before the next attempt.
        cooldown = 600;   // even zen na het krabdrama
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // lopen and zitten are counted per tick call, so this keeps their limits in game ticks.
        return true;
    }

    @Override
    public void tick() {
        double cx = paal.getX() + 0.5;
        double cz = paal.getZ() + 0.5;
        // The upper face of the block, where the Guh sits.
        double top = paal.getY() + 1.0;
        if (!boven) {
            lopen++;
            double dx = guh.getX() - cx;
            double dz = guh.getZ() - cz;
            // Squared horizontal distance below 2.6, about 1.6 blocks. For example, dx 1 and dz 1
            // give 2 and trigger the hop. Height is not compared.
            if (dx * dx + dz * dz < 2.6) {
                hupOp(cx, top, cz);
            } else if (lopen % 15 == 0 || guh.getNavigation().isDone()) {
                guh.getNavigation().moveTo(cx, paal.getY(), cz, 1.0);
            }
            return;
        }
        zitten--;
        // Stopped each tick so no new path drags the Guh off the block.
        guh.getNavigation().stop();
        // Snaps back when it drifts more than 0.3 from the centre on X or Z, or sinks more than
        // 0.2 below the top; an X offset of 0.4 triggers it.
        if (Math.abs(guh.getX() - cx) > 0.3 || Math.abs(guh.getZ() - cz) > 0.3 || guh.getY() < top - 0.2) {
            guh.snapTo(cx, top, cz, guh.getYRot(), guh.getXRot());
        }
        // vlak voor het afstappen zwaait de Guh naar de baas
        if (zitten == 120 && guh.getOwner() != null) {
            // zitten passes 120 once per visit, so the wave starts once, 120 ticks before the
            // sitting time ends, and only for a Guh with an owner.
            guh.emotes.start(Emote.ZWAAIEN, false, GuhEmotes.Source.SELF);
        }
    }

    private void hupOp(double cx, double top, double cz) {
        // Set first so the very next tick takes the sitting branch.
        boven = true;
        guh.getNavigation().stop();
        guh.snapTo(cx, top, cz, guh.getYRot(), guh.getXRot());
        guh.setDeltaMovement(0, 0.2, 0);   // klein hupje omhoog
        guh.setInSittingPose(true);
        if (guh.level() instanceof ServerLevel sl) {
            // Four cloud particles around the top centre, spread 0.2 horizontally.
            sl.sendParticles(ParticleTypes.CLOUD, cx, top, cz, 4, 0.2, 0.05, 0.2, 0.01);
        }
    }

    @Nullable
    private BlockPos zoek(ServerLevel level) {
        BlockPos hier = guh.blockPosition();
        for (BlockPos p : BlockPos.betweenClosed(hier.offset(-ZOEK, -2, -ZOEK), hier.offset(ZOEK, 2, ZOEK))) {
            if (!SlaapzorgFeature.isKrabpaal(level.getBlockState(p))) continue;
            if (!level.getBlockState(p.above()).isAir()) continue;
            if (!level.getEntitiesOfClass(GuhEntity.class, new AABB(p.above())).isEmpty()) continue;
            // betweenClosed reuses one mutable position while iterating, so the result is made
            // immutable before it is stored in paal.
            return p.immutable();
        }
        return null;
    }
}
