package nl.qualero.guhs.feature.toveren;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.player.Player;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.knus.GuhHooks;

import org.jspecify.annotations.Nullable;

/**
 * Laat een wilde guh naar de dichtstbijzijnde speler met kaasknabbelgeur lopen en hem aankijken.
 * Vlak bij de speler blijft hij staan; ruikt de speler niet meer of is hij te ver weg, dan stopt het.
 */
public class KaasknabbelGeurGoal extends Goal {

    /** Zo ver ruikt de guh een speler. */
    public static final double BEREIK = 16.0;
    /** Verder weg raakt de guh het spoor kwijt. */
    public static final double LOS = 24.0;

    private static final double DICHTBIJ = 2.5;
    private static final double SNELHEID = 1.1;

    private final GuhEntity guh;
    private @Nullable Player speler;
    private int opnieuw;

    public KaasknabbelGeurGoal(GuhEntity guh) {
        this.guh = guh;
        // MOVE and LOOK make this goal exclusive with other goals that claim walking or head
        // direction, so while it runs the guh does nothing else with its legs or gaze.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /** Voeg deze slentergoal toe aan {@code guh}, mocht hij 'm niet al hebben. Idempotent. */
    public static void zorgVoor(GuhEntity guh) {
        // Calling this again for the same guh must not stack a second copy, so an existing
        // instance ends the method early.
        for (WrappedGoal w : guh.goalSelector.getAvailableGoals()) {
            if (w.getGoal() instanceof KaasknabbelGeurGoal) {
                return;
            }
        }
        // Priority 4: goals with a lower number take precedence over this one when their flags
        // clash.
        guh.goalSelector.addGoal(4, new KaasknabbelGeurGoal(guh));
    }

    /** Een wilde, ongebonden guh slentert; een getemde of vastgebonden guh volgt z'n eigen pad. */
    private boolean wild() {
        return !guh.isTame()
                && !guh.isOrderedToSit()
                && guh.mayWander()
                && !guh.isLeashed()
                && !guh.isPassenger()
                && !guh.isVehicle()
                // Een bewoner doet z'n werk, geen geurslenteren.
                && !GuhHooks.isBewoner(guh);
    }

    /** Een levende speler die naar kaasknabbel ruikt? */
    static boolean ruikt(Player speler) {
        return speler.isAlive()
                && !speler.isSpectator()
                && Spreuken.niveau(speler, Spreuken.KAASKNABBELGEUR) > 0;
    }

    @Override
    public boolean canUse() {
        if (!wild()) return false;
        Player beste = null;
        // Distances are compared squared: 16 blocks becomes 256, and only players strictly closer
        // than that count. The distance is tested before the enchantment lookup.
        double bestD = BEREIK * BEREIK;
        for (Player kandidaat : guh.level().players()) {
            double d = kandidaat.distanceToSqr(guh);
            if (d < bestD && ruikt(kandidaat)) {
                beste = kandidaat;
                bestD = d;
            }
        }
        this.speler = beste;
        return beste != null;
    }

    @Override
    public boolean canContinueToUse() {
        return speler != null
                && wild()
                && speler.level() == guh.level()
                && speler.distanceToSqr(guh) < LOS * LOS
                && ruikt(speler);
    }

    @Override
    public void start() {
        // Zero makes the first tick repath at once, since the decrement gives -1.
        opnieuw = 0;
    }

    @Override
    public void stop() {
        speler = null;
        guh.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        if (speler == null) return;
        // Looking happens every tick; the path is only recomputed every 10 adjusted ticks below.
        guh.getLookControl().setLookAt(speler, 10.0f, guh.getMaxHeadXRot());
        if (--opnieuw > 0) return;
        opnieuw = adjustedTickDelay(10);
        // Within 2.5 blocks (6.25 squared) the guh halts instead of pushing into the player.
        if (guh.distanceToSqr(speler) > DICHTBIJ * DICHTBIJ) {
            guh.getNavigation().moveTo(speler, SNELHEID);
        } else {
            guh.getNavigation().stop();
        }
    }
}
