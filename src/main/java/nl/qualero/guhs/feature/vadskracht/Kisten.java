/*
 * Wraps NeoForge item transfer for blocks that have storage. Callers get a handler from van, check
 * it for null, and pass it to stop, neem, tel or verplaats. Each of those methods opens its own
 * root transaction, so every step is committed at once or, when simulating, rolled back. Filters
 * are item-stack predicates tested against each slot's resource.
 */
package nl.qualero.guhs.feature.vadskracht;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/** Items in en uit opslag (kisten, machines): elke stap meteen vastgelegd. */
public final class Kisten {
    private Kisten() {
    }

    /** De item-opslag van het blok op {@code pos}, gezien vanaf {@code kant}; null als het er geen heeft. */
    @Nullable
    public static ResourceHandler<ItemResource> van(Level level, BlockPos pos, @Nullable Direction kant) {
        return level.getCapability(Capabilities.Item.BLOCK, pos, kant);
    }

    /** Stopt de stapel erin; geeft terug wat niet paste. */
    public static ItemStack stop(ResourceHandler<ItemResource> in, ItemStack stapel) {
        if (stapel.isEmpty()) return ItemStack.EMPTY;
        int erin;
        // The insert commits at once, and the returned stack is a copy holding only the leftover:
        // 64 offered and 40 accepted gives back 24, and a full fit gives an empty stack.
        try (Transaction tx = Transaction.openRoot()) {
            erin = in.insert(ItemResource.of(stapel), stapel.getCount(), tx);
            tx.commit();
        }
        return stapel.copyWithCount(stapel.getCount() - erin);
    }

    /** Stopt de stapel erin, of kijkt met {@code simuleer} alleen wat er niet in zou passen. */
    public static ItemStack stop(ResourceHandler<ItemResource> in, ItemStack stapel, boolean simuleer) {
        if (!simuleer) return stop(in, stapel);
        if (stapel.isEmpty()) return ItemStack.EMPTY;
        int erin;
        // Without a commit the transaction rolls back on close, so the handler stays unchanged and
        // only the leftover is reported.
        try (Transaction tx = Transaction.openRoot()) {
            erin = in.insert(ItemResource.of(stapel), stapel.getCount(), tx);
        }
        return stapel.copyWithCount(stapel.getCount() - erin);
    }

    /** Haalt tot {@code max} items van de eerste soort die past eruit; leeg als er niets past. */
    public static ItemStack neem(ResourceHandler<ItemResource> uit, Predicate<ItemStack> past, int max) {
        for (int i = 0; i < uit.size(); i++) {
            ItemResource r = uit.getResource(i);
            if (r.isEmpty() || uit.getAmountAsLong(i) <= 0 || !r.test(past)) continue;
            int eruit;
            try (Transaction tx = Transaction.openRoot()) {
                // Extracts by resource from the whole handler, not from slot i, so matching items
                // in later slots can make up the amount; the loop returns on the first resource
                // that yields anything.
                eruit = uit.extract(r, max, tx);
                tx.commit();
            }
            if (eruit > 0) return r.toStack(eruit);
        }
        return ItemStack.EMPTY;
    }

    /** Hoeveel items er in zitten die passen. */
    public static long tel(ResourceHandler<ItemResource> h, Predicate<ItemStack> past) {
        long n = 0;
        for (int i = 0; i < h.size(); i++) {
            ItemResource r = h.getResource(i);
            // Sums as a long so large handlers cannot overflow an int; empty slots and items that
            // do not match add nothing.
            if (!r.isEmpty() && r.test(past)) n += h.getAmountAsLong(i);
        }
        return n;
    }

    /** Verplaatst tot {@code max} passende items van de ene naar de andere opslag; geeft hoeveel. */
    public static int verplaats(ResourceHandler<ItemResource> van, ResourceHandler<ItemResource> naar,
                                Predicate<ItemStack> past, int max) {
        int gedaan = 0;
        for (int i = 0; i < van.size() && gedaan < max; i++) {
            ItemResource r = van.getResource(i);
            if (r.isEmpty() || van.getAmountAsLong(i) <= 0 || !r.test(past)) continue;
            try (Transaction tx = Transaction.openRoot()) {
                // Takes only from slot i, capped by what may still move, and inserts into the
                // target in the same transaction, so both sides change together.
                int eruit = van.extract(i, r, max - gedaan, tx);
                int erin = naar.insert(r, eruit, tx);
                // Only what fits on the other side moves: the rest goes back.
                if (erin < eruit) {
                    // If the target took less, closing undoes both the extract and the partial
                    // insert, and a fresh transaction moves exactly the accepted amount. With 16
                    // in the slot and room for 10, it extracts 16, rolls back, then moves 10, and
                    // gedaan grows by the amount taken the second time.
                    tx.close();
                    try (Transaction tx2 = Transaction.openRoot()) {
                        int weer = van.extract(i, r, erin, tx2);
                        naar.insert(r, weer, tx2);
                        tx2.commit();
                        gedaan += weer;
                    }
                    continue;
                }
                tx.commit();
                gedaan += erin;
            }
        }
        return gedaan;
    }
}
