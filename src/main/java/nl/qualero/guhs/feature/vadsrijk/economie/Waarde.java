package nl.qualero.guhs.feature.vadsrijk.economie;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.ToLongFunction;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;

/** De munt-waarde van spullen, op één plek. */
public final class Waarde {
    private Waarde() {}

    /** De vermenigvuldiger per zeldzaamheid, in de volgorde van de zeldzaamheden. */
    public static final int[] ZELDZAAM_FACTOR = {1, 2, 4, 9, 20, 50};

    /** Voor een gear-stuk: {@code (8 + 4·niveau) · zeldzaamheid · (1 + 0,15·sterren)}, minstens 1. */
    public static long gear(Uitrusting u) {
        // The level counts as at least 1, so level 0 or below prices like level 1. Level 5 gives 8
        // + 20 = 28.
        long basis = 8 + 4L * Math.max(1, u.level());
        double ster = 1.0 + 0.15 * u.sterren();
        // Example: level 5, rarity factor 4, 2 stars gives 28 · 4 · 1.3 = 145.6, which rounds to
        // 146.
        return Math.max(1L, Math.round(basis * ZELDZAAM_FACTOR[u.zeldzaamheid().ordinal()] * ster));
    }

    /** Extra verkoopwaardes per stuk voor wat geen uitrusting is. Het eerste dat meer dan 0 geeft, wint. */
    public static final List<ToLongFunction<ItemStack>> EXTRA =
            new CopyOnWriteArrayList<>();

    /** Wat een stapel bij verkoop opbrengt. 0 voor muntjes en voor wat geen winkel verkoopt;
     *  anders de helft van de koopprijs per stuk. */
    public static long verkoop(ItemStack s) {
        if (s.isEmpty()) return 0;
        Uitrusting u = Rollen.van(s);
        if (u != null) return gear(u);
        Item i = s.getItem();
        if (i instanceof EcoItems.Munt) return 0;
        for (var f : EXTRA) {
            long v = f.applyAsLong(s);
            // An EXTRA value is per piece, so it is multiplied by the stack size.
            if (v > 0) return v * s.getCount();
        }
        // Integer halving: a price of 25 gives 12 per piece. A price of 0 gives 0.
        long stuk = Winkels.koopPrijs(i) / 2;
        return stuk * s.getCount();
    }
}
