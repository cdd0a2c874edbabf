/*
 * Runs a chore in which a guh walks to flowers inside the house's area, picks them and keeps the
 * flower item. A task can chain up to PER_KEER picks. A shared static map stores, per dimension
 * and packed position, the game time a flower was last picked. rijp reads that map, so a spot is
 * skipped until RUST ticks have passed, and pluk writes to it. stand counts ripe flowers to report
 * yes, later or no, and zoek chooses the first flower. Each Taak round queues a walk, a work phase
 * and then pluk, which may start another round at a flower close by.
 */
package nl.qualero.guhs.feature.klusjes;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.huisje.Huisje;
import nl.qualero.guhs.feature.huisje.KlusStand;
import nl.qualero.guhs.feature.huisje.KlusTaak;

/**
 * De "bloemetjes-plukker": een guh plukt de bloemen in het gebied van het huisje.
 * Per (dimensie+bloem) wordt onthouden wanneer 'm geplukt is, zodat dezelfde bloem
 * pas na een rustperiode weer geplukt wordt.
 */
public class BloemetjesKlus extends BasisKlus {

    /**
     * The most flowers one task picks; keer counts them against this limit.
     */
    public static final int PER_KEER = 6;
    /** ~2 minuten voor dezelfde blom weer in de mand mag. */
    public static final int RUST = 2400;

    /** dimensie+bloem → gametijd waarop 'm het laatst geplukt werd. */
    private static final Map<String, Long> GEPLUKT = new ConcurrentHashMap<>();

    public BloemetjesKlus() {
        super("bloemetjes", () -> new ItemStack(Items.CORNFLOWER), 300);
    }

    @Override public boolean kan(net.minecraft.world.entity.Mob bewoner) { return isGuh(bewoner); }
    @Override public String doeners() { return "guhs"; }

    private static String sleutel(ServerLevel level, BlockPos p) {
        // Combines the dimension identifier with BlockPos.asLong, so the same coordinates in two
        // dimensions get separate cooldowns.
        return level.dimension().identifier() + "|" + p.asLong();
    }

    static boolean rijp(ServerLevel level, BlockPos p) {
        BlockState s = level.getBlockState(p);
        // Blocks without an item form and wither roses never count as ripe, even if guhbloem
        // accepts them.
        if (!KlusGebied.guhbloem(s) || s.getBlock().asItem() == Items.AIR || s.is(Blocks.WITHER_ROSE))
            return false;
        // A flower that was never picked gets a very low default time, so it counts as ripe. For
        // example, a flower picked at game time 1000 is ripe again from 3400.
        long laatst = GEPLUKT.getOrDefault(sleutel(level, p), Long.MIN_VALUE / 2);
        return laatst + RUST <= level.getGameTime();
    }

    @Override
    public KlusStand stand(ServerLevel level, Huisje huisje) {
        List<BlockPos> bloemen = KlusGebied.van(level, huisje, KlusGebied.Soort.BLOEM);
        // Unloaded positions are filtered out before rijp reads their block state.
        int klaar = (int) bloemen.stream().filter(p -> level.isLoaded(p) && rijp(level, p)).count();
        if (klaar > 0) return KlusStand.ja("bloemen", klaar);
        // If no flower exists the answer is nee. If flowers exist but all are cooling down, the
        // answer is straks with the total count.
        return bloemen.isEmpty() ? KlusStand.nee("geen", 0) : KlusStand.straks("later", bloemen.size());
    }

    @Nullable
    @Override
    public nl.qualero.guhs.feature.huisje.KlusTaak zoek(ServerLevel level, Huisje huisje, net.minecraft.world.entity.Mob bewoner) {
        BlockPos b = KlusGebied.kies(level, huisje, KlusGebied.Soort.BLOEM, bewoner, true,
                p -> rijp(level, p));
        return b == null ? null : new Taak(level, huisje, bewoner, b);
    }

    /**
     * Clears every cooldown, so each flower counts as ripe again.
     */
    public static void vergeet() { GEPLUKT.clear(); }

    private class Taak extends StappenTaak {
        private BlockPos doel;
        private int keer;

        Taak(ServerLevel level, Huisje huisje, net.minecraft.world.entity.Mob mob, BlockPos doel) {
            super(level, huisje, mob, BloemetjesKlus.this);
            this.doel = doel;
        }

        @Override
        protected void begin() { naar(doel); }

        private void naar(BlockPos p) {
            doel = p;
            // Claims the spot for 400, then queues a walk at speed 1.7, 12 ticks of work at the
            // block centre, and the pick.
            claim(p, 400);
            erbij(loop(p, 1.7));
            erbij(werk(12, Vec3.atCenterOf(p), null));
            erbij(doe(this::pluk));
        }

        private void pluk() {
            // Checks ripeness again, because another guh may have picked the flower or it may have
            // changed during the walk.
            if (!rijp(level, doel)) return;      // iemand was je voor
            GEPLUKT.put(sleutel(level, doel), level.getGameTime());
            // Once the map holds more than 4096 entries, entries whose cooldown has run out are
            // removed. Entries still cooling down stay.
            if (GEPLUKT.size() > 4096) {
                long nu = level.getGameTime();
                GEPLUKT.entrySet().removeIf(e -> e.getValue() + RUST < nu);
            }
            BlockState s = level.getBlockState(doel);
            // Gives one item, plus a second one when nextInt(3) returns 0, so 1 or 2 items on
            // about a third of the picks.
            pak(new ItemStack(s.getBlock().asItem(), 1 + (mob.getRandom().nextInt(3) == 0 ? 1 : 0)));
            level.playSound(null, doel, SoundEvents.CAVE_VINES_PICK_BERRIES, SoundSource.BLOCKS, 0.8f, 1.5f);
            sprankel(Vec3.atCenterOf(doel), 3);
            aantal++;
            keer++;
            gelukt();
            if (keer < PER_KEER) {
                // The next flower must be ripe and within 8 blocks of the one just picked (distSqr
                // ≤ 64). If none is found, no further steps are queued.
                BlockPos nog = KlusGebied.kies(level, huisje, KlusGebied.Soort.BLOEM, mob, false,
                        p -> p.distSqr(doel) <= 8 * 8 && rijp(level, p));
                if (nog != null) naar(nog);
            }
        }
    }
}
