/*
 * Runs a chore in which a guh shears up to PER_KEER woolly sheep near the house in one task.
 * schaapjes collects living sheep that are tame or held, stand inside the house area and the test
 * zone, and are not on protected blocks. stand reports ja when an adult unshorn sheep exists,
 * straks when sheep exist but none qualify, and nee when there are none. zoek and each follow-up
 * use schaapje to take the nearest unclaimed candidate. Each round claims the sheep, walks after
 * it, holds it for 24 ticks and then shears it, keeping the wool.
 */
package nl.qualero.guhs.feature.klusjes;

import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.bio.Bio;
import nl.qualero.guhs.feature.bio.dieren.WolkenschaapjeEntity;
import nl.qualero.guhs.feature.huisje.Huisje;
import nl.qualero.guhs.feature.huisje.KlusStand;
import nl.qualero.guhs.feature.huisje.KlusTaak;

/**
 * Het "scheer-ronde"-klusje: per keer een rondje pluizige schaapjes bij het huisje scheren.
 * De guh loopt van schaapje naar schaapje, houdt het even stil en scheert het.
 */
public class ScherenKlus extends BasisKlus {

    /**
     * The most sheep sheared in one task; keer counts them against this limit.
     */
    public static final int PER_KEER = 3;

    public ScherenKlus() {
        super("scheren", () -> new ItemStack(Bio.item("wolkenpluis", Items.WHITE_WOOL)), 300);
    }

    @Override public boolean kan(net.minecraft.world.entity.Mob bewoner) { return isGuh(bewoner); }
    @Override public String doeners() { return "guhs"; }

    private static List<WolkenschaapjeEntity> schaapjes(ServerLevel level, Huisje huisje) {
        return level.getEntitiesOfClass(WolkenschaapjeEntity.class, huisje.gebied(),
                s -> s.isAlive() && (s.isTame() || s.isGehouden())
                        && huisje.inGebied(s.blockPosition())
                        && KlusGebied.inTest(huisje, s.position())
                        && !KlusGebied.beschermd(level, s.blockPosition()));
    }

    @Override
    public KlusStand stand(ServerLevel level, Huisje huisje) {
        List<WolkenschaapjeEntity> l = schaapjes(level, huisje);
        // Babies are excluded, so a pen that holds only lambs reports straks, not ja.
        long pluizig = l.stream().filter(s -> !s.isGeschoren() && !s.isBaby()).count();
        if (pluizig > 0) return KlusStand.ja("pluizig", (int) pluizig);
        // Geen pluizig schaapje: ofwel geen schaapjes, ofwel allemaal kaal.
        return l.isEmpty() ? KlusStand.nee("geen", 0) : KlusStand.straks("kaal", l.size());
    }

    /** Dichtstbijzijnde niet-geclaimde, pluizige volwassen schaapje. */
    @Nullable
    static WolkenschaapjeEntity schaapje(ServerLevel level, Huisje huisje, Vec3 bij) {
        // Skips sheep standing on a claimed block, so two guhs do not choose the same one. Picks
        // the smallest squared distance to bij and returns null when no sheep qualifies.
        return schaapjes(level, huisje).stream()
                .filter(s -> !s.isGeschoren() && !s.isBaby() && !KlusGebied.geclaimd(level, s.blockPosition()))
                .min(Comparator.comparingDouble(s -> s.position().distanceToSqr(bij)))
                .orElse(null);
    }

    @Nullable
    @Override
    public KlusTaak zoek(ServerLevel level, Huisje huisje, Mob bewoner) {
        WolkenschaapjeEntity s = schaapje(level, huisje, bewoner.position());
        return s == null ? null : new Taak(level, huisje, bewoner, s);
    }

    /** Loop erheen, knuffel en houd stil, scheer, en weer een ronde bij een ander. */
    private class Taak extends StappenTaak {
        private WolkenschaapjeEntity schaapje;
        private int keer;

        Taak(ServerLevel level, Huisje huisje, Mob mob, WolkenschaapjeEntity schaapje) {
            super(level, huisje, mob, ScherenKlus.this);
            this.schaapje = schaapje;
        }

        @Override
        protected void begin() { naar(schaapje); }

        private void naar(WolkenschaapjeEntity s) {
            schaapje = s;
            // The claim covers the block the sheep stands on when chosen, for 200. The sheep may
            // still walk off that block later.
            claim(s.blockPosition(), 200);
            // The supplier reads the field each time, so the walk follows the sheep's current
            // position.
            erbij(loopNaar(() -> schaapje, 1.9));
            // De knuffel: ~1.2s stil hangen, met af en toe hartjes
            erbij(werk(24, s.position().add(0, s.getBbHeight() * 0.7, 0), t -> {
                // The hold targets a point 70% up the sheep's height, taken where it stood when
                // queued. On ticks divisible by 8 it shows hearts and stops the sheep's navigation
                // so it stays put.
                if (t % 8 == 0 && schaapje != null) {
                    hartjes(schaapje, 1);
                    schaapje.getNavigation().stop();   // blijf stil terwijl 'ie vast zit
                }
            }));
            erbij(doe(this::scheer));
        }

        private void scheer() {
            WolkenschaapjeEntity s = schaapje;
            // Checks again, because during the walk and hold the sheep may have died, grown shorn,
            // or been sheared by someone else.
            if (s == null || !s.isAlive() || s.isGeschoren() || s.isBaby()) return;
            ItemStack pluis = s.scheer(null, level);
            pak(pluis);
            // aantal grows by the size of the wool stack, not by one per sheep.
            aantal += pluis.getCount();
            keer++;
            gelukt();
            if (keer < PER_KEER) {
                WolkenschaapjeEntity nog = schaapje(level, huisje, mob.position());
                // The next sheep must be within 10 blocks of the guh (squared distance ≤ 100).
                // Otherwise no further round is queued.
                if (nog != null && nog.distanceToSqr(mob) <= 10 * 10) naar(nog);
            }
        }
    }
}
