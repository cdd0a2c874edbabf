package nl.qualero.guhs.feature.einde2.biomeguhs;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.gids.GidsFeature;
import nl.qualero.guhs.feature.verhaal.VariantGedrag;

public final class Duingraver implements VariantGedrag {
    /** Zoveel ticks stilstaan op zand voordat de guh zich ingraaft. */
    public static final int STIL_TICKS = 60;
    /** Is de baas verder weg dan dit, dan graaft de guh uit. */
    public static final double WEG_AFSTAND = 7.0;

    /**
     * Weak keys let unloaded or removed guhs drop out of the map. The int[1] is a counter that
     * changes in place without another put.
     */
    private static final Map<GuhEntity, int[]> STIL = Collections.synchronizedMap(new WeakHashMap<>());

    public static boolean ingegraven(GuhEntity guh) {
        // Only a duinguh counts as buried, whatever the Trucs flag says for other variants.
        return guh.getVariant() == GuhVariant.DUINGUH && Trucs.doet(guh);
    }

    public static boolean opZand(GuhEntity guh) {
        return zand(guh) != null;
    }

    /** De kruimelzand-blok in of onder de guh — of `null` als daar geen is. */
    @Nullable
    private static BlockState zand(GuhEntity guh) {
        BlockPos pos = guh.blockPosition();
        BlockState hier = guh.level().getBlockState(pos);
        if (Biomeguhs.isKruimelzand(hier)) {
            return hier;
        }
        // The second look 0.2 below the feet finds full sand blocks the guh stands on. The first
        // look finds the half layer it stands in.
        pos = BlockPos.containing(guh.getX(), guh.getY() - 0.2, guh.getZ());
        BlockState onder = guh.level().getBlockState(pos);
        return Biomeguhs.isKruimelzand(onder) ? onder : null;
    }

    /** Graaf 'm in. `false` als er geen zand is, of 'ie er al in graaft. */
    public static boolean graafIn(GuhEntity guh) {
        BlockState zand = zand(guh);
        if (zand == null || Trucs.doet(guh)) {
            return false;
        }
        // The flag is set before the effects, so a second call returns false at once.
        Trucs.zet(guh, true);
        guh.getNavigation().stop();
        Trucs.geluid(guh, E2BiomeguhsFeature.DUINGUH_GRAAF.get(), 0.9f, 1.0f);
        stof(guh, zand, 24);
        // de baas binnen 16 blok krijgt de gids-vermelding
        ServerPlayer baas = Trucs.baasBij(guh, 16);
        if (baas != null) {
            GidsFeature.grant(baas, "guheinde/einde2_biomeguhs_oortjes");
        }
        return true;
    }

    /** Graaf 'm uit, met geluid en stof. De stil-teller wordt altijd gewist. */
    public static void graafUit(GuhEntity guh) {
        // The counter is cleared even when the guh was not buried.
        STIL.remove(guh);
        if (!Trucs.doet(guh)) {
            return;
        }
        Trucs.zet(guh, false);
        Trucs.geluid(guh, E2BiomeguhsFeature.DUINGUH_PLOP.get(), 0.9f, guh.getVoicePitch());
        // Dust only appears if there is still sand under the guh.
        BlockState zand = zand(guh);
        if (zand != null) {
            stof(guh, zand, 12);
        }
    }

    /** Zandstof-deeltjes rond de guh. */
    private static void stof(GuhEntity guh, BlockState zand, int n) {
        if (guh.level() instanceof ServerLevel level) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, zand),
                    guh.getX(), guh.getY() + 0.1, guh.getZ(), n, 0.3, 0.1, 0.3, 0.05);
        }
    }

    /** Een tamme guh op zand graaft zich in na [STIL_TICKS] stilstaan, en graaft weer uit als de baas
     *  te ver weg is of hij aangelijnd is. */
    static void serverTick(GuhEntity guh) {
        boolean in = Trucs.doet(guh);
        if (!Trucs.tam(guh) || guh.isVehicle() || guh.isPassenger() || !opZand(guh)) {
            // niet (meer) van toepassing: uitgraven en de stil-teller vergeten
            if (in) {
                graafUit(guh);
            }
            STIL.remove(guh);
            return;
        }

        ServerPlayer baas = Trucs.baas(guh);
        // A sitting guh never treats its owner as away. Distances are compared squared: 7 × 7 =
        // 49.
        boolean baasWeg = baas != null && !guh.isOrderedToSit() && baas.distanceToSqr(guh) > Duingraver.WEG_AFSTAND * Duingraver.WEG_AFSTAND;

        if (in) {
            if (baasWeg || guh.isLeashed()) {
                graafUit(guh);
            } else {
                guh.getNavigation().stop(); // ín het zand wandelt-ie niet
            }
            return;
        }

        int[] stil = STIL.computeIfAbsent(guh, g -> new int[1]);
        // 0.0004 is a horizontal speed of 0.02 blocks per tick, squared. A path that is still
        // running also counts as moving.
        boolean beweegt = guh.getDeltaMovement().horizontalDistanceSqr() > 0.0004 || !guh.getNavigation().isDone();
        // Moving, an absent owner or being airborne resets the count, so burying needs 60 still
        // ticks in a row.
        stil[0] = beweegt || baasWeg || !guh.onGround() ? 0 : stil[0] + 1;
        if (stil[0] >= Duingraver.STIL_TICKS) {
            // The counter is reset first. If graafIn refuses, counting starts over.
            stil[0] = 0;
            Duingraver.graafIn(guh);
        }
    }

    /** Modifier op de movement-efficiency zolang de guh op kruimelzand staat. */
    public static final Identifier ZAND_VLOT = Guhs.id("einde2_biomeguhs_duinguh_zand");

    @Override
    public void tick(GuhEntity guh) {
        BlockState zand = zand(guh);
        // op zand geldt de guh als vastzittend in het blok
        if (zand != null) {
            guh.makeStuckInBlock(zand, Vec3.ZERO);
        }
        AttributeInstance vlot = guh.getAttribute(Attributes.MOVEMENT_EFFICIENCY);
        if (vlot == null) {
            return;
        }
        boolean heeft = vlot.hasModifier(ZAND_VLOT);
        // The modifier is added or removed only when the state changes, so it never stacks. Being
        // transient, it is not saved.
        if (zand != null && !heeft) {
            vlot.addTransientModifier(new AttributeModifier(ZAND_VLOT, 1.0, AttributeModifier.Operation.ADD_VALUE));
        } else if (zand == null && heeft) {
            vlot.removeModifier(ZAND_VLOT);
        }
    }
}
