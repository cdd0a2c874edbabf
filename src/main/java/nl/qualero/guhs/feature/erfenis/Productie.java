package nl.qualero.guhs.feature.erfenis;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * De productieketen als pure rekenstof: recepten, tempo's, werkplekken,
 * vadskracht en de niveautabellen van de gebouwen.
 */
public final class Productie {

    private Productie() {}

    // Niveautabellen (index 0 = level 1): uurtempo per gebouw.
    private static double[] tabel(double... v) { return v; }
    private static final double[] HOUTZAGERIJ  = tabel(80, 120, 160, 190, 210);
    private static final double[] STEENBAKKERIJ = tabel(30, 45, 68, 100, 135);
    private static final double[] GLASBLAZERIJ = tabel(16, 24, 36, 50, 64);
    private static final double[] BOUWBLOKKEN  = tabel(12, 20, 32, 48, 64);
    private static final double[] MOLEN        = tabel(20, 30, 45, 65, 90);
    private static final double[] BAKKERIJ     = tabel(10, 15, 22, 32, 44);
    private static final double[] WEVERIJ      = tabel(10, 15, 22, 32, 44);
    private static final double[] KAAS         = tabel(6, 9, 14, 20, 28);
    private static final double[] KAARSEN      = tabel(12, 18, 27, 40, 55);

    /** Wat elk gebouw maakt, geordend; slot 0 is de standaard. */
    private static final Map<GebouwType, List<Recept>> RECEPTEN = new EnumMap<>(GebouwType.class);

    /** Level waarop een gebouw zonder vadskracht nog werkt. */
    public static final int ZONDER_VK_LEVEL = 6;

    public static final int HOEVE_OPSLAG = 450;

    static {
        // Bronnen
        voegToe(GebouwType.KIPPENHOK, Recept.bron("ei", Goed.EI, tabel(20, 30, 45, 65, 90))
                .met(Goed.VEER, 0.5));
        voegToe(GebouwType.SCHAAPSKOOI, Recept.bron("wol", Goed.WOL, tabel(12, 18, 27, 40, 55)));
        voegToe(GebouwType.KONIJNENREN, Recept.bron("angora", Goed.ANGORA, tabel(10, 15, 22, 32, 44))
                .met(Goed.MEST, 1.2));
        voegToe(GebouwType.EENDENVIJVER, Recept.bron("dons", Goed.DONS, tabel(8, 12, 18, 26, 36))
                .met(Goed.EENDENEI, 1.2));
        voegToe(GebouwType.KOEIENSTAL, Recept.bron("melk", Goed.MELK, tabel(12, 18, 27, 40, 55)));
        voegToe(GebouwType.BIJENHOF, Recept.bron("honing", Goed.HONING, tabel(8, 12, 18, 26, 36))
                .met(Goed.WAS, 1.0));
        voegToe(GebouwType.MAMMOETWEI, Recept.bron("reuzenwol", Goed.REUZENWOL, tabel(6, 9, 12)));
        voegToe(GebouwType.AKKER,
                Recept.bron("graan", Goed.GRAAN, tabel(40, 60, 90, 130, 180)),
                Recept.bron("rozegraan", Goed.ROZEGRAAN, tabel(24, 36, 54, 78, 108)),
                Recept.bron("wortel", Goed.WORTEL, tabel(24, 36, 54, 78, 108)),
                Recept.bron("bloem", Goed.BLOEM, tabel(24, 36, 54, 78, 108)),
                Recept.bron("pluisbolletje", Goed.PLUISBOLLETJE, tabel(16, 24, 36, 52, 72)));
        voegToe(GebouwType.BOOMGAARD, Recept.bron("knabbelbes", Goed.KNABBELBES, tabel(12, 18, 27, 40, 55))
                .met(Goed.FRUIT, 1.0));
        voegToe(GebouwType.BOSJE, Recept.bron("stam", Goed.STAM, tabel(20, 30, 40, 48, 53)));
        // One third of a klei per steen.
        voegToe(GebouwType.GROEVE, Recept.bron("steen", Goed.STEEN, tabel(30, 45, 68, 100, 135))
                .met(Goed.KLEI, 1.0 / 3.0));
        voegToe(GebouwType.ZANDKUIL, Recept.bron("zand", Goed.ZAND, tabel(30, 45, 68, 100, 135)));
        // Verwerking: grondstoffen erin, product eruit.
        voegToe(GebouwType.HOUTZAGERIJ, Recept.werk("plank", Goed.PLANK, 4, HOUTZAGERIJ, 1.0, Goed.STAM, 1),
                    Recept.werk("balk", Goed.BALK, 1, HOUTZAGERIJ, 0.25, Goed.STAM, 1));
        voegToe(GebouwType.STEENBAKKERIJ, Recept.werk("baksteen", Goed.BAKSTEEN, 1, STEENBAKKERIJ, 1.0, Goed.KLEI, 1),
                    Recept.werk("steenbaksteen", Goed.BAKSTEEN, 1, STEENBAKKERIJ, 1.0, Goed.STEEN, 1),
                    Recept.werk("gladsteen", Goed.GLADSTEEN, 1, STEENBAKKERIJ, 1.0, Goed.STEEN, 1));
        voegToe(GebouwType.GLASBLAZERIJ, Recept.werk("glas", Goed.GLAS, 1, GLASBLAZERIJ, 1.0, Goed.ZAND, 1),
                    Recept.werk("glasscherf", Goed.GLASSCHERF, 1, GLASBLAZERIJ, 1.0, Goed.ZAND, 1));
        voegToe(GebouwType.BOUWBLOKKENWERKPLAATS,
                Recept.werk("bouwblok", Goed.BOUWBLOK, 1, BOUWBLOKKEN, 1.0, Goed.PLANK, 1));
        voegToe(GebouwType.MOLEN, Recept.werk("meel", Goed.MEEL, 1, MOLEN, 1.0, Goed.GRAAN, 2),
                    Recept.werk("rozemeel", Goed.ROZEMEEL, 1, MOLEN, 1.0, Goed.ROZEGRAAN, 2));
        // Theetaartje yields 2 KOEK per job, not a product of its own.
        voegToe(GebouwType.BAKKERIJ,
                // Theetaartje is een geheim recept: zie magRecept.
                Recept.werk("brood", Goed.BROOD, 1, BAKKERIJ, 1.0, Goed.MEEL, 2, Goed.EI, 1),
                    Recept.werk("koek", Goed.KOEK, 1, BAKKERIJ, 1.0, Goed.MEEL, 1, Goed.EI, 1, Goed.HONING, 1),
                    Recept.werk("wortelcake", Goed.WORTELCAKE, 1, BAKKERIJ, 1.0, Goed.MEEL, 2, Goed.WORTEL, 2, Goed.EI, 1),
                    Recept.werk("knabbelkoek", Goed.KNABBELKOEK, 1, BAKKERIJ, 1.0, Goed.ROZEMEEL, 2, Goed.EI, 1),
                    Recept.werk("theetaartje", Goed.KOEK, 2, BAKKERIJ, 1.0,
                            Goed.MEEL, 1, Goed.EI, 1, Goed.HONING, 1, Goed.MELK, 1));
        voegToe(GebouwType.WEVERIJ, Recept.werk("stof", Goed.STOF, 1, WEVERIJ, 1.0, Goed.WOL, 2),
                    Recept.werk("knuffelstof", Goed.KNUFFELSTOF, 1, WEVERIJ, 1.0, Goed.ANGORA, 2),
                    Recept.werk("pluiswol", Goed.WOL, 1, WEVERIJ, 1.0, Goed.PLUIS, 2),
                    // Eén reuzenwol levert 16 wol, tegen een 16× zo hoog tempo.
                    Recept.werk("wol_uit_reuzenwol", Goed.WOL, 16, WEVERIJ, 16.0, Goed.REUZENWOL, 1));
        voegToe(GebouwType.KAASMAKERIJ, Recept.werk("kaas", Goed.KAAS, 1, KAAS, 1.0, Goed.MELK, 3),
                    // Kaasknabbel vraagt kaas en melk, pas vanaf level 3.
                    Recept.werk("kaasknabbel", Goed.KAASKNABBEL, 2, KAAS, 2.0, Goed.KAAS, 1, Goed.MELK, 1)
                            .vanaf(3));
        voegToe(GebouwType.KAARSENMAKERIJ, Recept.werk("kaars", Goed.KAARS, 1, KAARSEN, 1.0, Goed.WAS, 2),
                    Recept.werk("lantaarn", Goed.LANTAARN, 1, KAARSEN, 0.5, Goed.WAS, 4, Goed.GLAS, 1));
    }

    private static void voegToe(GebouwType type, Recept... recepten) {
        // A second call for the same type replaces its list. The list keeps the given order, so
        // the first recipe is the default.
        RECEPTEN.put(type, List.of(recepten));
    }

    /** Recepten met een vlag zijn geheim: pas beschikbaar als de base die beloning
     *  heeft. Recepten zonder vlag zijn altijd beschikbaar. */
    public static final Map<String, String> GEHEIM =
            Map.of("theetaartje", "recept_theetaartje");

    public static boolean magRecept(Base b, Recept r) {
        String vlag = GEHEIM.get(r.id());
        // Recipes without an entry in GEHEIM are always allowed.
        return vlag == null || b.beloningen.contains(vlag);
    }

    public static List<Recept> recepten(GebouwType t) {
        // Types without recipes get an empty list, and recept then returns null.
        return RECEPTEN.getOrDefault(t, List.of());
    }

    /** Het recept dat dit gebouw nu werkt: de keuze, anders slot 0. */
    public static Recept recept(Gebouw g) {
        List<Recept> l = recepten(g.type);
        if (l.isEmpty()) return null;
        // An out-of-range choice, including a negative one, falls back to slot 0. Level 0 is
        // checked as level 1 against the recipe minimum.
        Recept r = g.keuze >= 0 && g.keuze < l.size() ? l.get(g.keuze) : l.get(0);
        // Is het gekozen recept boven het huidige level, dan valt het terug op slot 0.
        return r.minLevel() > Math.max(1, g.level) ? l.get(0) : r;
    }

    /** Oogst per uur voor het recept op het gegeven level. */
    public static double perUur(GebouwType t, Recept r, int level) {
        if (level <= 0) return 0;
        // The mammoetwei reads its table directly, and levels past the table use the last entry:
        // its three-entry table gives 12 for any level from 3 up.
        if (t == GebouwType.MAMMOETWEI) return r.tabel()[Math.min(r.tabel().length, level) - 1];
        return Prijzen.tien(r.tabel(), level, 0.7);
    }

    /** Buffer in uren productie. */
    public static int bufferUren(int level) {
        // The buffer holds 6 hours of output up to level 6 and 8 hours above.
        return level <= 6 ? 6 : 8;
    }

    /** Werkplekken per gebouw: dieren/akkers 1/2, overige 1/2/3. */
    public static int plekken(GebouwType t, int level) {
        if (!t.maakt() || level <= 0) return 0;
        if (t == GebouwType.MAMMOETWEI) return level <= 1 ? 1 : 2;
        return switch (t.familie) {
            case DIEREN, AKKERS -> level <= 6 ? 1 : 2;
            default -> level <= 4 ? 1 : level <= 8 ? 2 : 3;
        };
    }

    /** Efficiëntie van de bemanning: lege plekken kosten 25% per stuk, tot minimaal een kwart. */
    public static double werkFactor(int plekken, int bemand) {
        // Example: 3 places with 1 staffed gives 0.5. Overstaffing gives 1.0, and four or more
        // empty places give 0.25.
        return Math.max(0.25, 1.0 - 0.25 * Math.max(0, plekken - bemand));
    }

    /** Vadskracht die het gebouw nodig heeft voor vol tempo. */
    public static int vkNodig(GebouwType t, int level) {
        return switch (t) {
            case HOUTZAGERIJ, STEENBAKKERIJ -> level >= 9 ? 5 : 0;
            case GLASBLAZERIJ -> level >= 9 ? 12 : level >= 7 ? 8 : 0;
            case BOUWBLOKKENWERKPLAATS -> level >= 9 ? 25 : level >= 7 ? 15 : 0;
            case KAARSENMAKERIJ -> level >= 1 ? 8 : 0;
            // This needs 15 at level 1, 20 at level 2 and 25 from level 3 on.
            case MAMMOETWEI -> level <= 0 ? 0 : 10 + 5 * Math.min(3, level);
            default -> 0;
        };
    }

    /** Gebouwen die zonder vadskracht helemaal stilvallen. */
    public static boolean slaaptZonderVk(GebouwType t) {
        return t == GebouwType.MAMMOETWEI || t == GebouwType.KAARSENMAKERIJ;
    }

    private static final int[] HUTJE = {2, 3, 3, 4, 4, 5, 6, 7, 8, 9};
    private static final int[] SPEELTUIN = {1, 1, 2, 2, 3, 4, 6, 7, 10, 12};
    private static final int[] PENSION = {2, 2, 3, 3, 3, 4, 5, 6, 7, 8};

    private static int tabelWaarde(int[] tabel, int level) {
        // Levels 0 and below give 0, and levels past the table give its last entry.
        return level <= 0 ? 0 : tabel[Math.min(tabel.length, level) - 1];
    }

    public static int hutjeBewoners(int level) { return tabelWaarde(HUTJE, level); }
    public static int speeltuinBewoners(int level) { return tabelWaarde(SPEELTUIN, level); }
    public static int pensionPlekken(int level) { return tabelWaarde(PENSION, level); }

    /** Opslagcapaciteit van de opslagschuur per level. */
    private static final int[] OPSLAG = {
        630, 900, 1350, 1800, 2700, 3600, 6300, 9000, 13500, 18000
    };

    public static int opslagschuur(int level) { return tabelWaarde(OPSLAG, level); }

    /** Limiet op de guhldenpot per hoeve-level (minstens level 1). */
    private static final int[] GUHLDEN = {
        500, 1000, 2500, 5000, 10000, 18000, 30000, 45000, 65000, 100000
    };

    public static int guhldenCap(int hoeve) {
        // A hoeve at level 0 or below still gets the level 1 cap of 500.
        return tabelWaarde(GUHLDEN, Math.max(1, hoeve));
    }

    /** Karren op de markt per level. */
    private static final int[] KARREN = {3, 3, 4, 4, 5, 5, 6, 6, 7, 7};

    public static int marktKarren(int level) {
        return tabelWaarde(KARREN, level);
    }

    /** Bonuspercentage: 5/10/15% vanaf level 1/5/9. */
    public static int bonusProcent(int level) {
        if (level <= 0) return 0;
        return level <= 4 ? 5 : level <= 8 ? 10 : 15;
    }

    /** Vadsmast: 40 op level 1 tot 140 op level 10, lineair. */
    public static int vadsmastCap(int level) {
        if (level <= 0) return 0;
        // Example: level 5 gives 40 + round(44.4) = 84.
        return 40 + java.lang.Math.round((level - 1) * 100f / 9f);
    }

    /** Aantal bouwers: 1, +1 met een timmerschuur, +1 vanaf timmerschuur-level 7. */
    public static int bouwers(int timmerschuurLevel) {
        // This gives 1 bouwer without a timmerschuur, 2 from level 1 and 3 from level 7.
        return 1 + (timmerschuurLevel >= 1 ? 1 : 0) + (timmerschuurLevel >= 7 ? 1 : 0);
    }

    /** Tijd tot een nieuwe bewoner intrekt; sneller met een speeltuin. */
    public static long intrekMs(boolean speeltuin) {
        return speeltuin ? 450_000L : 900_000L; // 7,5 resp. 15 minuten
    }

    /** Wie er op welke werkplek staat (gebouwid → aantal): bewoners worden één
     *  voor één over de gebouwen met vrije plekken verdeeld. */
    public static Map<Integer, Integer> bemanning(Base b) {
        Map<Integer, Integer> bezetting = new HashMap<>();
        List<Gebouw> werk = new ArrayList<>();
        for (Gebouw g : b.gebouwen) {
            if (g.level > 0 && plekken(g.type, g.level) > 0) werk.add(g);
        }
        int over = b.bewoners;
        boolean iets = true;
        // Each pass gives one resident to every building that still has room, in list order. It
        // stops when residents run out or a pass places nobody. Example: places 1, 2, 2 and 4
        // residents end as 1, 2, 1.
        while (over > 0 && iets) {
            iets = false;
            for (Gebouw g : werk) {
                int nu = bezetting.getOrDefault(g.id, 0);
                if (over > 0 && nu < plekken(g.type, g.level)) {
                    bezetting.put(g.id, nu + 1);
                    over--;
                    iets = true;
                }
            }
        }
        return bezetting;
    }

    /** Welke gebouwen genoeg vadskracht krijgen (gebouwid → genoeg?), op volgorde
     *  van de gebouwenlijst. */
    public static Map<Integer, Boolean> vadskracht(Base b) {
        // Vadskracht is handed out greedily in list order. A building that can't be served takes
        // nothing, so later, smaller demands can still be met. Example: 10 available with needs 8,
        // 5, 2 gives true, false, true. Buildings needing none stay out of the map.
        Map<Integer, Boolean> uit = new HashMap<>();
        int over = b.vkInDorp();
        for (Gebouw g : b.gebouwen) {
            int nodig = vkNodig(g.type, g.level);
            if (nodig <= 0) continue;
            boolean genoeg = over >= nodig;
            if (genoeg) over -= nodig;
            uit.put(g.id, genoeg);
        }
        return uit;
    }

    /** Dorpsbonus plus 5% per logé bij het gebouw, tot twee logés. */
    public static double bonus(Base b, Gebouw g) {
        // dorpsBonus is a percentage, so 10 with two logés gives 0.1 + 0.1 = 0.2.
        return b.dorpsBonus() / 100.0 + 0.05 * Math.min(2, b.logesBij(g.id));
    }

    /** Op welk level dit gebouw nu werkt: zonder genoeg vadskracht 0 voor wie dan
     *  slaapt, anders gecapt op level 6. Ontbreekt het in de kaart, dan telt het als genoeg. */
    public static int werkLevel(Gebouw g, Map<Integer, Boolean> vk) {
        if (g.level <= 0) return 0;
        Boolean genoeg = vk.get(g.id);
        // With too little vadskracht, sleeping types stop entirely and others work at most at
        // level 6. A missing entry counts as enough.
        if (genoeg != null && !genoeg) return slaaptZonderVk(g.type) ? 0 : Math.min(g.level, 6);
        return g.level;
    }

    public static double nuPerUur(Base b, Gebouw g) {
        Recept r = recept(g);
        if (r == null) return 0;
        // Vadskracht and staffing are recomputed for the whole base on every call.
        Map<Integer, Boolean> vk = vadskracht(b);
        int wl = werkLevel(g, vk);
        return wl > 0 && r.minLevel() <= wl
                ? perUur(g.type, r, wl)
                        * werkFactor(plekken(g.type, g.level), bemanning(b).getOrDefault(g.id, 0))
                        * (1.0 + bonus(b, g))
                : 0;
    }

    /** Buffercapaciteit in eenheden van het hoofdproduct. */
    public static double bufferCap(Gebouw g) {
        Recept r = recept(g);
        if (r == null || g.level <= 0) return 0;
        return bufferUren(g.level) * perUur(g.type, r, g.level);
    }

    /** Speel de productie af over [t0,t1), begrensd door de buffer en de
     *  beschikbare grondstoffen. */
    static void produceer(Base b, long t0, long t1) {
        // Milliseconds are converted to hours, and an empty or reversed span does nothing.
        double uren = (t1 - t0) / 3_600_000.0;
        if (uren <= 0) return;
        Map<Integer, Integer> bemand = bemanning(b);
        Map<Integer, Boolean> vk = vadskracht(b);
        int hoeve = b.hoeveLevel();
        for (Gebouw g : b.gebouwen) {
            Recept r = recept(g);
            if (r == null || g.level <= 0) continue;
            // Ligt het werklevel onder het minimum van het recept, dan valt het terug op slot 0.
            int wl = werkLevel(g, vk);
            // The fallback to slot 0 runs before the level-zero skip, so a recipe above the
            // working level never runs at that reduced level.
            if (r.minLevel() > wl) r = recepten(g.type).get(0);
            if (wl <= 0) continue;

            double basis = perUur(g.type, r, wl);
            double rate = basis
                    * werkFactor(plekken(g.type, g.level), bemand.getOrDefault(g.id, 0))
                    * (1.0 + bonus(b, g));
            // The buffer size follows the building's own level, not the working level. A building
            // held back for lack of vadskracht keeps its full buffer.
            double cap = bufferUren(g.level) * perUur(g.type, r, g.level);
            double ruimte = cap - g.inBuffer(r.uit());
            // The small tolerance keeps a buffer that is full up to rounding from running a
            // near-zero job.
            if (rate <= 0 || ruimte <= 1e-9) continue;

            // Work is counted in jobs, each yielding uitN units. The room left in the buffer
            // bounds it first, then the stock of each input. Example: 800 units of rate over the
            // span with 480 room for planks (4 per job) gives 120 jobs; with only 50 stam, 50 jobs
            // and 200 planks.
            double opdrachten = Math.min(rate * uren, ruimte) / r.uitN();
            for (Map.Entry<Goed, Integer> e : r.in().entrySet()) {
                opdrachten = Math.min(opdrachten, b.goed(e.getKey()) / e.getValue());
            }
            if (opdrachten <= 1e-9) continue;

            // Inputs are only deducted once the job count is final, and fractional jobs are
            // allowed, so stock can drop by non-whole amounts.
            for (Map.Entry<Goed, Integer> e : r.in().entrySet()) {
                b.verander(e.getKey(), -opdrachten * e.getValue());
            }
            double eenheden = opdrachten * r.uitN();
            g.bijBuffer(r.uit(), eenheden);
            // Byproducts are a factor per produced unit, so 0.5 veer per ei.
            for (Map.Entry<Goed, Double> e : r.bij().entrySet()) {
                g.bijBuffer(e.getKey(), eenheden * e.getValue());
            }
            // Schaapskooi level 7+ met hoeve 7+: pluis erbij.
            if (g.type == GebouwType.SCHAAPSKOOI && g.level >= 7 && hoeve >= 7 && basis > 0) {
                // The pluis amount is based on the base rate, not the boosted one. Example: basis
                // 40 per hour and 40 wool gives 10 pluis, so 10 pluis per hour of base output.
                g.bijBuffer(Goed.PLUIS, eenheden * 10.0 / basis);
            }
        }
    }
}
