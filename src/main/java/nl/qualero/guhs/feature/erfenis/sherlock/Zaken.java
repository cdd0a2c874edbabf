/*
 * Builds the fixed catalogue of eleven cases as static Zaak constants, using three private
 * factories for the cards. It then collects them in ALLE, whose order drives the lookups van,
 * vorige and volgende. The class also holds string tables keyed by case id, suspect key or reward
 * key. The first nine cases share one shape: three true glass cards, one false glass card, one
 * testimony and one witness. The last two differ and form the collecting case and the final case.
 * Each case's nr equals its 1-based position in ALLE, but the navigation methods use list index,
 * not nr.
 */
package nl.qualero.guhs.feature.erfenis.sherlock;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import nl.qualero.guhs.entity.GuhNpcEntity;

/**
 * Het zaak-register (zie {@link Zaak}). De volgorde in {@link #ALLE} bepaalt de vorige en volgende zaak.
 */
public final class Zaken {

    /** Kaartkleuren (RGB). */
    private static final int ROOD = 0xE8404A;
    /**
     * Like ROOD, these colours are passed only as the last argument of spoor and haring;
     * getuigenis always passes 0 instead.
     */
    private static final int BRUIN = 0x8A5A32;
    private static final int WIT = 0xFFF4E8;
    private static final int GOUD = 0xF2C048;
    private static final int ROZE = 0xF48CB8;
    private static final int GRIJS = 0x9AA0AA;
    private static final int GROEN = 0x8CE860;
    private static final int BLAUW = 0x7EC8F0;
    private static final int PAARS = 0xB98CE8;

    // ---------- helpers ----------

    /** Een goede glaskaart. */
    private static Zaak.Kaart spoor(String id, String icoon, int x, int z, int kleur) {
        // Because getuige is null, glas() is true, so the card shows up in glasKaarten(). Since
        // goed is true and wijstNaar is null, it counts as a real clue.
        return new Zaak.Kaart(id, icoon, true, null, x, z, null, kleur);
    }

    /** Een valse glaskaart die naar een andere verdachte wijst. */
    private static Zaak.Kaart haring(String id, String icoon, String wijstNaar, int x, int z, int kleur) {
        // Also a glass card, since getuige is null, but with goed false. In every case below, the
        // wijstNaar suspect is on that case's suspect list and is never its dader.
        return new Zaak.Kaart(id, icoon, false, wijstNaar, x, z, null, kleur);
    }

    /** Een getuigenis-kaart: geen glaskaart en zonder positie. */
    private static Zaak.Kaart getuigenis(String id, String getuige) {
        // The -1 coordinates mark the card as having no position, and kleur 0 means it has no
        // colour. The getuige string must match a Getuige id in the same case so that Zaak.getuige
        // can resolve it; every use below does.
        return new Zaak.Kaart(id, "minecraft:writable_book", true, null, -1, -1, getuige, 0);
    }

    /**
     * Becomes available once v.gebouwd contains "detectivebureau". The reward key "hartjesnest" is
     * also the first entry in DECO.
     */
    public static final Zaak EIEREN = new Zaak("eieren", 1,
            v -> v.gebouwd.contains("detectivebureau"),
            List.of(spoor("rood_veertje", "minecraft:red_dye", 12, 38, ROOD),
                    spoor("pootafdrukjes", "minecraft:brown_dye", 16, 44, BRUIN),
                    spoor("hartjesschaal", "minecraft:egg", 10, 46, ROZE),
                    haring("stagiairspasje", "minecraft:name_tag", "pim", 18, 36, GRIJS),
                    getuigenis("bonnie_zuchten", "bonnie")),
            List.of("pim", "eendje", "hendrik"), "hendrik",
            List.of(new Zaak.Getuige("bonnie", GuhNpcEntity.Kind.BOERINNEGUH, 14, 49)),
            150, List.of("hartjesnest"));

    /**
     * The herring points at meelmuts, who is also the case's only witness. Of the two reward keys,
     * only "theekransje_tafeltje" appears in DECO. The case id has no entry in TITELS.
     */
    public static final Zaak KRUIMELS = new Zaak("kruimels", 2,
            v -> v.gebouwd.contains("bakkerij"),
            List.of(spoor("kruimelspoor", "minecraft:cookie", 44, 40, GOUD),
                    spoor("handjes_in_meel", "minecraft:wheat", 50, 46, WIT),
                    spoor("theeservies", "minecraft:flower_pot", 54, 42, ROZE),
                    haring("meelzak", "minecraft:bundle", "meelmuts", 46, 50, WIT),
                    getuigenis("meelspoken", "meelmuts")),
            List.of("meelmuts", "pim", "babyguhs"), "babyguhs",
            List.of(new Zaak.Getuige("meelmuts", GuhNpcEntity.Kind.BAKKERGUH, 50, 53)),
            250, List.of("theekransje_tafeltje", "recept_theetaartje"));

    /**
     * Unlike the building-based triggers, this one uses a numeric threshold on v.hoeve. The dader
     * key "spook" is the same as the case id and has its own icon in WIE.
     */
    public static final Zaak SPOOK = new Zaak("spook", 3,
            v -> v.hoeve >= 4,
            List.of(spoor("uilenveertjes", "minecraft:feather", 28, 16, WIT),
                    spoor("grijs_dons", "minecraft:gray_wool", 32, 20, GRIJS),
                    spoor("luik_slotje", "minecraft:tripwire_hook", 26, 20, GOUD),
                    haring("schoenafdrukken", "minecraft:leather_boots", "morris", 34, 14, BRUIN),
                    getuigenis("hoe_hoe", "bouwer")),
            List.of("morris", "pim", "spook"), "spook",
            List.of(new Zaak.Getuige("bouwer", GuhNpcEntity.Kind.BOUWVAKKERGUH, 30, 25)),
            400, List.of("uilenhuisje"));

    /**
     * Both conditions must hold: the weverij must be built and v.bestellingen must be at least 10.
     * This case has four suspects instead of three.
     */
    public static final Zaak WOL = new Zaak("wol", 4,
            v -> v.gebouwd.contains("weverij") && v.bestellingen >= 10,
            List.of(spoor("wolspoor", "minecraft:white_wool", 48, 26, WIT),
                    spoor("breinaalden", "minecraft:stick", 54, 30, PAARS),
                    spoor("krullerig_regeltje", "minecraft:paper", 56, 24, BLAUW),
                    haring("schapenwol_hek", "minecraft:string", "schaapje", 50, 34, WIT),
                    getuigenis("welke_wol", "wolletje")),
            List.of("postguh", "wolletje", "schaapje", "oma"), "oma",
            List.of(new Zaak.Getuige("wolletje", GuhNpcEntity.Kind.STALKNECHTGUH, 45, 30)),
            600, List.of("reuzensjaal", "oma_bestelling"));

    /**
     * Uses the v.hoeve threshold 5, one higher than SPOOK, and reuses oehoe as witness at
     * different coordinates than PAALTJES.
     */
    public static final Zaak KELDER = new Zaak("kelder", 5,
            v -> v.hoeve >= 5,
            List.of(spoor("geknabbelde_randjes", "minecraft:paper", 30, 12, WIT),
                    spoor("angora_pluisjes", "minecraft:white_wool", 34, 16, ROZE),
                    spoor("papier_in_ren", "minecraft:book", 26, 16, GOUD),
                    haring("visitekaartje", "minecraft:gray_dye", "morris", 32, 9, GRIJS),
                    getuigenis("knabbel_knabbel", "oehoe")),
            List.of("morris", "pim", "konijntjes"), "konijntjes",
            List.of(new Zaak.Getuige("oehoe", GuhNpcEntity.Kind.OEHOE, 28, 19)),
            900, List.of("opas_kelder"));

    /**
     * The witness koos is not a suspect anywhere, so it has no WIE icon. The case id has no TITELS
     * entry.
     */
    public static final Zaak KOEIENBEL = new Zaak("koeienbel", 6,
            v -> v.gebouwd.contains("muziektent"),
            List.of(spoor("hoefafdrukjes", "minecraft:brown_dye", 10, 22, BRUIN),
                    spoor("bladmuziek", "minecraft:paper", 14, 26, WIT),
                    spoor("emmer_podium", "minecraft:bucket", 8, 28, BLAUW),
                    haring("folders", "minecraft:map", "pim", 16, 20, GRIJS),
                    getuigenis("vals_met_gevoel", "koos")),
            List.of("bertha", "pim", "muzikanten"), "bertha",
            List.of(new Zaak.Getuige("koos", GuhNpcEntity.Kind.KROEGBAASGUH, 12, 31)),
            1200, List.of("koeienbel_lantaarn", "bertha_optreden"));

    /**
     * The clue coordinates lie far apart, for example (3,20) and (60,40), unlike the tight
     * clusters in the other cases. The dader pim is the herring target in EIEREN and KOEIENBEL.
     */
    public static final Zaak PAALTJES = new Zaak("paaltjes", 7,
            v -> v.hoeve >= 7,
            List.of(spoor("schouderafdrukje", "minecraft:oak_fence", 3, 20, BRUIN),
                    spoor("touw_strikje", "minecraft:lead", 60, 40, ROZE),
                    spoor("moestuinboekje", "minecraft:carrot", 40, 3, GROEN),
                    haring("plattegrond", "minecraft:map", "morris", 20, 60, GRIJS),
                    getuigenis("kleintje_huilde", "oehoe")),
            List.of("morris", "pim", "bouwer"), "pim",
            List.of(new Zaak.Getuige("oehoe", GuhNpcEntity.Kind.OEHOE, 33, 37)),
            1800, List.of("moestuintje_pim", "paaltjes_terug"));

    /**
     * The herring points at oehoe, who is the dader of the next case, BLIKJE.
     */
    public static final Zaak LICHT = new Zaak("licht", 8,
            v -> v.gebouwd.contains("kaarsenmakerij"),
            List.of(spoor("glinsterstof", "minecraft:glowstone_dust", 26, 12, GROEN),
                    spoor("gesmolten_was", "minecraft:honeycomb", 30, 10, GOUD),
                    spoor("zoemende_honingpot", "minecraft:honey_bottle", 34, 12, GOUD),
                    haring("uilenveertje_trap", "minecraft:feather", "oehoe", 24, 16, WIT),
                    getuigenis("groene_lichtjes", "bonnie")),
            List.of("oehoe", "pim", "glimworm"), "glimworm",
            List.of(new Zaak.Getuige("bonnie", GuhNpcEntity.Kind.BOERINNEGUH, 32, 19)),
            2400, List.of("glimwormguhtjes"));

    /**
     * Here pim is both the witness and a suspect. The reward key "testament" is not in DECO but
     * leads both BEWIJS and BEZWAAR.
     */
    public static final Zaak BLIKJE = new Zaak("blikje", 9,
            v -> v.hoeve >= 8,
            List.of(spoor("veertjes_boompje", "minecraft:feather", 54, 6, WIT),
                    spoor("nesttakje", "minecraft:stick", 58, 10, BRUIN),
                    spoor("ansichtkaart", "minecraft:paper", 52, 11, BLAUW),
                    haring("glimmend_knoopje", "minecraft:iron_nugget", "morris", 58, 4, GRIJS),
                    getuigenis("iets_wits", "pim")),
            List.of("morris", "pim", "oehoe", "makelaar"), "oehoe",
            List.of(new Zaak.Getuige("pim", GuhNpcEntity.Kind.PIM_MIKA, 49, 8)),
            3000, List.of("oudste_boompje", "testament"));

    /**
     * The trigger always returns true. The case has five testimonies and no glass cards, so
     * glasKaarten() is empty. With dader null and kaarten non-empty, verzamelZaak() is true. Every
     * testimony has a matching witness, and hendrik's witness has a null kind.
     */
    public static final Zaak VOORBEREIDING = new Zaak("voorbereiding", 10,
            v -> true,
            List.of(getuigenis("oehoe_bewaakt", "oehoe"),
                    getuigenis("oma_kende_opa", "oma"),
                    getuigenis("pim_biecht", "pim"),
                    getuigenis("hendrik_komt_graag", "hendrik"),
                    getuigenis("guhrrit_proefde", "guhrrit")),
            List.of(), null,
            List.of(new Zaak.Getuige("oehoe", GuhNpcEntity.Kind.OEHOE, 28, 19),
                    new Zaak.Getuige("oma", GuhNpcEntity.Kind.DROOM_OMAGUH, 40, 37),
                    new Zaak.Getuige("pim", GuhNpcEntity.Kind.PIM_MIKA, 24, 37),
                    new Zaak.Getuige("hendrik", null, 16, 45),
                    new Zaak.Getuige("guhrrit", GuhNpcEntity.Kind.GUHRRIT_VAKANTIE, 32, 51)),
            3500, List.of("getuigenbank"));

    /**
     * With an empty kaarten list, finale() is true and verzamelZaak() is false. Only two of its
     * four reward keys appear in DECO.
     */
    public static final Zaak RECHTSZAAK = new Zaak("rechtszaak", 11,
            v -> v.hoeve >= 9,
            List.of(), List.of(), null, List.of(),
            6000, List.of("standbeeld_opa_knabbel", "knabbelparkinkje", "detective_pet", "bureau_eindlook"));

    /**
     * Static fields initialise in source order, so every case must be declared above this line;
     * otherwise List.of would receive null and throw. A case left out of this list cannot be found
     * by van, and vorige and volgende return null for it.
     */
    public static final List<Zaak> ALLE = List.of(
            EIEREN, KRUIMELS, SPOOK, WOL, KELDER, KOEIENBEL, PAALTJES,
            LICHT, BLIKJE, VOORBEREIDING, RECHTSZAAK);

    // ---------- Deco-sleutels ----------

    public static final List<String> DECO = List.of(
            "hartjesnest", "theekransje_tafeltje", "uilenhuisje", "reuzensjaal",
            "koeienbel_lantaarn", "moestuintje_pim", "glimwormguhtjes", "oudste_boompje",
            "getuigenbank", "standbeeld_opa_knabbel", "knabbelparkinkje");

    /** Zaak-id → titelsleutel. */
    public static final Map<String, String> TITELS = Map.of(
            "eieren", "sherlock_speurneus",
            "spook", "sherlock_spokenjager",
            "kelder", "sherlock_archiefguh",
            "paaltjes", "sherlock_grenswachter",
            "licht", "sherlock_lichtpuntje",
            "blikje", "sherlock_schatbewaarder",
            "rechtszaak", "sherlock_meesterspeurneus");

    /** Verdachte-sleutel → icoon-item. */
    public static final Map<String, String> WIE = Map.ofEntries(
            Map.entry("pim", "minecraft:carrot"),
            Map.entry("eendje", "minecraft:lily_pad"),
            Map.entry("hendrik", "minecraft:chicken_spawn_egg"),
            Map.entry("meelmuts", "minecraft:wheat"),
            Map.entry("babyguhs", "minecraft:pink_dye"),
            Map.entry("morris", "minecraft:gray_concrete"),
            Map.entry("spook", "minecraft:cobweb"),
            Map.entry("postguh", "minecraft:chest_minecart"),
            Map.entry("wolletje", "minecraft:white_wool"),
            Map.entry("schaapje", "minecraft:sheep_spawn_egg"),
            Map.entry("oma", "minecraft:red_wool"),
            Map.entry("konijntjes", "minecraft:rabbit_foot"),
            Map.entry("bertha", "minecraft:cow_spawn_egg"),
            Map.entry("muzikanten", "minecraft:note_block"),
            Map.entry("bouwer", "minecraft:iron_shovel"),
            Map.entry("oehoe", "minecraft:feather"),
            Map.entry("glimworm", "minecraft:glow_berries"),
            Map.entry("makelaar", "minecraft:filled_map"));

    /**
     * Mixes keys from different kinds: "rood_veertje" is a card id in EIEREN, "glimmend_knoopje" a
     * herring id in BLIKJE, and "testament" a BLIKJE reward key.
     */
    public static final List<String> BEWIJS = List.of(
            "testament", "laatste_bladzijde", "kaasknabbel", "rood_veertje", "glimmend_knoopje");

    /**
     * Holds the first three entries of BEWIJS, in the same order.
     */
    public static final List<String> BEZWAAR = List.of("testament", "laatste_bladzijde", "kaasknabbel");

    /**
     * Private so the class serves only as a static holder.
     */
    private Zaken() {}

    /**
     * Scans ALLE in order and returns the first case whose id equals the argument. An unknown or
     * null id makes each equals call false and yields null.
     */
    @Nullable
    public static Zaak van(String id) {
        for (Zaak z : ALLE) if (z.id().equals(id)) return z;
        return null;
    }

    /** De vorige zaak in {@link #ALLE} — {@code null} voor de eerste of een onbekende zaak. */
    @Nullable
    public static Zaak vorige(Zaak z) {
        // indexOf compares by record equality, and that includes the trigger lambda, so only the
        // constants in ALLE are found. It returns -1 for anything else.
        int i = ALLE.indexOf(z);
        // One test covers both the first case (index 0) and an unknown one (-1). For KRUIMELS, i
        // is 1, so this returns EIEREN.
        return i <= 0 ? null : ALLE.get(i - 1);
    }

    /** De volgende zaak in {@link #ALLE} — {@code null} voor de laatste of een onbekende zaak. */
    @Nullable
    public static Zaak volgende(Zaak z) {
        int i = ALLE.indexOf(z);
        // For RECHTSZAAK, i is 10 and 11 is not below the size 11, so this returns null. For an
        // unknown case, i is -1 and fails the first check.
        return i >= 0 && i + 1 < ALLE.size() ? ALLE.get(i + 1) : null;
    }
}
