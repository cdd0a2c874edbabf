package nl.qualero.guhs.feature.vadsrijk.economie;

import javax.annotation.Nullable;

/**
 * De rijdier-catalogus. Elk dier heeft vaste basisstats en een set {@link Eigenschap}pen;
 * een opgewerkt level (1–10) verhoogt snelheid en sprong volgens {@link Balans}.
 */
public enum RijdierSoort {
    /**
     * Argument order is snelheid, sprong, prijs, zit, bron, breedte, hoogte, then properties. id()
     * and naamKey() derive from the constant name, so renaming a constant changes its lookup id
     * and translation key.
     */
    PLUIMGUH(0.35, 0.72, 0, 2.1, "pluimguh", 1.4f, 2.6f, Eigenschap.KLEUREN),
    KNUFFELHERT(0.32, 0.92, 0, 1.95, "quest", 1.3f, 2.4f),
    GUHWOLF(0.37, 0.60, 0, 1.86, "quest", 1.3f, 2.0f),
    // zwevend wolkenschaapje
    WOLKENSCHAAPJE(0.30, 0.62, 1200, 1.2, "stal", 1.2f, 1.2f, Eigenschap.ZWEEFT),
    // slakkie: het traagste dier
    SLAKKIE(0.085, 0.45, 2500, 1.45, "stal", 1.1f, 1.5f),
    DUINHUPPER(0.29, 0.98, 0, 1.15, "geheim", 1.1f, 1.4f),
    WOLKWALKALFJE(0.34, 0.64, 0, 1.3, "veren", 1.4f, 1.6f, Eigenschap.ZWEEFT),
    ZWAMZWIJNTJE(0.33, 0.66, 0, 1.1, "baas", 1.2f, 1.4f, Eigenschap.STEVIG),
    // vaart over water
    ZEILBOOTJE(0.30, 0.0, 0, 0.4, "quest", 2.0f, 1.1f, Eigenschap.WATER),
    TAPIJT(0.36, 0.40, 0, 0.3, "quest", 2.0f, 0.5f, Eigenschap.GLIJDT),
    // bultguh: tandem-dier voor twee rijders
    BULTGUH(0.33, 0.60, 0, 1.95, "quest", 1.6f, 2.5f, Eigenschap.TANDEM, Eigenschap.ZANDLOPER),
    // vadsfiets: snelst op echte straten, merkbaar trager daarbuiten
    VADSFIETS(0.40, 0.50, 0, 1.22, "quest", 1.1f, 1.5f, Eigenschap.WEGRIJDER),
    // stoomstapper: hoge stap en stevig
    STOOMSTAPPER(0.27, 0.55, 0, 2.3, "quest", 1.4f, 2.6f, Eigenschap.HOOGSTAP, Eigenschap.STEVIG),
    // stoompony: snelheid loopt op via opwind
    STOOMPONY(0.31, 0.80, 0, 1.52, "quest", 1.2f, 1.9f, Eigenschap.OPWIND),
    TANDWIELSPIN(0.33, 0.60, 0, 1.18, "baas", 1.6f, 1.3f, Eigenschap.KLIMT),
    // vahoegje: vliegt
    VAHOEGJE(0.36, 0.70, 0, 1.40, "baas", 1.9f, 1.9f, Eigenschap.VLIEGT),
    PLUISEENHOORN(0.34, 0.78, 0, 1.34, "quest", 1.4f, 1.9f),
    RIDDERPAARD(0.345, 0.74, 0, 2.05, "quest", 1.4f, 2.4f, Eigenschap.STEVIG),
    // reuzenzwaan: zwemmer
    REUZENZWAAN(0.165, 0.50, 0, 1.25, "quest", 1.5f, 1.9f, Eigenschap.ZWEMMER),
    // zeepkist: rolt bergaf
    ZEEPKIST(0.10, 0.30, 0, 0.52, "quest", 1.4f, 1.3f, Eigenschap.BERGAF),
    POMPOENKOETS(0.335, 0.45, 0, 1.17, "quest", 1.6f, 2.4f),
    VOORLEESBOEK(0.36, 0.40, 0, 0.56, "quest", 2.0f, 0.5f, Eigenschap.GLIJDT);

    /** Oppervlak- en beweegfactoren: wegbonus, offroad, zwemtop, bergaf/bergop, hoge stap en opwind. */
    public static final double WEG_BONUS = 1.35, OFFROAD = 0.6, ZWEM_TOP = 0.95;
    public static final double BERGAF_MAX = 5.0, BERGOP_MIN = 0.4;
    public static final double HOOG_STAP = 3.0, OPWIND_MIN = 0.9, OPWIND_MAX = 1.22;
    public static final int OPWIND_TICKS = 60;
    public static final double KLIM_MAX = 6.0;

    /**
     * These are matched as substrings of the block's registry path, so "path" also matches
     * dirt_path. The namespace is ignored.
     */
    private static final String[] WEG_WOORDEN =
            {"path", "brick", "cobble", "polished", "smooth_stone", "tile", "andesite", "gravel",
                    "straat", "pad", "kassei", "klinker", "tegel", "stoep", "plaveis"};

    public enum Eigenschap {
        KLEUREN,        // gekleurde pluimen
        ZWEEFT,
        STEVIG,
        ZWEMMER,        // zwemt (zie zwemSnelheid)
        BERGAF,         // sneller bergaf, tot BERGAF_MAX (zie rolFactor)
        WATER,          // vaart over water
        GLIJDT,
        TANDEM,         // twee zitplaatsen
        ZANDLOPER,
        WEGRIJDER,      // sneller op wegen, trager daarbuiten
        HOOGSTAP,       // stap van 3 blokken in plaats van 2
        OPWIND,         // snelheid loopt op volgens opwind()
        KLIMT,
        VLIEGT
    }

    /** Snelheid op het huidige oppervlak; wegrijders krijgen op wegen een bonus en daarbuiten een straf. */
    public double snelheidOp(int level, boolean opWeg) {
        double v = snelheid(level);
        return heeft(Eigenschap.WEGRIJDER) ? v * (opWeg ? WEG_BONUS : OFFROAD) : v;
    }

    /** Als {@link #snelheidOp(int, boolean)}, plus de continentbonus als die geldt. */
    public double snelheidOp(int level, boolean opWeg, boolean continent) {
        return snelheidOp(level, opWeg) + (continent ? continentBonus() : 0);
    }

    /**
     * Swimmers and BERGAF animals count as slow; within this enum that only removes their
     * continent bonus.
     */
    public boolean traag() { return heeft(Eigenschap.ZWEMMER) || heeft(Eigenschap.BERGAF); }

    /** Snelheidsfactor op een helling, begrensd binnen ±0,4: bergaf tot BERGAF_MAX keer sneller,
     *  bergop tot BERGOP_MIN keer de vlakke snelheid. */
    public static double rolFactor(double helling) {
        // The slope is clamped to ±0.4 and scaled to −1..1, with negative meaning downhill.
        // Downhill gives 1 − 4h, reaching 5 (BERGAF_MAX) at −1. Uphill gives 1 − 0.6h, down to 0.4
        // (BERGOP_MIN). Example: −0.2 gives 3.0, +0.2 gives 0.7. The literals 4 and 0.6 match
        // those constants only by hand.
        double h = Math.max(-0.4, Math.min(0.4, helling)) / 0.4;
        return h < 0 ? 1 - h * 4 : 1 - h * 0.6;
    }

    /** Zwemsnelheid voor zwemmers: ZWEM_TOP maal de groei- en balansfactor; anders 0. */
    public double zwemSnelheid(int level) {
        // Dividing by the base speed cancels it, leaving ZWEM_TOP × Balans.snelheid() × level
        // growth. At level 10 with defaults that is 0.95 × 1.135 ≈ 1.078. Every constant has a
        // non-zero base speed.
        return heeft(Eigenschap.ZWEMMER) ? ZWEM_TOP * snelheid(level) / snelheid : 0;
    }

    /** Bonus op het continent; slakkie en trage dieren krijgen hem niet. */
    public double continentBonus() {
        // SLAKKIE is not traag, so it needs its own exclusion. The bonus is added to the speed,
        // not multiplied.
        return this == SLAKKIE || traag() ? 0 : 0.10;
    }

    /** Het aantal blokken dat dit dier per stap overbrugt. */
    public double stap() {
        // HOOGSTAP takes precedence over BERGAF when both are present.
        return heeft(Eigenschap.HOOGSTAP) ? HOOG_STAP
                : heeft(Eigenschap.BERGAF) ? 1.0 : STAP;
    }

    /** De opwind-factor na een aantal ticks: OPWIND_MIN→OPWIND_MAX lineair over OPWIND_TICKS ticks. */
    public static double opwind(int ticks) {
        // Negative ticks count as 0 and anything past OPWIND_TICKS as full. For example, 30 ticks
        // gives 0.9 + 0.32 × 0.5 = 1.06.
        double f = Math.max(0, Math.min(1, ticks / (double) OPWIND_TICKS));
        return OPWIND_MIN + (OPWIND_MAX - OPWIND_MIN) * f;
    }

    /** Of dit blok als weg telt: treden, trappen en blokken met een weg-woord in hun id. */
    public static boolean isWeg(net.minecraft.world.level.block.state.BlockState b) {
        if (b.isAir()) return false;
        // Every slab and stair counts as road, whatever its material.
        if (b.is(net.minecraft.tags.BlockTags.SLABS) || b.is(net.minecraft.tags.BlockTags.STAIRS)) return true;
        String id = net.minecraft.core.registries.BuiltInRegistries.BLOCK
                .getKey(b.getBlock()).getPath();
        for (String w : WEG_WOORDEN) if (id.contains(w)) return true;
        return false;
    }

    public final double snelheid, sprong;
    public final long prijs;
    public final double zit;
    public final String bron;     // hoe je 'm krijgt, bv. quest/stal/baas/veren/geheim
    public final float breedte, hoogte; // hitbox-afmetingen
    private final java.util.Set<Eigenschap> eigenschappen;

    RijdierSoort(double snelheid, double sprong, long prijs, double zit, String bron) {
        this(snelheid, sprong, prijs, zit, bron, 1.3f, 2.0f);
    }

    RijdierSoort(double snelheid, double sprong, long prijs, double zit, String bron,
                 float breedte, float hoogte, Eigenschap... eigenschappen) {
        this.snelheid = snelheid;
        this.sprong = sprong;
        this.prijs = prijs;
        this.zit = zit;
        this.bron = bron;
        this.breedte = breedte;
        this.hoogte = hoogte;
        // EnumSet.copyOf on an empty list throws, hence the noneOf branch for animals without
        // properties.
        this.eigenschappen = eigenschappen.length == 0
                ? java.util.EnumSet.noneOf(Eigenschap.class)
                : java.util.EnumSet.copyOf(java.util.Arrays.asList(eigenschappen));
    }

    public boolean heeft(Eigenschap eigenschap) {
        return eigenschappen.contains(eigenschap);
    }

    public String id() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    public String naamKey() {
        return "vadsrijk.economie.rijdier." + id();
    }

    public boolean kleuren() {
        return heeft(Eigenschap.KLEUREN);
    }

    public boolean water() {
        return heeft(Eigenschap.WATER);
    }

    public boolean zweeft() {
        return heeft(Eigenschap.ZWEEFT);
    }

    public boolean vliegt() {
        return heeft(Eigenschap.VLIEGT);
    }

    public boolean glijdt() {
        return heeft(Eigenschap.GLIJDT);
    }

    public int zitplaatsen() {
        return heeft(Eigenschap.TANDEM) ? 2 : 1;
    }

    public boolean stevig() {
        return heeft(Eigenschap.STEVIG);
    }

    /** Snelheid bij een level: basis maal {@link Balans#snelheid()}, plus {@link Balans#groeiSnelheid()}
     *  per level boven 1. */
    public double snelheid(int level) {
        // Growth multiplies the base. PLUIMGUH at level 10 with defaults: 0.35 × 1 × (1 + 0.015 ×
        // 9) ≈ 0.397.
        return snelheid * Balans.snelheid() * (1 + Balans.groeiSnelheid() * (lvl(level) - 1));
    }

    /** Sprong bij een level: basis plus {@link Balans#groeiSprong()} per level boven 1, maal
     *  {@link Balans#sprong()}. */
    public double sprong(int level) {
        // Unlike speed, growth is added to the base before the balance factor. PLUIMGUH at level
        // 10 with defaults gives (0.72 + 0.09) × 1 = 0.81.
        return (sprong + Balans.groeiSprong() * (lvl(level) - 1)) * Balans.sprong();
    }

    private static int lvl(int level) {
        // Levels below 1 count as 1, and levels above MAX_LEVEL count as MAX_LEVEL.
        return Math.max(1, Math.min(MAX_LEVEL, level));
    }

    /** Hoogte in blokken van een sprong met beginsnelheid v, gesimuleerd over hoogstens 200 ticks. */
    public static double springHoogte(double v) {
        double y = 0, vv = v;
        // Each tick applies gravity 0.08 then drag 0.98, as for vanilla living entities, stopping
        // at the apex or after 200 ticks. A start of 0.42 gives about 1.25 blocks; a start of 0 or
        // less gives 0.
        for (int i = 0; i < 200 && vv > 0; i++) {
            y += vv;
            vv = (vv - 0.08) * 0.98;
        }
        return y;
    }

    /** Globale balansfactoren voor snelheid, sprong en levelgroei; {@link #zet} begrenst de waarden. */
    public static final class Balans {
        /** Snelheids- en sprong-vermenigvuldiger (1 = ongewijzigd). */
        private static volatile double snelheid = 1, sprong = 1;
        /** Groei per level boven level 1. */
        private static volatile double groeiSnelheid = GROEI_SNELHEID, groeiSprong = GROEI_SPRONG;

        private Balans() { }

        public static double snelheid() { return snelheid; }
        public static double sprong() { return sprong; }
        public static double groeiSnelheid() { return groeiSnelheid; }
        public static double groeiSprong() { return groeiSprong; }

        public static void zet(double snel, double spr, double groeiSnel, double groeiSpr) {
            // Accepted ranges are speed 0.1–3, jump 0.3–2, speed growth 0–0.10 and jump growth
            // 0–0.05 per level.
            snelheid = Math.max(0.1, Math.min(3, snel));
            sprong = Math.max(0.3, Math.min(2, spr));
            groeiSnelheid = Math.max(0, Math.min(0.10, groeiSnel));
            groeiSprong = Math.max(0, Math.min(0.05, groeiSpr));
        }
    }

    /** Standaard stap-hoogte in blokken. */
    public static final double STAP = 2.0;
    public static final double GROEI_SNELHEID = 0.015, GROEI_SPRONG = 0.010;
    public static final int MAX_LEVEL = 10;

    /** Hoogtegrens voor vliegende dieren ({@link Eigenschap#VLIEGT}). */
    public static final double VLIEG_PLAFOND = 290;

    /** XP die nodig is om van {@code level} naar {@code level + 1} te komen; op het maximum 0. */
    public static long xpNodig(int level) { return level >= MAX_LEVEL ? 0 : 150L * level; }

    /** De kleurvariant van het pluimguh. Drie zijn starterkleuren, de rest komt uit andere bronnen. */
    public enum PluimKleur {
        // starterkleuren
        ROZE(0xFFFF9CC8, true, 800, "starter"),
        MINT(0xFF9CEBC8, true, 800, "starter"),
        LAVENDEL(0xFFC4A8F4, true, 800, "starter"),
        // te koop in de stal
        HONING(0xFFFFCC66, false, 2000, "stal"),
        // overige bronnen
        WOLKWIT(0xFFF6F4FF, false, 0, "quest"),
        STERRENNACHT(0xFF3A3478, false, 0, "baas"),
        GOUD(0xFFFFD040, false, 0, "goud"),
        KRISTAL(0xFFB8E8FF, false, 0, "baas"),
        LAMPION(0xFFFFA860, false, 0, "veren"),
        // grot-set (verborgen)
        GLIMZWAM(0xFF96E8B0, false, 0, "grot"),
        AMETHIST(0xFFBC96F2, false, 0, "grot"),
        WORTELHOUT(0xFFC69060, false, 0, "grot"),
        KORAAL(0xFFFF847A, false, 0, "grot"),
        ONWEER(0xFF848EB2, false, 0, "grot"),
        ZOUTROZE(0xFFFFD6DE, false, 0, "grot");

        public final int kleur; public final boolean starter; public final long prijs;
        public final String bron;
        PluimKleur(int kleur, boolean starter, long prijs, String bron) {
            this.kleur = kleur; this.starter = starter; this.prijs = prijs; this.bron = bron;
        }
        public String id() { return name().toLowerCase(java.util.Locale.ROOT); }
        public String naamKey() { return "vadsrijk.economie.pluimkleur." + id(); }
        /** Of dit een verborgen kleur is: goud en de grot-set. */
        public boolean verborgen() { return this == GOUD || "grot".equals(bron); }
        /**
         * Unlike vanOfNull, an unknown or null id yields ROZE, never null.
         */
        public static PluimKleur van(String id) {
            for (PluimKleur k : values()) if (k.id().equals(id)) return k;
            return ROZE;
        }
        /** Als {@link #van(String)} maar geeft {@code null} bij een onbekende id. */
        @Nullable
        public static PluimKleur vanOfNull(String id) {
            for (PluimKleur k : values()) if (k.id().equals(id)) return k;
            return null;
        }
    }

    /**
     * Exact, case-sensitive match on id(); an unknown id gives null, which callers must handle.
     */
    @Nullable
    public static RijdierSoort van(String id) {
        for (RijdierSoort s : values()) if (s.id().equals(id)) return s;
        return null;
    }

}
