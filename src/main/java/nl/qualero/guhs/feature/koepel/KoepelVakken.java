/*
 * Helpers that count, take and insert items over a half-open slot range [van, tot) of an
 * ItemStacksResourceHandler, so one handler can be split into input and output parts. past is a
 * dry run of stop, and callers check it first when an insert must go in whole.
 */
package nl.qualero.guhs.feature.koepel;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;

import nl.qualero.guhs.Guhs;

/**
 * Itemvak-hulpjes voor de machines van de KOEPEL: tellen, nemen en inproppen binnen een
 * reeks vakken.
 */
final class KoepelVakken {

    private KoepelVakken() {
    }

    /**
     * Looks up an item of this mod in the item registry by its bare path, passed through Guhs.id.
     */
    static Item guhs(String id) {
        return BuiltInRegistries.ITEM.getValue(Guhs.id(id));
    }

    /**
     * Treats both null and air as missing, so callers can reject ids that resolve to nothing.
     */
    static boolean bestaat(Item item) {
        return item != null && item != Items.AIR;
    }

    static int tel(ItemStacksResourceHandler v, Item item, int van, int tot) {
        int n = 0;
        for (int i = van; i < tot; i++)
            if (v.getResource(i).is(item)) n += v.getAmountAsInt(i);
        return n;
    }

    /**
     * Takes n items starting from the first matching slot. For example, n 12 over slots holding 8
     * and 7 empties the first and leaves 3 in the second. A slot that drops to 0 is reset to EMPTY
     * so it can later hold another kind. If the range holds fewer than n, everything there is
     * taken.
     */
    static void neem(ItemStacksResourceHandler v, Item item, int n, int van, int tot) {
        for (int i = van; i < tot && n > 0; i++) {
            ItemResource r = v.getResource(i);
            if (!r.is(item)) continue;
            int hier = v.getAmountAsInt(i);
            int weg = Math.min(hier, n);
            v.set(i, hier - weg == 0 ? ItemResource.EMPTY : r, hier - weg);
            n -= weg;
        }
    }

    /**
     * Counts each empty slot as room for a full max stack, and each matching slot as its capacity
     * minus what it already holds.
     */
    static boolean past(ItemStacksResourceHandler v, ItemStack stack, int van, int tot) {
        int rest = stack.getCount();
        ItemResource soort = ItemResource.of(stack);
        for (int i = van; i < tot && rest > 0; i++) {
            ItemResource r = v.getResource(i);
            if (r.isEmpty()) rest -= stack.getMaxStackSize();
            else if (r.matches(stack)) rest -= v.getCapacityAsInt(i, soort) - v.getAmountAsInt(i);
        }
        return rest <= 0;
    }

    /**
     * Tops up matching slots first, then fills empty ones with up to a max stack each. Returns the
     * count that did not fit, which is 0 when everything went in.
     */
    static int stop(ItemStacksResourceHandler v, ItemStack stack, int van, int tot) {
        int rest = stack.getCount();
        ItemResource soort = ItemResource.of(stack);
        for (int i = van; i < tot && rest > 0; i++) {
            ItemResource r = v.getResource(i);
            if (!r.matches(stack)) continue;
            int erbij = Math.min(rest, v.getCapacityAsInt(i, soort) - v.getAmountAsInt(i));
            if (erbij > 0) {
                v.set(i, r, v.getAmountAsInt(i) + erbij);
                rest -= erbij;
            }
        }
        for (int i = van; i < tot && rest > 0; i++)
            if (v.getResource(i).isEmpty()) {
                int erin = Math.min(rest, stack.getMaxStackSize());
                v.set(i, soort, erin);
                rest -= erin;
            }
        return rest;
    }
}
