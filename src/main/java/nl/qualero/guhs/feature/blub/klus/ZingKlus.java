/*
 * The singing chore gives a Blub, during its huisje's evening, a task at most once per game day:
 * walk to the huisje, sing there for 480 ticks with note particles, then give UITGERUST to the
 * living residents near the huisje. stand only looks at the dagdeel: JA in the evening, straks
 * otherwise. zoek also compares the Blub's stored day with today, so the same Blub is not offered
 * a second song that day. The day is written only in the last step of the task.
 */
package nl.qualero.guhs.feature.blub.klus;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.band.Band;
import nl.qualero.guhs.feature.blub.BlubFeature;
import nl.qualero.guhs.feature.blub.BlubGeluid;
import nl.qualero.guhs.feature.blub.BlubGuhEntity;
import nl.qualero.guhs.feature.huisje.Huisje;
import nl.qualero.guhs.feature.huisje.HuisjeGoal;
import nl.qualero.guhs.feature.huisje.KlusStand;
import nl.qualero.guhs.feature.huisje.KlusTaak;
import nl.qualero.guhs.feature.kamperen.KamperenFeature;
import nl.qualero.guhs.feature.klusjes.StappenTaak;
import nl.qualero.guhs.feature.knus.Dagdeel;
import nl.qualero.guhs.world.GuhTime;

/**
 * "Blub zingt een liedje voor de bewoners van haar huisje": 's avonds,
 * één keer per dag; daarna zijn de bewoners uitgerust
 * ([KamperenFeature.UITGERUST]).
 */
public class ZingKlus extends BlubKlusjes.BlubKlus {

    public static final String ID = "blub_zingen";
    /** Hoe lang de zang van het huisje nawerkt. */
    public static final int UITGERUST = 24_000;

    /**
     * Persistent-data key on the singing Blub; it holds the value of dag() from the day it last
     * finished singing.
     */
    static final String GEZONGEN_DAG = "guhs_blub_gezongen_dag";

    ZingKlus() {
        // 200 is passed through to BasisKlus as the chore's wait value, and the icon comes from
        // the "liedje" entry of KLUS_ICONEN.
        super(ID, () -> new ItemStack(BlubFeature.KLUS_ICONEN.get("liedje").get()), 200);
    }

    static long dag(ServerLevel level) {
        // The day index always comes from the overworld's day time, even for a huisje in another
        // level; 24,000 ticks make one day, so a day time of 50,500 gives day 2, and floorDiv
        // rounds a negative time down rather than toward zero.
        return Math.floorDiv(GuhTime.dayTime(level.getServer().overworld()), 24_000L);
    }

    static boolean avond(ServerLevel level, Huisje huisje) {
        return HuisjeGoal.dagdeel(level, huisje) == Dagdeel.AVOND;
    }

    @Override
    public KlusStand stand(ServerLevel level, Huisje huisje) {
        return avond(level, huisje)
                ? KlusStand.ja("avond", 0) : KlusStand.straks("avond", 0);
    }

    @Override
    @Nullable
    public KlusTaak zoek(ServerLevel level, Huisje huisje, Mob bewoner) {
        // The stored day defaults to -1, so a Blub that never sang is offered the task; one that
        // sang on day 2 is refused again until dag() returns 3.
        if (avond(level, huisje)
                && bewoner.getPersistentData().getLongOr(GEZONGEN_DAG, -1) != dag(level)) {
            return new Taak(level, huisje, bewoner);
        }
        return null;
    }

    /** Het echte uitrusten, zodra het liedje klaar is; telt de uitgeruste bewoners. */
    public static int uitrusten(ServerLevel level, Huisje huisje) {
        // The search covers the huisje's area widened by 8 blocks on each side, and keeps only
        // living guhs whose Band id is in the resident list; residents farther away get nothing.
        List<GuhEntity> guhs = level.getEntitiesOfClass(GuhEntity.class,
                huisje.gebied().inflate(8),
                g -> g.isAlive() && huisje.bewoners().contains(Band.id(g)));
        for (GuhEntity g : guhs) {
            // The effect lasts UITGERUST ticks (one full day) at amplifier 0, is not ambient, and
            // shows both particles and an icon.
            g.addEffect(new MobEffectInstance(
                    KamperenFeature.UITGERUST, UITGERUST, 0, false, true, true));
            // With a count of 0 the offset values are used as a single particle's motion, and for
            // notes the random first value sets the colour.
            level.sendParticles(ParticleTypes.NOTE, g.getX(), g.getY() + g.getBbHeight() + 0.3,
                    g.getZ(), 0, level.getRandom().nextFloat(), 0, 0, 1);
        }
        // The number of rested guhs becomes the task's aantal.
        return guhs.size();
    }

    /**
     * Not static, so the constructor can hand ZingKlus.this to StappenTaak as the owning chore.
     */
    private class Taak extends StappenTaak {

        Taak(ServerLevel level, Huisje huisje, Mob mob) {
            super(level, huisje, mob, ZingKlus.this);
        }

        @Override
        protected void begin() {
            // Steps are added in order: walk to the huisje with 3.0 as the range, sing for 480
            // ticks, then finish.
            erbij(loop(huisje.pos(), 3.0));
            erbij(werk(480, Vec3.atCenterOf(huisje.pos()), t -> {
                // The song plays once, on the first work tick, and only when the mob really is a
                // Blub, because BlubGeluid needs a BlubGuhEntity.
                if (t == 1 && mob instanceof BlubGuhEntity b) {
                    BlubGeluid.KLUS_ZINGEN.speel(b);
                }
                // A note particle every 15 ticks keeps the singing visible without sending one
                // every tick.
                if (t % 15 == 0) {
                    level.sendParticles(ParticleTypes.NOTE, mob.getX(),
                            mob.getY() + mob.getBbHeight() + 0.3, mob.getZ(), 0,
                            level.getRandom().nextFloat(), 0, 0, 1);
                }
            }));
            erbij(doe(() -> {
                // The day is stored before residents are looked up, so a song with no residents
                // nearby still counts as today's song.
                mob.getPersistentData().putLong(GEZONGEN_DAG, dag(level));
                aantal = uitrusten(level, huisje);
                gelukt();
            }));
        }
    }
}
