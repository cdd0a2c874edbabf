package nl.qualero.guhs.feature.slaapzorg;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.emotes.Emote;
import nl.qualero.guhs.feature.emotes.GuhEmotes;
import nl.qualero.guhs.feature.knus.Dagdeel;
import nl.qualero.guhs.feature.knus.GuhHooks;
import nl.qualero.guhs.feature.vadswoud.SleepInNestGoal;
import nl.qualero.guhs.feature.vadswoud.VadswoudFeature;
import nl.qualero.guhs.feature.wereldleven.Dagritme;
import nl.qualero.guhs.world.GuhTime;

/**
 * Hulpfuncties rond het slapen van een guh: of hij slaapt, inslapen, wakker worden en
 * hoe lang een slaapbeurt duurt.
 */
public final class Slapen {

    /** Blokken waarop een guh kan gaan liggen slapen. */
    public static final TagKey<Block> SLAAPPLEKKEN =
            TagKey.create(Registries.BLOCK, Guhs.id("guh_slaapplekken"));

    /** Game-tijd tot wanneer de guh slaapt. */
    static final String SLAAP_TOT = "guhs_slaapzorg_slaap_tot";
    static final String PLEK = "guhs_slaapzorg_plek";
    static final String ONTBIJT_DAG = "guhs_slaapzorg_ontbijt";

    /** Duur van een dutje overdag, in ticks. */
    public static final int DUTJE = 1_200; // 60 s

    public static final double LIEDJE_BEREIK = 8.0;

    public static final double MOBIEL_BEREIK = 6.0;

    /** Game-tijd waarop de guh gaat inslapen. */
    static final String INSLAAP_OM = "guhs_slaapzorg_inslaap_om";

    static final String SMAKKEN_OM = "guhs_slaapzorg_smakken_om";

    private Slapen() {}

    @Nullable
    public static Dagdeel dagdeel(final GuhEntity guh) {
        // May be null.
        return Dagritme.dagdeel(guh);
    }

    /** True bij elke vorm van slaap. */
    public static boolean slaapt(final GuhEntity guh) {
        // 4096 is het hook-bit voor de slaaptoestand
        return GuhHooks.heeft(guh, 4096)
                || SleepInNestGoal.isAsleep(guh)
                || guh.emotes.current() == Emote.SLAPEN
                || isIngezongen(guh)
                || SlaapplekGoal.slaaptInPlek(guh);
    }

    public static boolean isIngezongen(final GuhEntity guh) {
        // Asleep only while the stored time is strictly later than now; a missing key reads as 0,
        // which never counts.
        return guh.getPersistentData().getLongOr(SLAAP_TOT, 0L) > guh.level().getGameTime();
    }

    /** Een slaapplek uit de tag, met uitzondering van het guhnestje. */
    public static boolean isSlaapplek(final BlockState state) {
        // The guhnestje is refused even when it is in the tag.
        return state.is(SLAAPPLEKKEN) && !state.is(VadswoudFeature.GUHNESTJE.get());
    }

    /** Hoogte waarop een guh op dit blok ligt: de bovenkant van de vorm, hooguit een half blok. */
    public static double ligHoogte(final Level level, final BlockPos pos) {
        final VoxelShape hoed = level.getBlockState(pos).getCollisionShape(level, pos);
        // An empty shape lies at the block's own Y; a full block's top of 1.0 is capped to 0.5,
        // and a slab gives 0.5.
        return pos.getY() + (hoed.isEmpty() ? 0.0 : Math.min(0.5, hoed.max(Direction.Axis.Y)));
    }

    /** Aantal ticks tot de ochtend (dagtijd 23500), begrensd tussen 1200 en 13000. */
    static int totDeOchtend(final Level level) {
        // floorMod keeps a negative day time in 0..23999.
        final long vandaag = Math.floorMod(GuhTime.dayTime(level), 24_000L);
        // Ticks until day time 23500 in today's 24000-tick cycle, e.g. 13000 gives 10500, while
        // 23800 is already past it and gives 24000 - 23800 + 23500 = 23700.
        final long toDusk = vandaag < 23_500L ? 23_500L - vandaag : 24_000L - vandaag + 23_500L;
        // Clamped to 1200..13000, so the 23700 example sleeps only 13000 ticks, and a guh woken
        // near 23500 still sleeps at least 1200.
        return (int) Math.max(1_200L, Math.min(toDusk, 13_000L));
    }

    /** Laat de guh inslapen. True als dat gelukt is. */
    public static boolean slaapIn(final GuhEntity guh) {
        // Any of these refuses sleep without changing the guh.
        if (guh.level().isClientSide() || guh.isPassenger() || guh.isVehicle()
                || guh.getTarget() != null || guh.isInWater() || GuhHooks.isBezig(guh)) {
            return false;
        }
        final Dagdeel deel = dagdeel(guh);
        // Only evening and night sleep until morning; any other day part, including a null one,
        // gives a 1200-tick nap.
        final int ticks = (deel == Dagdeel.AVOND || deel == Dagdeel.NACHT) ? totDeOchtend(guh.level()) : 1_200;
        guh.getPersistentData().putLong(SLAAP_TOT, guh.level().getGameTime() + ticks);
        // Clears a pending planned sleep so it cannot start again after this one.
        guh.getPersistentData().remove(INSLAAP_OM);
        guh.emotes.stop();
        guh.getNavigation().stop();
        GuhHooks.zet(guh, 4096, true);
        guh.setInSittingPose(true);
        if (guh.level() instanceof ServerLevel sl) {
            sl.sendParticles(VadswoudFeature.GUH_ZZZ.get(), guh.getX(), guh.getY() + guh.getBbHeight() + 0.2, guh.getZ(),
                    1, 0.1, 0.05, 0.1, 0.0);
        }
        return true;
    }

    /** Plant het inslapen over het gegeven aantal ticks. */
    public static void slaapStraksIn(final GuhEntity guh, final int ticks) {
        // Overwrites any earlier planned time.
        guh.getPersistentData().putLong(INSLAAP_OM, guh.level().getGameTime() + ticks);
    }

    /** Maakt de guh wakker; gaapt alleen als hij echt sliep en gapen gevraagd is. */
    public static void wordWakker(final GuhEntity guh, final boolean gapen) {
        // Must be read before the keys below are removed, otherwise a real sleeper would never
        // yawn.
        final boolean was = guh.getPersistentData().contains(SLAAP_TOT) || GuhHooks.heeft(guh, 4096);
        guh.getPersistentData().remove(SLAAP_TOT);
        guh.getPersistentData().remove(INSLAAP_OM);
        SlaapplekGoal.wek(guh);
        GuhHooks.zet(guh, 4096, false);
        // A guh ordered to sit keeps its sitting pose.
        if (!guh.isOrderedToSit()) {
            guh.setInSittingPose(false);
        }
        if (was && gapen) {
            guh.emotes.start(Emote.GAPEN, false, GuhEmotes.Source.SELF);
        }
    }

    /** True als een tamme guh zijn baas kwijt is: weg, in een andere wereld of verder dan 24 blokken. */
    static boolean baasWeg(final GuhEntity guh) {
        if (!guh.isTame()) {
            return false;
        }
        final LivingEntity owner = guh.getOwner();
        // A missing owner counts as gone, as does an owner in another level or more than 24 blocks
        // away.
        return owner == null || owner.level() != guh.level() || owner.distanceTo(guh) > 24.0;
    }
}
