/*
 * Keeps a bank-guh's contents as an ordered list of item kinds, each with a long count and no
 * stack limit. Every content change goes through one wrapped callback that first bumps a version
 * counter and then notifies the owner. An open screen can compare versions to see whether to
 * refresh. snapshot and load convert to and from BankContents for saving and syncing.
 */
package nl.qualero.guhs.storage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * De buik van een bank-guh: telt per soort (item met zijn componenten) hoeveel erin zit, zonder
 * stapelgrens. Er passen {@link #MAX_SOORTEN} verschillende soorten in.
 */
public class BankStorage {

    /** Zoveel verschillende soorten passen er in een bank. */
    public static final int MAX_SOORTEN = 1024;

    /**
     * Each kind stores a single-item copy as its key, so comparisons ignore the original stack
     * size.
     */
    private static final class Soort {
        final ItemStack item;
        long count;

        Soort(ItemStack item, long count) {
            this.item = item;
            this.count = count;
        }
    }

    private final List<Soort> soorten = new ArrayList<>();
    private final Runnable gewijzigd;
    /** Telt elke wijziging van de inhoud, zodat een open scherm weet wanneer het opnieuw moet. */
    private int versie;

    public BankStorage(Runnable gewijzigd) {
        // Wrapping the callback guarantees that the version rises before the owner hears of any
        // insert or extract.
        this.gewijzigd = () -> {
            versie++;
            gewijzigd.run();
        };
    }

    /** Het aantal wijzigingen tot nu toe. */
    public int versie() {
        return versie;
    }

    /**
     * A linear search matching item and components exactly. Items that differ only in count are
     * the same kind.
     */
    private Soort zoek(ItemStack stack) {
        for (Soort s : soorten) {
            if (ItemStack.isSameItemSameComponents(s.item, stack)) return s;
        }
        return null;
    }

    /** Hoeveel er van deze soort in zit. */
    public long count(ItemStack stack) {
        Soort s = stack.isEmpty() ? null : zoek(stack);
        return s == null ? 0L : s.count;
    }

    /** Hoeveel er van deze soort nog bij kan. */
    public long room(ItemStack stack) {
        if (stack.isEmpty()) return 0L;
        Soort s = zoek(stack);
        // For a known kind, room is capped at Long.MAX_VALUE minus the current count, so the count
        // can never overflow. A new kind fits only while fewer than 1024 kinds exist, so the
        // 1025th kind gets 0.
        if (s != null) return Long.MAX_VALUE - s.count;
        return soorten.size() < MAX_SOORTEN ? Long.MAX_VALUE : 0L;
    }

    /** Legt {@code aantal} van deze soort erin; geeft terug hoeveel erin ging. */
    public long insert(ItemStack soort, long aantal) {
        if (soort.isEmpty() || aantal <= 0) return 0L;
        long in = Math.min(aantal, room(soort));
        if (in <= 0) return 0L;
        Soort s = zoek(soort);
        if (s == null) {
            // The bank keeps its own single-item copy, so later changes to the caller's stack
            // cannot alter the stored kind.
            soorten.add(new Soort(soort.copyWithCount(1), in));
        } else {
            s.count += in;
        }
        gewijzigd.run();
        return in;
    }

    /** Legt de stack erin; geeft terug wat er niet in paste (leeg = alles). */
    public ItemStack insert(ItemStack stack) {
        // The inserted amount is at most the stack's count, so narrowing it to int is exact. For
        // example, inserting 64 with full room leaves an empty rest.
        long in = insert(stack, stack.getCount());
        ItemStack rest = stack.copy();
        rest.shrink((int) in);
        return rest;
    }

    /** Haalt er hoogstens {@code aantal} van deze soort uit. */
    public ItemStack extract(ItemStack soort, int aantal) {
        Soort s = soort.isEmpty() ? null : zoek(soort);
        if (s == null || aantal <= 0) return ItemStack.EMPTY;
        // The result is at most aantal, which is an int, so the cast never truncates even when the
        // stored count is far above int range.
        int uit = (int) Math.min(aantal, s.count);
        s.count -= uit;
        // An emptied kind is removed, which frees one of the 1024 slots. Its item is still used
        // for the returned copy below.
        if (s.count <= 0) soorten.remove(s);
        gewijzigd.run();
        return s.item.copyWithCount(uit);
    }

    /** Wat er nu in zit. */
    public BankContents snapshot() {
        List<BankContents.Entry> l = new ArrayList<>();
        // The entries get copies of the items, so the snapshot stays valid while the bank changes.
        for (Soort s : soorten) l.add(new BankContents.Entry(s.item.copy(), s.count));
        return new BankContents(l);
    }

    /** Vervangt de inhoud door deze momentopname. */
    public void load(BankContents inhoud) {
        soorten.clear();
        // load raises the version without calling the owner's callback. A refresh is signalled to
        // screens, but the owner is not told its contents changed.
        versie++;
        for (BankContents.Entry e : inhoud.entries()) {
            // Empty items and non-positive counts are dropped. Each stored item is again reduced
            // to one.
            if (!e.item().isEmpty() && e.count() > 0) soorten.add(new Soort(e.item().copyWithCount(1), e.count()));
        }
    }
}
