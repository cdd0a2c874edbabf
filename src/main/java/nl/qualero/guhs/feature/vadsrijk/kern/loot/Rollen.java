package nl.qualero.guhs.feature.vadsrijk.kern.loot;

import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nl.qualero.guhs.feature.vadsrijk.kern.Aanvalstempo;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;

/** Rolt Vadsrijk-uitrusting en rekent er stats en schade voor uit. */
public final class Rollen {

    /** Extra stats uit de sterren van een item. Standaard niks. */
    public static Function<Uitrusting, Stats> STER_BONUS = u -> new Stats();
    /** Schade-factor uit de sterren (wapens). Standaard 5% per ster. */
    public static Function<Uitrusting, Double> STER_SCHADE = u -> 1.0 + 0.05 * u.sterren();
    /** Hoeveel sokjes een nieuw gerold stuk krijgt (begrensd op 0-3). Standaard nul. */
    public static SokjesRol SOKJES = (t, level, z, r) -> 0;
    /** Extra stats uit de sokjes van een stuk. Standaard niks. */
    public static Function<Uitrusting, Stats> SOKJE_BONUS = u -> new Stats();
    /** Budget-factor per slot; `stats` en de tooltip schalen er allebei mee. Standaard 1. */
    public static java.util.function.ToDoubleFunction<Slot> SLOT_BUDGET = s -> 1.0;
    /** Erfstuk-factor op de basisstats en de wapenschade. Standaard 1. */
    public static java.util.function.ToDoubleFunction<Uitrusting> ERF_FACTOR = u -> 1.0;
    /** Grap-typen: geven geen stats. */
    public static final java.util.Set<String> GRAP = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** Schadefactor van het startzwaard. */
    public static final double STARTZWAARD_FACTOR = 2.0;

    /** De budget-factor voor de slot van dit item; 1 zonder basistype. */
    public static double budget(Uitrusting u) {
        BasisType t = u.basisType();
        // Unknown types scale by 1, in both stats and the tooltip.
        return t == null ? 1 : SLOT_BUDGET.applyAsDouble(t.slot());
    }

    private Rollen() {}

    /**
     * Rolt een stuk uitrusting: aantal bonussen uit de zeldzaamheid, de bonussen zelf,
     * flavour, seed en eventueel lege sokjes.
     */
    public static Uitrusting rol(BasisType t, int level, Zeldzaamheid z, RandomSource r) {
        // The bonus count is uniform over minBonus..maxBonus, so ZELDZAAM gives 2 or 3. When both
        // are equal, no random number is drawn.
        int n = z.minBonus + (z.maxBonus > z.minBonus ? r.nextInt(z.maxBonus - z.minBonus + 1) : 0);
        // Random draws happen in this order: bonuses, flavour, seed, then sokjes. Changing the
        // order changes every roll from a given source. Flavour is 0 without a draw when the type
        // has none.
        Uitrusting u = new Uitrusting(t.id(), z, level,
                Bonussen.rol(n, level, z, r, t),
                t.element(), t.flavours() <= 0 ? 0 : r.nextInt(t.flavours()),
                0, false, false, r.nextLong());
        // Whatever SOKJES returns is clamped to 0..3, and new sokjes are empty strings.
        int sokjes = Math.max(0, Math.min(3, SOKJES.aantal(t, level, z, r)));
        return sokjes == 0 ? u : u.metSokjes(java.util.Collections.nCopies(sokjes, ""));
    }

    /** De totale stats die dit item geeft (basisstats + bonussen + sterren + sokjes).
     *  Verpluisde en grap-items geven geen stats. */
    public static Stats stats(Uitrusting u) {
        Stats s = new Stats();
        BasisType t = u.basisType();
        // Unknown types, verpluisd items and grap items give empty Stats.
        if (t == null || u.verpluisd() || GRAP.contains(u.type())) return s;
        s.plus(t.statsOp(u.level()).maal(u.zeldzaamheid().factor * ERF_FACTOR.applyAsDouble(u)));
        for (Bonus b : u.bonussen()) s.plus(b.stat(), b.waarde());
        s.plus(STER_BONUS.apply(u));
        s.plus(SOKJE_BONUS.apply(u));
        // The budget scales the whole total, including bonuses, stars and sokjes; at exactly 1 the
        // multiply is skipped.
        double budget = budget(u);
        return budget == 1 ? s : s.maal(budget);
    }

    /** De wapenschade van dit stuk (0 als het geen wapen is). Schaalt met zeldzaamheid,
     *  sterren en erfstuk. */
    public static double wapenSchade(Uitrusting u) {
        BasisType t = u.basisType();
        // Non-weapons and unknown types give 0, while a verpluisd weapon gives 1.
        if (t == null || t.slot() != Slot.WAPEN) return 0;
        // Verpluisd: schade 1.
        if (u.verpluisd()) return 1;
        // For example, schadeOp 10, ZELDZAAM 1.22, 2 stars 1.10, not the starting sword and erf 1
        // give 10 × 1.22 × 1.10 = 13.42.
        return t.schadeOp(u.level()) * u.zeldzaamheid().factor * STER_SCHADE.apply(u)
                * (isStartzwaard(u) ? STARTZWAARD_FACTOR : 1) * ERF_FACTOR.applyAsDouble(u);
    }

    /** Het gebonden, gewone kussenzwaard op niveau 1. */
    public static boolean isStartzwaard(Uitrusting u) {
        // All four conditions must hold; a kussenzwaard that is ungebonden, above level 1 or of a
        // higher rarity does not get STARTZWAARD_FACTOR.
        return u.gebonden() && u.level() == 1
                && u.zeldzaamheid() == Zeldzaamheid.GEWOON && "kussenzwaard".equals(u.type());
    }

    /** Schade per klap: wapenschade × klassefactor × seconden per aanval. */
    public static double klapSchade(Uitrusting u) {
        BasisType t = u.basisType();
        // For example, wapenSchade 13.42, klasseFactor 1 and 1.5 seconds per attack give 20.13 per
        // hit.
        return wapenSchade(u) * Aanvalstempo.klasseFactor(t) * Aanvalstempo.seconden(t);
    }

    /** De vanilla-stack voor dit stuk (geregistreerd item + data). */
    public static ItemStack stack(Uitrusting u) {
        BasisType t = u.basisType();
        if (t == null) return ItemStack.EMPTY;
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(t.itemId()));
        // An unknown item id yields EMPTY rather than an air stack carrying data.
        if (item == null || item == Items.AIR) return ItemStack.EMPTY;
        ItemStack s = new ItemStack(item);
        s.set(KernRegistry.UITRUSTING.get(), u);
        return s;
    }

    /** Hoeveel sokjes een nieuw stuk krijgt. */
    @FunctionalInterface
    public interface SokjesRol { int aantal(BasisType t, int level, Zeldzaamheid z, RandomSource r); }

    /** De uitrusting op een stack, of null. */
    @Nullable
    public static Uitrusting van(ItemStack s) {
        // Empty stacks give null without reading the component.
        return s.isEmpty() ? null : s.get(KernRegistry.UITRUSTING.get());
    }
}
