package nl.qualero.guhs.feature.einde2.biomeguhs;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.einde2.biomes.E2BiomesFeature;
import nl.qualero.guhs.feature.knus.GuhHooks;
import nl.qualero.guhs.quest.GuhAdvancements;

/**
 * De <strong>kristalneus</strong>: een tamme kristalguh vindt hooguit eens per
 * speldag een kristalkaasbrokje, zolang haar baas in de buurt is.
 */
public final class Kristalneus {

    /** Opgeslagen speldag (plus één) van de laatste vondst. */
    public static final String DAG = "guhs_einde2_biomeguhs_brokdag";

    /** Om de zoveel ticks een kans (10 s). */
    public static final int STAP = 200;

    /** Kans van één op zoveel per stap. */
    public static final int KANS = 20;

    /** Zo dichtbij moet de baas zijn. */
    public static final double BAAS_BIJ = 16.0;

    /** De huidige speldag. */
    public static long vandaag(GuhEntity guh) {
        // One game day is 24000 ticks of game time.
        return guh.level().getGameTime() / 24000L;
    }

    /** Mag deze kristalguh nu iets vinden? */
    public static boolean magVinden(GuhEntity guh) {
        // DAG stores day + 1, so the default 0 from getLongOr never matches day 0. A stored value
        // of 1 still blocks only day 0.
        return guh.getVariant() == GuhVariant.KRISTALGUH
                && Trucs.tam(guh)
                && guh.onGround()
                && !guh.isPassenger()
                && !guh.isBaby()
                && !GuhHooks.heeft(guh, 4096)
                && Trucs.baasBij(guh, BAAS_BIJ) != null
                && guh.getPersistentData().getLongOr(DAG, 0L) != vandaag(guh) + 1L;
    }

    /**
     * Laat haar een brokje vinden. Geeft {@code true} als dat gebeurde.
     */
    public static boolean vind(GuhEntity guh) {
        if (!magVinden(guh) || !(guh.level() instanceof ServerLevel level)) {
            return false;
        }
        // The day is recorded before the drop, so the rest of the code cannot give a second find
        // on the same day.
        guh.getPersistentData().putLong(DAG, vandaag(guh) + 1L);
        ItemEntity brokje = new ItemEntity(level, guh.getX(), guh.getY() + 0.3, guh.getZ(),
                new ItemStack(E2BiomesFeature.KRISTALKAAS_BROKJE.get()));
        brokje.setDeltaMovement(0.0, 0.2, 0.0);
        // 20 ticks is one second before anyone can pick it up.
        brokje.setPickUpDelay(20);
        level.addFreshEntity(brokje);
        level.sendParticles(ParticleTypes.WAX_ON, guh.getX(), guh.getY() + 0.4, guh.getZ(),
                14, 0.35, 0.3, 0.35, 0.0);
        Trucs.geluid(guh, E2BiomeguhsFeature.KRISTALGUH_VONDST.get(), 0.9F, 1.0F);
        guh.triggerAnim("action", "happy");

        ServerPlayer baas = Trucs.baas(guh);
        if (baas != null) {
            Trucs.meld(baas, guh, "brokje");
            GuhAdvancements.grant(baas, "einde2_biomeguhs_brokje");
        }
        return true;
    }

    static void serverTick(GuhEntity guh) {
        // A check every 200 ticks with a 1-in-20 chance gives on average one find per 4000 ticks
        // while the conditions hold. There is still at most one per day.
        if ((guh.tickCount + guh.getId()) % STAP != 0) {
            return;
        }
        // The chance is drawn first. vind then checks all the conditions.
        if (guh.getRandom().nextInt(KANS) == 0) {
            vind(guh);
        }
    }

    private Kristalneus() {
    }
}
