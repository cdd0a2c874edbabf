/*
 * Works out what it costs to build up a building on the inheritance plot: guhlden, goods, items
 * from the main world and work time, all from a building type and a target level. `gebouw` clamps
 * the level and joins four separate calculations. Each of them switches on the building type and
 * has a default path shared by the ordinary buildings. The Hoeve skips all of this and uses the
 * hand-written table in `hoeve`. The helpers `tien` (five anchors at levels 2/4/6/8/10) and
 * `anker` (linear between levels 1/5/9) produce raw values, and `rond` rounds them to tidy steps.
 * Fixed tables also price Hoeve goals, plukjes by ring and kavels.
 */
package nl.qualero.guhs.feature.erfenis;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * De vaste prijzentabellen en de berekening van een bouw-taak uit {@code (type, niveau)}: guhlden,
 * goederen, items uit de Hoofdwereld en de werktijd. {@code naar} wordt begrensd op {@code [1, topLevel]}.
 */
public final class Prijzen {

    private Prijzen() {}

    // ── de afgeleide bouw-taak ──────────────────────────────────────────────────

    /** Een doel om een niveau te bereiken: {@code n} van soort {@code soort}. */
    public record Doel(String soort, int n) {}

    /** De totale prijs van een bouw-sprong: guhlden, goederen, Hoofdwereld-items en werktijd in ms. */
    public record Prijs(int guhlden, Map<Goed, Integer> goederen, Map<String, Integer> hoofdwereld, long tijdMs) {
        /**
         * A shared zero cost built on immutable empty maps, so callers cannot add to it; `hoeve`
         * returns it for levels outside 2..10.
         */
        public static final Prijs GRATIS = new Prijs(0, Map.of(), Map.of(), 0);

        /**
         * Work time is ignored here, so a price that has only `tijdMs` set still counts as empty.
         */
        public boolean leeg() {
            return guhlden == 0 && goederen.isEmpty() && hoofdwereld.isEmpty();
        }
    }

    // ── de interpolatie ─────────────────────────────────────────────────────────

    /** Niveau 1 de eerste waarde × factor1; even niveaus de tabel direct, oneven het gemiddelde. */
    static double tien(double[] b, int level, double factor1) {
        // At level 1 and below the first anchor is scaled, e.g. KLASSE_A with factor 0.5 gives 30
        // × 0.5 = 15.
        if (level <= 1) return b[0] * factor1;
        // An even level L reads index L/2 − 1, capped at the last entry: level 4 reads b[1], and
        // level 12 still reads b[4].
        if (level % 2 == 0) return b[Math.min(b.length, level / 2) - 1];
        // An odd level averages the two anchors around it: level 5 gives k = 2, so (b[1] + b[2]) /
        // 2, which is (150 + 600) / 2 = 375 for KLASSE_A; at level 11 both indices cap to b[4].
        int k = (level - 1) / 2;
        return (b[Math.min(b.length, k) - 1] + b[Math.min(b.length, k + 1) - 1]) / 2.0;
    }

    /** Lineair tussen ijkpunten @1/@5/@9; daarboven het laatste ijkpunt × 1,3. */
    static double anker(double a, double b, double c, int level) {
        // Levels up to 1 return the first anchor unchanged.
        if (level <= 1) return a;
        // Level 3 with anchors 400/2000/6000 gives 400 + 1600 × 2/4 = 1200.
        if (level <= 5) return a + (b - a) * (level - 1) / 4.0;
        // Level 7 with the same anchors gives 2000 + 4000 × 2/4 = 4000.
        if (level <= 9) return b + (c - b) * (level - 5) / 4.0;
        // Every level above 9 gets the same flat value, e.g. 6000 × 1.3 = 7800.
        return c * 1.3;
    }

    /** De afronding: 50-stappen ≥ 1000, 10-stappen 100–999, heel (minstens 1) onder 100. */
    private static int rond(double v) {
        // Example: 1234 → round(24.68) = 25 → 1250.
        if (v >= 1000) return (int) (Math.round(v / 50.0) * 50);
        // Example: 456 → round(45.6) = 46 → 460.
        if (v >= 100) return (int) (Math.round(v / 10.0) * 10);
        // Small values never drop to zero: 0.3 rounds up to 1.
        return (int) Math.max(1, Math.round(v));
    }

    // ── de tabellen per soort ───────────────────────────────────────────────────

    private static final double[] KLASSE_A = {30, 150, 600, 1800, 4000};
    private static final double[] KLASSE_B = {200, 400, 1000, 2400, 5000};
    private static final double[] KLASSE_C = {1000, 1400, 2000, 3400, 6000};
    private static final double[] MARKT = {100, 400, 1500, 3500, 7000};
    private static final double[] KAARSEN = {4000, 5000, 6000, 8000, 10000};
    /**
     * One fixed amount per level, read as TIMMER[L − 1] with no interpolation.
     */
    private static final int[] TIMMER = {500, 800, 1200, 1800, 2600, 4000, 12000, 15000, 18000, 22000};
    /**
     * Three amounts; levels above 3 reuse the last one through Math.min(3, L).
     */
    private static final int[] MAMMOET = {20000, 30000, 45000};

    /** Standaard-tijd per maatklasse (min) bij niveau 2/4/6/8/10. */
    private static final double[][] TIJD = {{2, 15, 40, 75, 120}, {5, 20, 60, 90, 150}, {10, 30, 75, 120, 180}};

    /** De bouw-goederen per ijkpunt (niveau 2/4/6/8/10). */
    private static final Map<Goed, Integer>[] GOED = new Map[]{
            Map.of(Goed.PLANK, 20), // 2
            Map.of(Goed.PLANK, 40, Goed.WOL, 10), // 4
            Map.of(Goed.PLANK, 80, Goed.BAKSTEEN, 40, Goed.STOF, 10), // 6
            Map.of(Goed.PLANK, 150, Goed.BAKSTEEN, 120, Goed.GLAS, 60, Goed.KAAS, 10), // 8
            Map.of(Goed.PLANK, 250, Goed.BAKSTEEN, 250, Goed.GLAS, 120, Goed.KAARS, 20, Goed.BOUWBLOK, 40), // 10
    };

    /** De maatklasse 0..2: klein (oppervlak ≤ 36), middel, groot (oppervlak ≥ 100). */
    static int maatKlasse(GebouwType t) {
        // An area of 36 gives class 0, 64 gives class 1 and 100 gives class 2; the class picks the
        // TIJD row and the goods multiplier.
        return t.oppervlak() <= 36 ? 0 : t.oppervlak() >= 100 ? 2 : 1;
    }

    // ── het overzicht ───────────────────────────────────────────────────────────

    /** De prijs van een bouw-sprong van gebouw {@code t} naar niveau {@code naar}. */
    public static Prijs gebouw(GebouwType t, int naar) {
        // The Hoeve level is not clamped here; `hoeve` turns any level outside 2..10 into GRATIS.
        if (t == GebouwType.HOEVE) return hoeve(naar);
        // Clamps the target to [1, topLevel]: a target of 0 becomes 1, and one above the top level
        // becomes the top level.
        int L = Math.max(1, Math.min(t.topLevel(), naar));

        int guhlden = guhlden(t, L);
        Map<Goed, Integer> goederen = goederen(t, L);
        Map<String, Integer> hoofdwereld = hoofdwereld(t, L);
        // Minutes become milliseconds, e.g. 15 min → 900,000 ms.
        long tijd = tijdMin(t, L) * 60_000L;
        return new Prijs(guhlden, goederen, hoofdwereld, tijd);
    }

    /**
     * Named types use their own formula; all others fall through to a table picked by their
     * `klasse` letter, and any letter other than 'B' or 'C' uses KLASSE_A.
     */
    static int guhlden(GebouwType t, int L) {
        return switch (t) {
            case TIMMERSCHUUR -> TIMMER[L - 1];
            // Level 1 costs half the first anchor: 100 × 0.5 = 50.
            case MARKTPLEIN -> rond(tien(MARKT, L, 0.5));
            case DETECTIVEBUREAU -> rond(anker(400, 2000, 6000, L));
            case DORPSCAFE -> rond(anker(2000, 6000, 14000, L));
            case MUZIEKTENT -> rond(anker(2500, 7000, 16000, L));
            case VADSMAST -> rond(anker(5000, 12000, 25000, L));
            // Grows linearly without rounding: level 3 costs 3000 + 1500 × 2 = 6000.
            case LOKET -> 3000 + 1500 * (L - 1);
            case KAARSENMAKERIJ -> rond(tien(KAARSEN, L, 1.0));
            case MAMMOETWEI -> MAMMOET[Math.min(3, L) - 1];
            // Example: a class-B building at level 3 gives tien = (200 + 400) / 2 = 300, which
            // `rond` keeps as 300.
            default -> rond(tien(switch (t.klasse) { // tabel per klasse A/B/C
                case 'B' -> KLASSE_B;
                case 'C' -> KLASSE_C;
                default -> KLASSE_A;
            }, L, 0.5));
        };
    }

    /** De goederen voor een sprong naar {@code L}, geschaald naar de maatklasse. */
    static Map<Goed, Integer> goederen(GebouwType t, int L) {
        // Holds unrounded amounts so that odd levels can add half loads before scaling and
        // rounding.
        Map<Goed, Double> som = new LinkedHashMap<>();
        if (t == GebouwType.MAMMOETWEI) {
            // Level 1 uses the level-8 anchor and higher levels the level-10 anchor, times 1.5, or
            // times 2 from level 3 on; level 2 therefore needs 250 × 1.5 = 375 planks.
            Map<Goed, Integer> basis = L <= 1 ? GOED[3] : GOED[4];
            basis.forEach((k, v) -> som.put(k, v * (L >= 3 ? 2.0 : 1.5)));
        } else if (L <= 1) {
            // Level 1 is half the level-2 load: 10 planks before the size multiplier.
            GOED[0].forEach((k, v) -> som.put(k, v * 0.5));
        } else if (L % 2 == 0) {
            // Reads the anchor at index L/2 − 1 directly, without the cap that `tien` applies.
            GOED[L / 2 - 1].forEach((k, v) -> som.put(k, v.doubleValue()));
        } else {
            // Level 5 gives k = 2, so half of GOED[1] and GOED[2] are merged: 60 planks, 5 wool,
            // 20 bricks, 5 stuff.
            int k = (L - 1) / 2; // oneven: halve last van beide omliggende ijkpunten
            GOED[k - 1].forEach((g, v) -> som.merge(g, v / 2.0, Double::sum));
            GOED[k].forEach((g, v) -> som.merge(g, v / 2.0, Double::sum));
        }
        // The mammoth meadow already carries its own factor above, so it is not scaled by size.
        double mult = t == GebouwType.MAMMOETWEI ? 1.0 : switch (maatKlasse(t)) {
            case 0 -> 0.5;
            case 2 -> 1.5;
            default -> 1.0;
        };
        // Level 1 asks only for planks, so after this removal a level-1 sawmill needs no goods at
        // all.
        if (t == GebouwType.HOUTZAGERIJ && L <= 1) {
            som.remove(Goed.PLANK);
        }
        Map<Goed, Integer> uit = new LinkedHashMap<>();
        // Walking Goed.values() puts the result in enum order rather than insertion order.
        for (Goed g : Goed.values()) {
            Double v = som.get(g);
            // Amounts that scale below 0.5 are dropped; the rest go through `rond`, so small
            // building level 1 needs 10 × 0.5 = 5 planks.
            if (v != null && v * mult >= 0.5) uit.put(g, rond(v * mult));
        }
        return uit;
    }

    /** De items uit de Hoofdwereld die een sprong naar {@code L} vraagt. */
    static Map<String, Integer> hoofdwereld(GebouwType t, int L) {
        // Only certain types at certain levels ask for main-world items; every other combination
        // returns an empty map.
        Map<String, Integer> m = new LinkedHashMap<>();
        switch (t) {
            case TIMMERSCHUUR -> {
                if (L == 7) m.put("guhs:vahoege_vads_ingot", 8);
            }
            case VADSMAST -> {
                if (L == 1) m.put("guhs:vadsontvanger", 1);
                else if (L == 5) m.put("guhs:knabbelbatterij", 1);
                else if (L == 9) m.put("guhs:guh_kristal_blok", 4);
            }
            case KAARSENMAKERIJ -> {
                if (L == 1) {
                    m.put("guhs:vahoege_vads_ingot", 8);
                    m.put("guhs:kaashoning", 8);
                }
            }
            // One fossil is asked at every level of the mammoth meadow.
            case MAMMOETWEI -> m.put("guhs:fossiel_mammoet", 1);
            case HOUTZAGERIJ, STEENBAKKERIJ, GLASBLAZERIJ -> {
                if (L >= 9) {
                    // Level 9 asks 4 ingots and 8 crystals; level 10 asks 8 and 16.
                    m.put("guhs:vahoege_vads_ingot", L >= 10 ? 8 : 4);
                    m.put("guhs:guh_kristal", L >= 10 ? 16 : 8);
                }
            }
            case BOUWBLOKKENWERKPLAATS -> {
                if (L >= 10) m.put("guhs:bouwkeet", 1);
                if (L >= 9) {
                    m.put("guhs:guh_kristal", L >= 10 ? 16 : 8);
                    m.put("guhs:pastelbaksteen_roze", L >= 10 ? 32 : 16);
                }
            }
            default -> {
            }
        }
        return m;
    }

    /** De werktijd in minuten voor een sprong naar {@code L}. */
    static long tijdMin(GebouwType t, int L) {
        // Minutes per type; e.g. DETECTIVEBUREAU at level 3 is round(10 + 35 × 2/4) = round(27.5)
        // = 28.
        return switch (t) {
            case TIMMERSCHUUR -> L == 1 ? 20 : L == 7 ? 120 : standaardTijd(t, L);
            case DETECTIVEBUREAU -> Math.round(anker(10, 45, 90, L));
            case DORPSCAFE, MUZIEKTENT -> Math.round(Math.min(240, anker(30, 90, 180, L)));
            case VADSMAST -> Math.round(Math.min(240, anker(60, 120, 180, L)));
            case LOKET -> L == 1 ? 20 : standaardTijd(t, L);
            // Levels above 3 reuse the 240-minute entry.
            case MAMMOETWEI -> new long[]{120, 180, 240}[Math.min(3, L) - 1]; // expliciet, geen interpolatie
            default -> standaardTijd(t, L);
        };
    }

    private static long standaardTijd(GebouwType t, int L) {
        // A class-1 building at level 1 takes round(5 × 0.5) = 3 minutes; the result is never
        // below 1 minute.
        return Math.max(1, Math.round(tien(TIJD[maatKlasse(t)], L, 0.5)));
    }

    // ── de Hoeve ────────────────────────────────────────────────────────────────

    /** Goederen-map uit afwisselend {@link Goed} en aantal. */
    private static Map<Goed, Integer> g(Object... kv) {
        Map<Goed, Integer> m = new LinkedHashMap<>();
        // Reads pairs; an odd trailing element is ignored because of the i + 1 < length check, and
        // a wrong type throws ClassCastException at the cast.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put((Goed) kv[i], (Integer) kv[i + 1]);
        }
        return m;
    }

    /** Hoofdwereld-map uit afwisselend item-id en aantal. */
    private static Map<String, Integer> hw(Object... kv) {
        Map<String, Integer> m = new LinkedHashMap<>();
        // Same pairing as `g`, with string item ids as keys.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put((String) kv[i], (Integer) kv[i + 1]);
        }
        return m;
    }

    /**
     * Sixteen wool colour names, passed to `wol` for the level-10 Hoeve.
     */
    private static final String[] KLEUREN = {"white", "light_gray", "gray", "black", "brown", "red", "orange", "yellow",
            "lime", "green", "cyan", "light_blue", "blue", "purple", "magenta", "pink"};

    /** 16 wol van elk van de gegeven kleuren. */
    private static Map<String, Integer> wol(String... kleuren) {
        Map<String, Integer> m = new LinkedHashMap<>();
        for (String k : kleuren) {
            // Builds ids like "minecraft:pink_wool"; a colour passed twice still gives one entry
            // of 16.
            m.put("minecraft:" + k + "_wool", 16);
        }
        return m;
    }

    /** De prijs van een Hoeve-sprong naar niveau {@code naar}; buiten 2..10 gratis. */
    public static Prijs hoeve(int naar) {
        // Times are in milliseconds: 60,000 is 1 minute and 14,400,000 is 240 minutes.
        return switch (naar) {
            case 2 -> new Prijs(50, g(Goed.PLANK, 10, Goed.EI, 5), Map.of(), 60_000L);
            case 3 -> new Prijs(600, g(Goed.PLANK, 60, Goed.EI, 20, Goed.WOL, 20), Map.of(), 900_000L);
            case 4 -> new Prijs(1800, g(Goed.PLANK, 150, Goed.BAKSTEEN, 60, Goed.MEEL, 30, Goed.STOF, 20), Map.of(),
                    2_400_000L);
            case 5 -> new Prijs(4500,
                    g(Goed.PLANK, 300, Goed.BAKSTEEN, 200, Goed.BROOD, 40, Goed.STOF, 40, Goed.MELK, 30), Map.of(),
                    4_500_000L);
            case 6 -> new Prijs(9000,
                    g(Goed.PLANK, 500, Goed.BAKSTEEN, 400, Goed.GLAS, 150, Goed.KAAS, 40, Goed.HONING, 40), Map.of(),
                    6_300_000L);
            case 7 -> {
                // `hw` returns a mutable LinkedHashMap, so the wool and brick entries can be added
                // afterwards.
                Map<String, Integer> m = hw("guhs:guh_kristal", 16, "guhs:vahoege_vads_ingot", 8, "guhs:kaashoning", 4);
                m.putAll(wol("pink", "light_blue", "yellow", "lime"));
                m.put("guhs:pastelbaksteen_roze", 32);
                yield new Prijs(16000,
                        g(Goed.PLANK, 800, Goed.BAKSTEEN, 700, Goed.GLAS, 300, Goed.KAAS, 60, Goed.KOEK, 60), m,
                        8_100_000L);
            }
            case 8 -> {
                Map<String, Integer> m = hw("guhs:guh_kristal", 32, "guhs:vahoege_vads_ingot", 16,
                        "guhs:zoutkristal", 16, "guhs:kaasbrok", 8);
                m.putAll(wol("pink", "light_blue", "yellow", "lime", "purple", "orange", "cyan", "red"));
                m.put("guhs:knabbelbatterij", 1);
                yield new Prijs(26000,
                        g(Goed.PLANK, 1200, Goed.BAKSTEEN, 1000, Goed.GLAS, 450, Goed.KAARS, 60, Goed.BOUWBLOK, 100),
                        m, 9_900_000L);
            }
            case 9 -> {
                Map<String, Integer> m = hw("guhs:guh_kristal", 64, "guhs:block_of_vahoege_vads", 2,
                        "guhs:goudkaas", 8);
                // Level 9 asks for stained glass in four colours instead of wool.
                for (String k : new String[]{"pink", "light_blue", "yellow", "lime"}) {
                    m.put("minecraft:" + k + "_stained_glass", 16);
                }
                m.put("guhs:wolkenpluis", 32);
                m.put("guhs:gloeister", 1);
                yield new Prijs(40000,
                        g(Goed.PLANK, 1800, Goed.BAKSTEEN, 1500, Goed.GLAS, 700, Goed.KAARS, 100, Goed.BOUWBLOK, 200,
                                Goed.KNUFFELSTOF, 100), m, 11_700_000L);
            }
            case 10 -> {
                Map<String, Integer> m = hw("guhs:guh_kristal_blok", 4, "guhs:block_of_vahoege_vads", 4,
                        "guhs:goudkaas", 16);
                m.putAll(wol(KLEUREN));
                m.put("guhs:gloeister", 2);
                m.put("guhs:fossielmijn_fossielbeeldje", 1);
                yield new Prijs(60000,
                        g(Goed.PLANK, 2500, Goed.BAKSTEEN, 2000, Goed.GLAS, 1000, Goed.KAARS, 150, Goed.BOUWBLOK, 400,
                                Goed.REUZENWOL, 30), m, 14_400_000L);
            }
            default -> Prijs.GRATIS;
        };
    }

    // ── doelen, plukjes en kavels ───────────────────────────────────────────────

    /** De doelen die gehaald moeten zijn voor de Hoeve naar niveau {@code naar} kan. */
    public static List<Doel> doelen(int naar) {
        // Each goal is a string kind and a required count; the list is only data and is checked
        // elsewhere.
        return switch (naar) {
            case 2 -> List.of(new Doel("bewoners", 1), new Doel("bestellingen", 1), new Doel("plukjes", 1));
            case 3 -> List.of(new Doel("bewoners", 4), new Doel("bestellingen", 5), new Doel("plukjes", 4));
            case 4 -> List.of(new Doel("bewoners", 8), new Doel("bestellingen", 15), new Doel("dierenverblijven", 3));
            case 5 -> List.of(new Doel("bewoners", 15), new Doel("bestellingen", 35), new Doel("ring1", 16));
            case 6 -> List.of(new Doel("bewoners", 22), new Doel("bestellingen", 70), new Doel("knusheid", 250));
            case 7 -> List.of(new Doel("bewoners", 32), new Doel("bestellingen", 120), new Doel("ring12", 40), new Doel("loket", 1));
            case 8 -> List.of(new Doel("bewoners", 45), new Doel("bestellingen", 200), new Doel("vadskracht", 20));
            case 9 -> List.of(new Doel("bewoners", 60), new Doel("bestellingen", 300), new Doel("plukjes", 72), new Doel("knusheid", 1000));
            case 10 -> List.of(new Doel("bewoners", 75), new Doel("bestellingen", 420), new Doel("kavels", 4), new Doel("knusheid", 2000));
            // Level 1 and levels above 10 have no goals.
            default -> List.of(); // geen doelen buiten 2..10
        };
    }

    /** De vaste prijs en werktijd van een plukje per ring. */
    public static Prijs plukje(int ring) {
        // Ring 1 costs 25 guhlden and 2 minutes, ring 2 costs 150 and 10 minutes, and every other
        // ring value, including 0 or negative, costs 500 and 30 minutes.
        return switch (ring) {
            case 1 -> new Prijs(25, Map.of(), Map.of(), 120_000);
            case 2 -> new Prijs(150, Map.of(), Map.of(), 600_000);
            default -> new Prijs(500, Map.of(), Map.of(), 1_800_000);
        };
    }

    /** Het Hoeve-niveau waarop een ring opengaat: ring 1 bij 1, ring 2 bij 3, daarna bij 5. */
    public static int ringOpent(int ring) {
        // Any ring at or below 1 opens at level 1, and every ring above 2 at level 5.
        return ring <= 1 ? 1 : ring == 2 ? 3 : 5;
    }

    /** De prijs van de {@code n}-de kavel: guhlden en planken, zonder werktijd. */
    public static Prijs kavel(int n) {
        // The price grows with n: the third kavel costs 1800 guhlden and 60 planks, and n = 0 is
        // free.
        return new Prijs(n * 600, Map.of(Goed.PLANK, n * 20), Map.of(), 0);
    }

    /** Hoeveel kavels een Hoeve van niveau {@code hoeve} toestaat. */
    public static int maxKavels(int hoeve) {
        // The level is clamped to 1..10 first, so levels below 6, including 0 or negative, allow
        // no kavels and levels above 10 allow 16.
        return switch (Math.max(1, Math.min(10, hoeve))) {
            case 6 -> 2;
            case 7 -> 4;
            case 8 -> 8;
            case 9 -> 12;
            case 10 -> 16;
            default -> 0;
        };
    }
}
