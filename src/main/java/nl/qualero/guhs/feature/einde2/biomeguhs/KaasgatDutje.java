package nl.qualero.guhs.feature.einde2.biomeguhs;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.knus.GuhHooks;

/**
 * Een <em>middagdutje</em> in een holletje. Af en toe zoekt een tamme korstguh
 * een gat in de buurt, loopt erheen en doet daar opgerold een dutje.
 */
public class KaasgatDutje extends Goal {

    /** Eén kans op zoveel per tick dat ze een gat gaat zoeken. */
    public static final int KANS = 1800;
    /** Wijdte waarin ze een holletje zoekt. */
    public static final int ZOEK = 8;
    /** Hoe lang ze loopt voor ze het opgeeft. */
    public static final int LOOP_TICKS = 200;
    /** Minimale duur van het dutje; daar komt willekeurig tot nog eens zoveel bij. */
    public static final int DUTJE = 400;

    private final GuhEntity guh;
    @Nullable
    private BlockPos gat;
    private int loopt;
    private int slaapt;

    public KaasgatDutje(GuhEntity guh) {
        this.guh = guh;
        // Claiming MOVE, LOOK and JUMP keeps other goals that use those controls from running
        // during the walk and the nap.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    private boolean mag() {
        return guh.getVariant() == GuhVariant.KORSTGUH
                && Trucs.tam(guh)
                && !guh.isOrderedToSit()
                && !guh.isVehicle()
                && !guh.isPassenger()
                && !guh.isLeashed()
                && !guh.isBaby();
    }

    @Override
    public boolean canUse() {
        // The cheap state checks and the 1-in-1800 draw come before zoekGat, so the block scan of
        // 17 x 5 x 17 = 1445 positions only runs on rare ticks.
        if (!mag() || Trucs.doet(guh) || GuhHooks.isBezig(guh) || guh.getRandom().nextInt(KANS) != 0) {
            return false;
        }
        // start() uses gat without a null check, so it is only safe because canUse returns true
        // only when this is non-null.
        this.gat = zoekGat(guh.level(), guh.blockPosition(), ZOEK);
        return this.gat != null;
    }

    @Override
    public void start() {
        this.loopt = LOOP_TICKS;
        this.slaapt = 0;
        guh.getNavigation().moveTo(gat.getX() + 0.5, gat.getY(), gat.getZ() + 0.5, 1.0);
    }

    @Override
    public boolean canContinueToUse() {
        if (gat == null || !mag()) {
            return false;
        }
        // Tijdens het dutje zolang ze opgerold is, anders zolang de looptijd loopt.
        return slaapt > 0 ? Korstbal.opgerold(guh) : loopt > 0;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        // Al aan het slapen: aftellen.
        if (slaapt > 0) {
            // Clearing gat here makes canContinueToUse return false, which ends the goal through
            // stop().
            if (--slaapt == 0) {
                // dutje voorbij
                gat = null;
            }
            return;
        }
        this.loopt--;
        // Bij het gat: gaan slapen.
        if (guh.position().distanceToSqr(Vec3.atBottomCenterOf(gat)) < 0.8 * 0.8) {
            // The nap lasts between 400 and 799 ticks.
            slaapt = DUTJE + guh.getRandom().nextInt(DUTJE);
            slaap(guh, slaapt);
        } else if (guh.getNavigation().isDone()) {
            // If the path ends short of the hole, walk there again. Only loopt limits how long she
            // keeps trying.
            guh.getNavigation().moveTo(gat.getX() + 0.5, gat.getY(), gat.getZ() + 0.5, 1.0);
        }
    }

    @Override
    public void stop() {
        // Niet opgerold blijven liggen als het doel stopt.
        if (slaapt > 0 || GuhHooks.heeft(guh, 4096)) {
            Korstbal.rolUit(guh);
            GuhHooks.bezig(guh, 0);
        }
        gat = null;
        slaapt = 0;
    }

    /** Laat de guh opgerold slapen voor {@code ticks}. */
    public static void slaap(GuhEntity guh, int ticks) {
        guh.getNavigation().stop();
        Korstbal.rolOp(guh, ticks);
        // 4096: de dutje-vlag
        GuhHooks.zet(guh, 4096, true);
        GuhHooks.bezig(guh, ticks);
    }

    /** Het dichtstbijzijnde holletje rond {@code bij} (of {@code null}). */
    @Nullable
    public static BlockPos zoekGat(Level level, BlockPos bij, int straal) {
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        // betweenClosed reuses one mutable position, so a kept result has to be copied with
        // immutable().
        for (BlockPos p : BlockPos.betweenClosed(
                bij.offset(-straal, -2, -straal), bij.offset(straal, 2, straal))) {
            double d = p.distSqr(bij);
            // Distance is checked first because it is cheapest. isLoaded keeps the scan from
            // reading unloaded chunks. Because the comparison is strict, the first position found
            // wins a tie.
            if (d < bestD && level.isLoaded(p) && isGat(level, p)) {
                best = p.immutable();
                bestD = d;
            }
        }
        return best;
    }

    /** Een holletje: twee open blokken (voeten + hoofd), vaste grond eronder, geen vloeistof. */
    public static boolean isGat(Level level, BlockPos p) {
        if (!vrij(level, p) || !vrij(level, p.above())) {
            return false;
        }
        // There must be something solid under the feet, and the feet block must not hold fluid.
        if (vrij(level, p.below()) || !level.getFluidState(p).isEmpty()) {
            return false;
        }
        // Omsloten genoeg: minstens drie van de vier zijkanten vol.
        int wanden = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (!vrij(level, p.relative(d))) {
                wanden++;
            }
        }
        // A fully enclosed spot with four walls also counts.
        return wanden >= 3;
    }

    private static boolean vrij(Level level, BlockPos p) {
        // Anything without a collision shape, such as plants, counts as open.
        return level.getBlockState(p).getCollisionShape(level, p).isEmpty();
    }
}
