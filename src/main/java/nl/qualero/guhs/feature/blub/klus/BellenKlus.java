/*
 * Defines a chore in which a resident blows bubbles over up to three growing crops, each of which
 * may then age one step. zoek picks the crops one at a time through KlusGebied.kies, and Taak
 * visits them in that order. besproei does the particles and the random growth, and it is public
 * and static so it can also be called without a task.
 */
package nl.qualero.guhs.feature.blub.klus;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.CropBlock;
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
 * Een bewoner blaast bellen over een paar groeiende gewassen; elk gewas
 * groeit met een kans een stap verder.
 */
public class BellenKlus extends BlubKlusjes.BlubKlus {

    public static final String ID = "blub_bellen";

    /** Hoeveel planten per keer, en hoe lang per plant geblazen wordt. */
    public static final int PER_KEER = 3;
    public static final int BLAAS_TICKS = 50;

    /** Kans in procenten dat een plant een stap groeit. */
    public static final int KANS_PROCENT = 50;

    BellenKlus() {
        super(ID, () -> new ItemStack(BlubFeature.KLUS_ICONEN.get("bellen").get()), 400);
    }

    @Override
    public KlusStand stand(ServerLevel level, Huisje huisje) {
        // Counts every position tagged "blub_groeiend" without calling groeit, so a fully grown
        // crop still counts here while zoek would skip it.
        int n = KlusGebied.van(level, huisje, "blub_groeiend").size();
        return n > 0 ? KlusStand.ja("gewassen", n) : KlusStand.nee("geen", 0);
    }

    @Nullable
    @Override
    public KlusTaak zoek(ServerLevel level, Huisje huisje, Mob bewoner) {
        List<BlockPos> plekken = new ArrayList<>();
        for (int i = 0; i < PER_KEER; i++) {
            // The filter skips positions already in plekken, so the picks are all different; if
            // kies finds nothing, the loop stops early and a shorter list is used.
            BlockPos p = KlusGebied.kies(level, huisje, "blub_groeiend", bewoner,
                    q -> !plekken.contains(q) && groeit(level.getBlockState(q)));
            if (p == null) break;
            plekken.add(p);
        }
        return plekken.isEmpty() ? null : new Taak(level, huisje, bewoner, plekken);
    }

    static boolean groeit(BlockState s) {
        // A crop at its maximum age does not count, and neither does any block that is not a
        // CropBlock.
        return s.getBlock() instanceof CropBlock crop && !crop.isMaxAge(s);
    }

    /** Besproeit één plek; geeft true als het gewas een stap groeide. */
    public static boolean besproei(ServerLevel level, BlockPos p, int kansProcent) {
        double x = p.getX() + 0.5D, y = p.getY() + 0.9D, z = p.getZ() + 0.5D;
        // The particles are sent every time, also when the crop does not grow or the block is no
        // longer a crop.
        level.sendParticles(ParticleTypes.BUBBLE_POP, x, y, z, 12, 0.35D, 0.2D, 0.35D, 0.02D);
        level.sendParticles(ParticleTypes.SPLASH, x, p.getY() + 0.6D, z, 6, 0.3D, 0.1D, 0.3D, 0.05D);
        BlockState s = level.getBlockState(p);
        if (groeit(s) && s.getBlock() instanceof CropBlock crop
                && level.getRandom().nextInt(100) < kansProcent) {
            // groeit already guarantees an age below the maximum, so the min only guards the cap;
            // flag 2 sends the change to clients.
            level.setBlock(p, crop.getStateForAge(Math.min(crop.getMaxAge(), crop.getAge(s) + 1)), 2);
            return true;
        }
        return false;
    }

    private class Taak extends StappenTaak {
        private final List<BlockPos> plekken;

        Taak(ServerLevel level, Huisje huisje, Mob mob, List<BlockPos> plekken) {
            super(level, huisje, mob, BellenKlus.this);
            this.plekken = plekken;
        }

        @Override
        protected void begin() {
            // Each crop gets its own claim, walk, blowing phase and growth step, so a list of
            // three crops adds twelve steps.
            for (BlockPos p : plekken) {
                claim(p, 400);
                erbij(loop(p, 1.8));
                erbij(werk(BLAAS_TICKS, Vec3.atCenterOf(p), t -> {
                    if (t % 10 == 0) level.sendParticles(ParticleTypes.BUBBLE_POP, p.getX() + 0.5D,
                            p.getY() + 1.1D, p.getZ() + 0.5D, 4, 0.3D, 0.1D, 0.3D, 0.02D);
                    // The sound plays once per crop, on the first tick of its blowing phase, and
                    // only for a BlubGuhEntity.
                    if (t == 1 && mob instanceof BlubGuhEntity b)
                        BlubGeluid.KLUS_BESPROEIEN.speel(b);
                }));
                // aantal goes up and gelukt is called for every crop that is blown on, whatever
                // besproei returns.
                erbij(doe(() -> {
                    besproei(level, p, KANS_PROCENT);
                    aantal++;
                    gelukt();
                }));
            }
        }
    }
}
