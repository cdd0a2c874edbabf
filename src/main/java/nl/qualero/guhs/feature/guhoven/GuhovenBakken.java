package nl.qualero.guhs.feature.guhoven;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Bakrecepten van de guhoven: invoer, uitkomst en baktijd in ticks. */
public final class GuhovenBakken {

    /**
     * The suppliers are only resolved on lookup, so a recipe can be added before its items are
     * available.
     */
    public record Bak(Supplier<? extends Item> in, Supplier<ItemStack> uit, int tikken) {}

    private static final List<Bak> BAKKEN = new ArrayList<>();

    /** Een receptje toevoegen. */
    public static void voegToe(final Supplier<? extends Item> in, final Supplier<ItemStack> uit, final int tikken) {
        BAKKEN.add(new Bak(in, uit, tikken));
    }

    /** Het eerste receptje met deze invoer, of null. */
    public static @Nullable Bak van(final ItemStack stack) {
        if (stack.isEmpty()) return null;
        // The scan runs in insertion order and the first match wins. A later recipe with the same
        // input never applies.
        for (final Bak b : BAKKEN) if (stack.is(b.in().get())) return b;
        return null;
    }

    private GuhovenBakken() {}
}
