package nl.qualero.guhs.feature.vadsrijk.kern.loot;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;

import nl.qualero.guhs.feature.vadsrijk.kern.Aanvalstempo;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;

/** De pool van bonussen en het gewogen rollen ervan. */
public final class Bonussen {

    private Bonussen() {}

    /** Hoe sterk een hogere {@link Zeldzaamheid} de worp naar boven trekt. */
    private static final double ZELDZAAMSTING = 0.35;

    /** Bereik op level 1, groei per level en gewicht in de worp. */
    public record Bereik(double min, double max, double groei, int gewicht) {}

    /**
     * EnumMap iterates in Stat order, so the same RandomSource always rolls the same bonuses in
     * the same order.
     */
    private static final Map<Stat, Bereik> POOL = new EnumMap<>(Stat.class);

    /** Stats die alleen op bepaalde slots mogen. */
    private static final Map<Stat, Set<Slot>> ALLEEN_OP = new EnumMap<>(Stat.class);

    static {
        //           min  max  groei  gewicht
        POOL.put(Stat.VADS,              new Bereik(4, 10, 1.5, 10));
        // Row layout: minimum and maximum at level 1, growth per level above 1, and weight in the
        // draw.
        POOL.put(Stat.KRACHT,            new Bereik(1,  3, 0.35, 10));
        POOL.put(Stat.BEHENDIGHEID,      new Bereik(1,  3, 0.35,  8));
        POOL.put(Stat.WIJSHEID,          new Bereik(1,  3, 0.35,  8));
        POOL.put(Stat.VERDEDIGING,       new Bereik(1,  2, 0.22,  8));
        POOL.put(Stat.KRITIEK,           new Bereik(1,  3, 0.05,  7));
        POOL.put(Stat.KRITIEKSCHADE,     new Bereik(4, 10, 0.20,  6));
        POOL.put(Stat.AANVALSSNELHEID,   new Bereik(2,  6, 0.10,  5));
        POOL.put(Stat.LOOPSNELHEID,      new Bereik(1,  4, 0.05,  5));
        POOL.put(Stat.COOLDOWNREDUCTIE,  new Bereik(1,  4, 0.05,  5));
        POOL.put(Stat.ELEMENTSCHADE,     new Bereik(3,  8, 0.15,  6));
        POOL.put(Stat.ELEMENTWEERSTAND,  new Bereik(3,  8, 0.15,  6));
        POOL.put(Stat.LEVENSROOF,        new Bereik(1,  3, 0.05,  4));
        POOL.put(Stat.HEALKRACHT,        new Bereik(3,  8, 0.15,  4));
        POOL.put(Stat.VERDEDIGING_NEGEREN, new Bereik(2,  5, 0.08,  4));
        POOL.put(Stat.BAZENSCHADE,       new Bereik(2,  5, 0.10,  4));
        POOL.put(Stat.LEVEN_PER_TREFFER, new Bereik(1,  3, 0.25,  4));
        POOL.put(Stat.KANS_OP_EFFECT,    new Bereik(2,  5, 0.08,  4));
        // Stats listed here can only roll on these slots. Stats not listed may roll on any slot,
        // including with no slot.
        ALLEEN_OP.put(Stat.VERDEDIGING_NEGEREN, EnumSet.of(Slot.WAPEN, Slot.HANDSCHOENEN, Slot.RING, Slot.ARMBAND));
        ALLEEN_OP.put(Stat.BAZENSCHADE,      EnumSet.of(Slot.WAPEN, Slot.RING, Slot.KETTING, Slot.CAPE));
        ALLEEN_OP.put(Stat.LEVEN_PER_TREFFER, EnumSet.of(Slot.WAPEN, Slot.HANDSCHOENEN, Slot.ARMBAND, Slot.OORBEL));
        ALLEEN_OP.put(Stat.KANS_OP_EFFECT,   EnumSet.of(Slot.WAPEN, Slot.HANDSCHOENEN, Slot.KETTING, Slot.OORBEL, Slot.ARMBAND));
    }

    /** Of een stat op dit slot gerold mag worden. */
    public static boolean mag(Stat s, @Nullable Slot slot) {
        // A stat missing from POOL never rolls, and gewicht and bereik would fail on it.
        if (!POOL.containsKey(s)) return false;
        Set<Slot> op = ALLEEN_OP.get(s);
        // Read this as op == null || (slot != null && op.contains(slot)), so restricted stats
        // never roll when there is no slot.
        return op == null || slot != null && op.contains(slot);
    }

    /** Het gewicht van een stat in de worp voor dit slot. */
    static int gewicht(Stat s, @Nullable Slot slot) {
        // The stat must be in POOL, otherwise this throws.
        int w = POOL.get(s).gewicht;
        // armbanden rollen vaker aanvalssnelheid en cooldownreductie
        if (slot == Slot.ARMBAND && (s == Stat.AANVALSSNELHEID || s == Stat.COOLDOWNREDUCTIE)) w *= 2;
        return w;
    }

    /** De waarde van een bonus bij dit level en deze zeldzaamheid. */
    public static double waarde(Stat gekozen, int level, Zeldzaamheid z, RandomSource r) {
        // Draws u in [0,1) and bends it toward 1 with exponent 1/(1+0.35*ordinal). At ordinal 2,
        // 0.25 becomes about 0.44. At ordinal 0, u is unchanged.
        double[] b = bereik(gekozen, level);
        // hogere zeldzaamheid schuift de worp naar de bovenkant van het bereik
        double u = Math.pow(r.nextDouble(), 1.0 / (1.0 + ZELDZAAMSTING * z.ordinal()));
        double v = b[0] + (b[1] - b[0]) * u;
        return rond(gekozen, Math.max(b[0], Math.min(b[1], v)), b);
    }

    /** Rolt {@code n} verschillende bonussen, gewogen, zonder slot. */
    public static List<Bonus> rol(int n, int level, Zeldzaamheid z, RandomSource r) {
        return rol(n, level, z, r, (Slot) null);
    }

    public static List<Bonus> rol(int n, int level, Zeldzaamheid z, RandomSource r,
                                  @Nullable Slot slot) {
        return rol(n, level, z, r, slot, null);
    }

    /** Rolt bonussen voor een basis-stuk; bij wapens alleen aanvalsstats die bij de schadesoort passen. */
    public static List<Bonus> rol(int n, int level, Zeldzaamheid z, RandomSource r,
                                  @Nullable BasisType basis) {
        // The damage-type filter applies only to weapons. Other base types filter by slot only.
        return rol(n, level, z, r, basis == null ? null : basis.slot(),
            basis != null && basis.slot() == Slot.WAPEN ? Aanvalstempo.schadeSoort(basis) : null);
    }

    /** Of een stat nuttig is voor een wapen van deze schadesoort; zonder soort altijd. */
    public static boolean nuttig(Stat s, @Nullable Schade.Soort wapenSoort) {
        // Only KRACHT, BEHENDIGHEID and WIJSHEID are filtered, each to its own damage type.
        if (wapenSoort == null) return true;
        return switch (s) {
            case KRACHT       -> wapenSoort == Schade.Soort.MELEE;
            case BEHENDIGHEID -> wapenSoort == Schade.Soort.AFSTAND;
            case WIJSHEID     -> wapenSoort == Schade.Soort.MAGIE;
            default           -> true;
        };
    }

    private static List<Bonus> rol(int n, int level, Zeldzaamheid z, RandomSource r,
                                   @Nullable Slot slot, @Nullable Schade.Soort wapenSoort) {
        // The candidates are computed once and each pick is removed, so one roll never repeats a
        // stat.
        List<Stat> vrij = new ArrayList<>();
        for (Stat st : POOL.keySet()) {
            if (mag(st, slot) && nuttig(st, wapenSoort)) vrij.add(st);
        }
        List<Bonus> uit = new ArrayList<>();
        // The loop stops when the candidates run out, so the result can be shorter than n. If n is
        // 0 or less, the result is empty.
        for (int i = 0; i < n && !vrij.isEmpty(); i++) {
            // The weight sum is recomputed every pass because the candidates shrink and armbands
            // double some weights.
            int som = 0;
            for (Stat s : vrij) som += gewicht(s, slot);
            // The sum is positive here because every pool weight is positive and vrij is not
            // empty.
            int x = r.nextInt(som);
            Stat gekozen = vrij.get(0);
            // Walks the cumulative weights. For weights 10 and 8 and x = 12, 12-10 = 2 stays, and
            // 2-8 goes below 0, so the second stat is picked.
            for (Stat s : vrij) {
                x -= gewicht(s, slot);
                if (x < 0) {
                    gekozen = s;
                    break;
                }
            }
            vrij.remove(gekozen);
            uit.add(new Bonus(gekozen, waarde(gekozen, level, z, r)));
        }
        return uit;
    }

    /** Minimum en maximum van een stat op een level. */
    public static double[] bereik(Stat s, int level) {
        Bereik b = POOL.get(s);
        // Level 1 or lower adds no growth. At level 10 VADS spans 4+1.5*9 = 17.5 to 23.5.
        int l = Math.max(0, level - 1);
        return new double[]{b.min + b.groei * l, b.max + b.groei * l};
    }

    /** Rondt af: procenten op tienden, de rest op hele getallen, binnen het bereik. */
    public static double rond(Stat s, double v, double[] b) {
        // Rounding happens before the clamp. A fractional bound such as 23.5 is therefore returned
        // as is, even for whole-number stats.
        v = s.procent ? Math.round(v * 10) / 10.0 : Math.round(v);
        return Math.max(b[0], Math.min(b[1], v));
    }
}
