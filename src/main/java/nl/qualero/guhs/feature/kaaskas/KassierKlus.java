/*
 * A job for guh residents that picks ripe crops inside kaaskas blocks. The kaaskas cores are found
 * through the huisje's job area under the KAS key. The static filter kas decides which cores
 * count, and stand, zoek and the task all use it. stand sums ripe and growing crops to report the
 * job's state. zoek picks a core with ripe crops and builds a Taak. The Taak claims the core,
 * walks to it, plays a work animation, then picks up to KASSIER_PER_KEER ripe crops and keeps the
 * drops through pak.
 */
package nl.qualero.guhs.feature.kaaskas;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.huisje.Huisje;
import nl.qualero.guhs.feature.huisje.KlusStand;
import nl.qualero.guhs.feature.huisje.KlusTaak;
import nl.qualero.guhs.feature.klusjes.BasisKlus;
import nl.qualero.guhs.feature.klusjes.FarmenKlus;
import nl.qualero.guhs.feature.klusjes.KlusGebied;
import nl.qualero.guhs.feature.klusjes.StappenTaak;
import nl.qualero.guhs.feature.wereld.Bescherming;

/**
 * De klus van de kassier: de rijpe gewassen in de kaaskas plukken.
 */
public class KassierKlus extends BasisKlus {

    public static final String ID = "kassier";
    public static final String KAS = "kaaskas_kern";
    public static final int PLUK_TICKS = 30;

    KassierKlus() {
        super(ID, () -> new ItemStack((ItemLike) KaaskasFeature.KAASKAS_ITEM.get()), 200);
    }

    @Override
    public boolean kan(Mob bewoner) {
        return isGuh(bewoner);
    }

    @Override
    public String doeners() {
        return "guhs";
    }

    /** De kas op deze plek, als die van dit huis of van niemand is en niet beschermd; anders null. */
    @Nullable
    static KaaskasBlockEntity kas(ServerLevel level, Huisje h, BlockPos kern) {
        // Rejects unloaded positions, non-kaaskas block entities, removed ones, a kas owned by
        // someone other than the huisje's owner, and protected spots. A kas with no owner passes
        // the owner check.
        if (!level.isLoaded(kern)
                || !(level.getBlockEntity(kern) instanceof KaaskasBlockEntity kas)
                || kas.isRemoved()
                || kas.eigenaar() != null && !kas.eigenaar().equals(h.eigenaar())
                || Bescherming.beschermd(level, kern)) {
            return null;
        }
        return kas;
    }

    /** De bruikbare kassen in het klusgebied van het huis. */
    public static List<KaaskasBlockEntity> kassen(ServerLevel level, Huisje h) {
        List<KaaskasBlockEntity> uit = new ArrayList<>();
        for (BlockPos p : KlusGebied.van(level, h, KAS)) {
            KaaskasBlockEntity kas = kas(level, h, p);
            if (kas != null) {
                uit.add(kas);
            }
        }
        return uit;
    }

    @Override
    public KlusStand stand(ServerLevel level, Huisje huisje) {
        // Three outcomes. With ripe crops anywhere it is ja with the ripe count; e.g. kassen
        // holding 2 and 3 ripe give ja("rijp", 5). With only unripe crops it is straks with the
        // crop count. With no crops it is nee with the number of kassen.
        List<KaaskasBlockEntity> kassen = kassen(level, huisje);
        if (kassen.isEmpty()) {
            return KlusStand.nee("geen", 0);
        }
        int rijp = 0;
        int gewassen = 0;
        for (KaaskasBlockEntity kas : kassen) {
            rijp += kas.rijp(level).size();
            gewassen += kas.gewassen(level).size();
        }
        if (rijp > 0) {
            return KlusStand.ja("rijp", rijp);
        }
        return gewassen > 0 ? KlusStand.straks("groeit", gewassen) : KlusStand.nee("leeg", kassen.size());
    }

    @Override
    @Nullable
    public KlusTaak zoek(ServerLevel level, Huisje huisje, Mob bewoner) {
        // Only cores that pass kas and have at least one ripe crop can be chosen. A null result
        // means no task.
        BlockPos kern = KlusGebied.kies(level, huisje, KAS, bewoner,
                p -> {
                    KaaskasBlockEntity kas = kas(level, huisje, p);
                    return kas != null && !kas.rijp(level).isEmpty();
                });
        return kern == null ? null : new Taak(level, huisje, bewoner, kern);
    }

    private class Taak extends StappenTaak {

        private final BlockPos kern;

        Taak(ServerLevel level, Huisje huisje, Mob mob, BlockPos kern) {
            super(level, huisje, mob, KassierKlus.this);
            this.kern = kern;
        }

        @Override
        protected void begin() {
            claim(kern, 600);
            erbij(loop(kern, 2.5));
            // A 30-tick work step at the core's centre; the mob swings its main hand whenever t is
            // a multiple of 8.
            erbij(werk(PLUK_TICKS, Vec3.atCenterOf(kern), t -> {
                if (t % 8 == 0) {
                    mob.swing(InteractionHand.MAIN_HAND);
                }
            }));
            erbij(doe(this::pluk));
        }

        private void pluk() {
            // The kas is checked again because it may have been removed, claimed or protected
            // while the mob walked. In that case the task is broken off.
            KaaskasBlockEntity kas = KassierKlus.kas(level, huisje, kern);
            if (kas == null) {
                afbreken();
                return;
            }
            int n = 0;
            for (BlockPos p : kas.rijp(level)) {
                // Picks at most 24 crops per run; any further ripe crops wait for a later task.
                if (n >= KaaskasGetallen.KASSIER_PER_KEER) {
                    break;
                }
                for (ItemStack d : FarmenKlus.oogst(level, p, mob)) {
                    pak(d);
                }
                n++;
            }
            // gelukt is called only if something was picked, with aantal set to the number of
            // crops.
            if (n > 0) {
                aantal = n;
                gelukt();
            }
        }
    }
}
