/*
 * Defines a chore in which a resident foams up a tub that has no foam yet. stand and zoek both use
 * zonderSchuim to pick out unfoamed tubs among the positions KlusGebied gives for "blub_badje".
 * zoek hands one chosen tub to Taak, whose begin adds a claim, a walk, an 80-tick work phase and a
 * final foaming step, in that order.
 */
package nl.qualero.guhs.feature.blub.klus;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.blub.BlubFeature;
import nl.qualero.guhs.feature.blub.BlubGeluid;
import nl.qualero.guhs.feature.blub.BlubGuhEntity;
import nl.qualero.guhs.feature.huisje.Huisje;
import nl.qualero.guhs.feature.huisje.KlusStand;
import nl.qualero.guhs.feature.huisje.KlusTaak;
import nl.qualero.guhs.feature.klusjes.KlusGebied;
import nl.qualero.guhs.feature.klusjes.StappenTaak;

/**
 * Een bewoner schuimt een leeg badje in het huisje op.
 */
public class BadKlus extends BlubKlusjes.BlubKlus {

    public static final String ID = "blub_bad";

    /** Ticks dat schuimen duurt. */
    public static final int KLAARMAAK_TICKS = 80;

    BadKlus() {
        super(ID, () -> new ItemStack(BlubFeature.BADJE_ITEM.get()), 400);
    }

    /**
     * True only for a tub block whose SCHUIM is false; any other block, including one that has
     * replaced the tub, gives false.
     */
    static boolean zonderSchuim(ServerLevel level, BlockPos p) {
        BlockState s = level.getBlockState(p);
        return s.getBlock() instanceof BlubBadjeBlock && !s.getValue(BlubBadjeBlock.SCHUIM);
    }

    @Override
    public KlusStand stand(ServerLevel level, Huisje huisje) {
        List<BlockPos> badjes = KlusGebied.van(level, huisje, "blub_badje");
        if (badjes.isEmpty()) return KlusStand.nee("geen_badje", 0);
        long leeg = badjes.stream().filter(p -> zonderSchuim(level, p)).count();
        // Example: three tubs with one unfoamed give ja("klaarmaken", 1); three tubs all foamed
        // give straks("schuim", 3), because the count then falls back to the total.
        return leeg > 0 ? KlusStand.ja("klaarmaken", (int) leeg) : KlusStand.straks("schuim", badjes.size());
    }

    @Nullable
    @Override
    public KlusTaak zoek(ServerLevel level, Huisje huisje, Mob bewoner) {
        BlockPos p = KlusGebied.kies(level, huisje, "blub_badje", bewoner,
                q -> zonderSchuim(level, q));
        return p == null ? null : new Taak(level, huisje, bewoner, p);
    }

    private class Taak extends StappenTaak {
        private final BlockPos badje;

        Taak(ServerLevel level, Huisje huisje, Mob mob, BlockPos badje) {
            super(level, huisje, mob, BadKlus.this);
            this.badje = badje;
        }

        @Override
        protected void begin() {
            claim(badje, 600);
            erbij(loop(badje, 1.6));
            // The callback gets a tick counter t: it makes bubbles on every tenth value and plays
            // the bathing sound when t is 1, 31, 61 and so on, the sound only for a BlubGuhEntity.
            erbij(werk(KLAARMAAK_TICKS, Vec3.atCenterOf(badje), t -> {
                if (t % 10 == 0) BlubBadjeBlock.bubbels(level, badje, 4);
                if (t % 30 == 1 && mob instanceof BlubGuhEntity b)
                    BlubGeluid.KLUS_BADDEREN.speel(b);
            }));
            erbij(doe(() -> {
                // The tub is checked again because time passes between choosing it and this step;
                // if it was foamed or removed meanwhile, the step ends without setting aantal or
                // calling gelukt.
                if (!zonderSchuim(level, badje)) return; // al geschuimd of weg
                BlubBadjeBlock.schuim(level, badje);
                aantal = 1;
                gelukt();
            }));
        }
    }
}
