/*
 * An AI goal that starts when the INSLAAP_OM time stored on the guh has passed, or when the guh is
 * already ingezongen. It holds the guh still for as long as Slapen.isIngezongen is true. When it
 * ends with a SLAAP_TOT value still present, it wakes the guh with a yawn through
 * Slapen.wordWakker.
 */
package nl.qualero.guhs.feature.slaapzorg;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;

import nl.qualero.guhs.entity.GuhEntity;

/**
 * Inslapen: een guh die ingepland staat om in te slapen ({@link Slapen#slaapStraksIn}) slaapt in
 * zodra het zover is, en blijft stil liggen zolang hij ingezongen is; daarna wordt hij wakker.
 */
public class InslaapGoal extends Goal {
    private final GuhEntity guh;

    public InslaapGoal(GuhEntity guh) {
        this.guh = guh;
        // Claims movement, jumping and looking, so other goals with these flags cannot run while
        // the guh is asleep.
        setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP, Flag.LOOK));
    }

    /** Het ingeplande moment van inslapen is er. */
    private boolean tijdOmTeSlapen() {
        long om = guh.getPersistentData().getLongOr(Slapen.INSLAAP_OM, 0L);
        // Zero, the fallback for a missing key, means nothing is scheduled. For example,
        // INSLAAP_OM 1200 fires from game time 1200 on.
        return om > 0 && om <= guh.level().getGameTime();
    }

    @Override
    public boolean canUse() {
        return tijdOmTeSlapen() || Slapen.isIngezongen(guh);
    }

    @Override
    public boolean canContinueToUse() {
        return Slapen.isIngezongen(guh);
    }

    @Override
    public void start() {
        // An already ingezongen guh is left alone. Otherwise slaapIn is tried, and if it fails the
        // schedule is removed, so canUse no longer fires on that old time.
        if (!Slapen.isIngezongen(guh) && !Slapen.slaapIn(guh)) {
            // Kan nu niet inslapen: de planning vervalt.
            guh.getPersistentData().remove(Slapen.INSLAAP_OM);
        }
    }

    @Override
    public void tick() {
        // Stops any path every tick, so the guh does not walk off while asleep.
        guh.getNavigation().stop();
    }

    /** De slaap is om: wakker worden, met een gaap. */
    @Override
    public void stop() {
        // Wakes the guh only if a SLAAP_TOT value is still present and the guh is no longer
        // ingezongen.
        if (guh.getPersistentData().contains(Slapen.SLAAP_TOT) && !Slapen.isIngezongen(guh)) {
            Slapen.wordWakker(guh, true);
        }
    }
}
