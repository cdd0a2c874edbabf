/*
 * Keeps a shared list of frying rules that turn one input item into one output item. zet adds a
 * rule and resultaat looks one up. Both methods are synchronized on the class, so rules may be
 * added while lookups are running. The items are held as suppliers and resolved only at lookup
 * time, so rules can be declared before the items are registered.
 */
package nl.qualero.guhs.feature.techsaus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Wat er uit de frituur komt: elk ingrediënt met wat het gefrituurd wordt. */
public final class Frituur {
    /**
     * Suppliers defer the item lookup until resultaat runs.
     */
    private record Regel(Supplier<? extends ItemLike> in, Supplier<? extends ItemLike> uit) {}

    private static final List<Regel> REGELS = new ArrayList<>();

    private Frituur() {
    }

    /** {@code in} gaat gefrituurd als {@code uit} uit de frituur. */
    public static synchronized void zet(Supplier<? extends ItemLike> in, Supplier<? extends ItemLike> uit) {
        // Duplicate inputs are allowed, but only the first rule added for an input is ever used.
        REGELS.add(new Regel(in, uit));
    }

    /** Wat er van {@code in} komt, of een lege stapel als het niet gefrituurd kan worden. */
    public static synchronized ItemStack resultaat(ItemStack in) {
        // An empty stack never matches a rule.
        if (in.isEmpty()) return ItemStack.EMPTY;
        for (Regel r : REGELS) {
            // The first match wins. The result is always a single item, whatever the input count:
            // frying a stack of 5 still returns 1.
            if (in.is(r.in().get().asItem())) return new ItemStack(r.uit().get());
        }
        return ItemStack.EMPTY;
    }
}
