/*
 * The farm klus, which only guhs do. stand counts the ripe crops in the huisje's area, and zoek
 * picks the nearest unclaimed ripe crop and starts a Taak. The Taak walks to the crop, works for
 * ten ticks, harvests and replants it, then chains on to up to PER_KEER crops, each within eight
 * blocks of the last. The harvest goes into the task's buit, which StappenTaak delivers to the
 * huisje's chests when the task ends.
 */
package nl.qualero.guhs.feature.klusjes;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.huisje.Huisje;
import nl.qualero.guhs.feature.huisje.KlusStand;
import nl.qualero.guhs.feature.huisje.KlusTaak;

/** Het farm-klusje: een guh oogst de rijpe gewassen in het gebied van het huisje en plant ze opnieuw. */
public class FarmenKlus extends BasisKlus {

    /** Zoveel gewassen oogst een guh per keer. */
    public static final int PER_KEER = 8;
    /**
     * Work ticks before each harvest; a faster guh gets through them in fewer real ticks, through
     * StappenTaak.werk.
     */
    public static final int OOGST_TICKS = 10;

    public FarmenKlus() {
        // Waits 200 ticks after each task; the icon is a new wheat stack on every call.
        super("farmen", () -> new ItemStack(Items.WHEAT), 200);
    }

    @Override public boolean kan(Mob bewoner) { return isGuh(bewoner); }
    @Override public String doeners() { return "guhs"; }

    /**
     * Ripe means a CropBlock at its maximum age; any other block is never ripe.
     */
    static boolean rijp(ServerLevel level, BlockPos p) {
        BlockState s = level.getBlockState(p);
        return s.getBlock() instanceof CropBlock c && c.isMaxAge(s);
    }

    @Override
    public KlusStand stand(ServerLevel level, Huisje huisje) {
        // There are three outcomes: any ripe crop gives ja with the ripe count, crops without a
        // ripe one give straks with the crop total, and no crops at all give nee. For example, 5
        // crops with 2 ripe give ja("rijp", 2).
        List<BlockPos> gewassen = KlusGebied.van(level, huisje, KlusGebied.Soort.GEWAS);
        int klaar = (int) gewassen.stream().filter(p -> rijp(level, p)).count();
        if (klaar > 0) return KlusStand.ja("rijp", klaar);
        return gewassen.isEmpty() ? KlusStand.nee("geen", 0) : KlusStand.straks("groeit", gewassen.size());
    }

    @Nullable
    @Override
    public KlusTaak zoek(ServerLevel level, Huisje huisje, Mob bewoner) {
        // Only unclaimed crops are considered; a null result means there is nothing to do, so no
        // Taak is made.
        BlockPos p = KlusGebied.kies(level, huisje, KlusGebied.Soort.GEWAS, bewoner, true, q -> rijp(level, q));
        return p == null ? null : new Taak(level, huisje, bewoner, p);
    }

    /**
     * Oogst het rijpe gewas op {@code pos} en plant het opnieuw (leeftijd 0); geeft de oogst, leeg als
     * er niets rijp was. {@code wie} is de oogster, als die er is.
     */
    public static List<ItemStack> oogst(ServerLevel level, BlockPos pos, @Nullable Mob wie) {
        BlockState s = level.getBlockState(pos);
        // Nothing changes unless the block is a ripe crop, so a second call on the same spot
        // returns an empty list.
        if (!(s.getBlock() instanceof CropBlock c) || !c.isMaxAge(s)) return List.of();
        // Drops come from the ripe state, before the block is reset, with no tool.
        List<ItemStack> oogst = Block.getDrops(s, level, pos, level.getBlockEntity(pos), wie, ItemStack.EMPTY);
        // Setting the crop back to age 0 replants it in place; no seed is taken out of the drops.
        level.setBlock(pos, c.getStateForAge(0), Block.UPDATE_ALL);
        level.playSound(null, pos, SoundEvents.CROP_BREAK, SoundSource.BLOCKS, 0.8f, 1.0f);
        return oogst;
    }

    private class Taak extends StappenTaak {
        /**
         * Crops this task has harvested; the chain stops at PER_KEER.
         */
        private int keer;

        Taak(ServerLevel level, Huisje huisje, Mob mob, BlockPos doel) {
            super(level, huisje, mob, FarmenKlus.this);
            // The first crop's steps are queued here, so begin() has nothing left to add.
            naar(doel);
        }

        @Override
        protected void begin() { }

        private void naar(BlockPos p) {
            // The 300-tick claim makes other residents skip this crop while this one walks and
            // works; stop releases it early.
            claim(p, 300);
            erbij(loop(p, 1.8));
            erbij(werk(OOGST_TICKS, Vec3.atCenterOf(p), t -> {
                // The arm swings once, on the first work tick.
                if (t == 1) mob.swing(InteractionHand.MAIN_HAND);
            }));
            erbij(doe(() -> oogst(p)));
        }

        private void oogst(BlockPos p) {
            // Checked again on arrival: someone may have harvested it meanwhile.
            List<ItemStack> d = FarmenKlus.oogst(level, p, mob);
            // An empty result with the crop not ripe means it was gone or gave nothing, so the
            // chain ends here without counting.
            if (d.isEmpty() && !rijp(level, p)) return;
            d.forEach(this::pak);
            aantal++;
            keer++;
            gelukt();
            // The next crop must be ripe, unclaimed and within 8 blocks of this one (squared
            // distance 64 or less). With no such crop the queue runs dry and the task ends.
            if (keer < PER_KEER) {
                BlockPos nog = KlusGebied.kies(level, huisje, KlusGebied.Soort.GEWAS, mob, true,
                        q -> q.distSqr(p) <= 8 * 8 && rijp(level, q));
                if (nog != null) naar(nog);
            }
        }
    }
}
