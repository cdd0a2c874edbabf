/*
 * A job for guh residents that clears items waiting at sorteerband ends, stored under the BANDEIND
 * key of the huisje's job area. wacht finds the loose items around an end. stand and zoek use it
 * to report and to pick an end. The Taak claims the end, walks there, works for SORTEER_TICKS,
 * then gathers nearby items into buit. Each buit stack goes through the static sorteer, which only
 * fills house chests that already hold the same item with the same components. Whatever does not
 * fit stays in buit.
 */
package nl.qualero.guhs.feature.kaaskas;

import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

import nl.qualero.guhs.feature.huisje.Huisje;
import nl.qualero.guhs.feature.huisje.KlusStand;
import nl.qualero.guhs.feature.huisje.KlusTaak;
import nl.qualero.guhs.feature.klusjes.BasisKlus;
import nl.qualero.guhs.feature.klusjes.KlusGebied;
import nl.qualero.guhs.feature.klusjes.StappenTaak;
import nl.qualero.guhs.feature.klusjes.Voorraad;
import nl.qualero.guhs.feature.vadskracht.Kisten;

/**
 * De klus van de sorteerband: de spullen aan het eind van de band in de kist
 * stoppen waar hetzelfde ding al in zit.
 */
public class SorteerderKlus extends BasisKlus {

    public static final String ID = "sorteerder";
    public static final String BANDEIND = "sorteerband_eind";
    /** Hoe lang het sorteren duurt, in ticks. */
    public static final int SORTEER_TICKS = 20;

    SorteerderKlus() {
        super(ID, () -> new ItemStack((ItemLike) KaaskasFeature.SORTEERBAND_ITEM.get()), 100);
    }

    @Override
    public boolean kan(Mob bewoner) {
        return isGuh(bewoner);
    }

    @Override
    public String doeners() {
        return "guhs";
    }

    /** De losse spullen rondom het eind van de band. */
    static List<ItemEntity> wacht(ServerLevel level, BlockPos eind) {
        // The block's own box grown by 0.4 sideways and 0.6 vertically, so it spans 1.8 × 2.2 ×
        // 1.8 blocks around the end. Empty or dead item entities are ignored.
        return level.getEntitiesOfClass(ItemEntity.class,
                new AABB(eind).inflate(0.4, 0.6, 0.4),
                i -> i.isAlive() && !i.getItem().isEmpty());
    }

    @Override
    public KlusStand stand(ServerLevel level, Huisje huisje) {
        List<BlockPos> einden = KlusGebied.van(level, huisje, BANDEIND);
        if (einden.isEmpty()) {
            return KlusStand.nee("geen", 0);
        }
        int n = 0;
        for (BlockPos p : einden) {
            for (ItemEntity i : wacht(level, p)) {
                n += i.getItem().getCount();
            }
        }
        // ja carries the total item count; e.g. stacks of 5 and 3 at two ends give 8. straks
        // carries the number of ends.
        return n > 0 ? KlusStand.ja("wacht", n) : KlusStand.straks("leeg", einden.size());
    }

    @Override
    public @Nullable KlusTaak zoek(ServerLevel level, Huisje huisje, Mob bewoner) {
        // Only ends with at least one waiting item are chosen.
        BlockPos eind = KlusGebied.kies(level, huisje, BANDEIND, bewoner,
                p -> !wacht(level, p).isEmpty());
        return eind == null ? null : new Taak(level, huisje, bewoner, eind);
    }

    /** Stopt de stack in de kisten van het huis waar hetzelfde ding al in zit; geeft terug wat overblijft. */
    public static ItemStack sorteer(ServerLevel level, Huisje h, ItemStack stack) {
        // The input stack itself is never filled or shrunk; only the copy rest shrinks as chests
        // take items. Matching is still done against the input stack.
        ItemStack rest = stack.copy();
        for (BlockPos kist : Voorraad.kisten(level, h)) {
            ResourceHandler<ItemResource> handler = Kisten.van(level, kist, null);
            // Chests without a handler, and chests that hold none of this item, are skipped.
            if (handler == null
                    || Kisten.tel(handler,
                            s -> ItemStack.isSameItemSameComponents(s, stack)) <= 0L) {
                continue;
            }
            // Whatever the chest could not take comes back as the new rest.
            rest = Kisten.stop(handler, rest);
            if (rest.isEmpty()) {
                // Particles appear only over the chest that took the last of the stack, and then
                // the search stops.
                level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                        kist.getX() + 0.5, kist.getY() + 1.0, kist.getZ() + 0.5,
                        3, 0.2, 0.1, 0.2, 0.0);
                break;
            }
        }
        return rest;
    }

    private class Taak extends StappenTaak {

        private final BlockPos eind;

        Taak(ServerLevel level, Huisje huisje, Mob mob, BlockPos eind) {
            super(level, huisje, mob, SorteerderKlus.this);
            this.eind = eind;
        }

        @Override
        protected void begin() {
            claim(eind, 400);
            erbij(loop(eind, 1.8));
            erbij(werk(SORTEER_TICKS, Vec3.atCenterOf(eind), null));
            erbij(doe(this::sorteer));
        }

        private void sorteer() {
            // Picks up items within 1.0 of the end's centre into buit. With nothing gathered the
            // task ends without gelukt.
            int n = raapOp(Vec3.atCenterOf(eind), 1.0);
            if (n <= 0) {
                return;
            }
            // Elk ding zijn eigen kist; wat niet past blijft in de buit.
            for (Iterator<ItemStack> it = buit.iterator(); it.hasNext(); ) {
                ItemStack s = it.next();
                ItemStack rest = SorteerderKlus.sorteer(level, huisje, s);
                if (rest.isEmpty()) {
                    it.remove();
                } else {
                    s.setCount(rest.getCount());
                }
            }
            // aantal is the number raapOp reported, however many of those items found a chest.
            aantal = n;
            gelukt();
        }
    }
}
