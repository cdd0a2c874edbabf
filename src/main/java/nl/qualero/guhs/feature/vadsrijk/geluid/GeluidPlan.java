/*
 * Maps game areas and world positions to sound themes ("streken": a list of music themes plus one
 * background bed), maps boss type paths and boss-music track ids to boss themes, and builds the
 * sound definition ids for areas, bosses, stingers and beds. The main lookup is streek, which
 * checks in a fixed order: plek suppliers, the runtime EXTRA map, the fixed STREKEN table, zone
 * prefixes, then zone coordinate boxes. EXTRA and PLEK_STREKEN are shared, mutable, concurrent
 * collections that other code can fill at any time. Every other member is static and has no state
 * of its own.
 */
package nl.qualero.guhs.feature.vadsrijk.geluid;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import nl.qualero.guhs.feature.vadsrijk.indeling.GrauweNevel;
import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.stadsmuziek.StadsMuziek;
import nl.qualero.guhs.feature.vadsrijk.zone7.wereld.Z7WereldPlekken;

/** Welk geluidsthema hoort bij welk gebied, en de bijbehorende geluids-id's. */
public final class GeluidPlan {
    /**
     * Only static members exist, so no instance can be made.
     */
    private GeluidPlan() {}

    /** Streekthema = thema's + muzieksfeer-bed (loops laag). */
    public record Streek(String id, List<String> themas, String bed) {}
    /** Leverancier van een streek voor een plek. */
    public interface Plekstreek { @Nullable Streek streek(double x, double y, double z); }

    /** Alle streekthema-id's. */
    public static final List<String> GEBIED_THEMAS = List.of(
            "klodderweide","sporenwoud","druipgrotten","zwamtempel",
            "knuffelmeer","galmhellingen","splinterkloof","spiegelburcht",
            "wortelvelden","wortelduister","hart","schorsstad","stamspiraal","takkenbanen","kruinzee","zeppelinwerf",
            "lampionkust_dag","lampionkust_avond",
            "hoogvads","hoogvads_markt","roze_duinen",
            "palmenkloven","zoutvlakte","zoutvlakte_nacht","ruinedal","moederoase",
            "vadswatt_oever","vadswatt_hoeves","vadswatt_kopermijn","vadswatt_proefveld",
            "vadswatt_proefveld_nacht",
            "ridder_velden","ridder_velden_nacht","ridder_hertenbos","ridder_kust",
            "ridder_kroonheuvel","ridder_jachtbos","ridder_dassenland",
            "boek_papier","boek_papier_nacht",
            "boek_vouw","boek_inkt","boek_dut","boek_huisjes","boek_hof","boek_water","boek_wonder");
    /** Baasthema-id's (muziek per baas), plus `algemeen` voor de overige bazen. */
    public static final List<String> BAAS_THEMAS = List.of(
            "klodderreus","koning_klodder","opperzwam",
            "mika_spion","boormeester","galmwolf","spiegelzucht",
            "baron_bleu",
            "nestwachter","wortelwurger","piepvel","kruinroofvogel","vahoegnir",
            "brokkel","roquefort","taleggio","zeeslurf","vliegervanger",
            "mika_imker","grauwe_droom","donderbuik","gorgonzola","zilverstaart","wormelien","zoutkolos",
            "sterrenwacht","glimmertje","verzonken_sterrenguh","zandwachter","spiegelvizier","sterrenbeelden",
            "ringeling","stoomwals","vonkenkoningin","ketelsmoor","opperdemper","grote_demper","boorkop","posterwand","omroep","wijsneus",
            "reus","draak","deurwachters","kruimels","harnas","stempel","streng","brie","wolf",
            "algemeen");
    /** Stinger-soorten. */
    public static final List<String> STINGERS = List.of(
            "ontdekking","quest_klaar","level_op","baas_verslagen","geheim","baken","moederoase","wijk_licht","centrale",
            "ridderslag","slotregel","ezelsoor");
    /** Alle bedden (sfeertags). */
    public static final List<String> BEDDEN = List.of(
            "weide","bos","sporen","grot","tempel","meer","berg","kloof","wortel","kruin","honing","kust","krekels",
            "duinen","oase","bazaar","sterren","toren","stoomstil","stoomstad","kopermijn","proefveld",
            "toernooi","burcht","papier","papiernacht","inkt","dut","paradijs","feetjes");

    /** Streek per gebied-id: thema's + muzieksfeer-bed. */
    private static final Map<String, Streek> STREKEN = Map.ofEntries(
            s("klodderweide","weide","klodderweide"), s("ring","weide","klodderweide"),
            s("sporenwoud","sporen","sporenwoud"),
            s("druipgrotten","grot","druipgrotten"),
            s("zwamtempel","tempel","zwamtempel"),
            s("z2_knuffelmeer","meer","knuffelmeer"),
            s("z2_galmhellingen","berg","galmhellingen"), s("z2_ring","berg","galmhellingen"),
            s("z2_splinterkloof","kloof","splinterkloof"),
            s("z2_spiegelburcht","tempel","spiegelburcht"),
            s("z3_wortelvelden","bos","wortelvelden"), s("z3_ring","bos","wortelvelden"),
            s("z3_wortelduister","wortel","wortelduister"),
            s("z3_hart","tempel","hart"),
            s("z3_schorsstad","bos","schorsstad"),
            s("z3_stamspiraal","bos","stamspiraal"),
            s("z3_takkenbanen","kruin","takkenbanen"),
            s("z3_kruinzee","kruin","kruinzee"),
            s("z3_zeppelinwerf","kruin","zeppelinwerf"),
            s("z3_honingtak","honing"),
            z4("z4_lampionhaven","kust"), z4("z4_knuffeltij","kust"), z4("z4_strandfeest","kust"),
            z4("z4_bloemeneiland","weide"), z4("z4_koraalbaai","meer"), z4("z4_vliegereiland","weide"),
            z4("z4_vuurtoreneiland","kust"), z4("z4_pierkop","kust"), z4("z4_mysterie","grot"),
            z4("z4_wrak","grot"), z4("z4_schildpad","kust"), z4("z4_zee","kust"),
            z5("z5_staartvlakte","weide"), z5("z5_wolkrand_noord","weide"), z5("z5_wolkrand_zuid","weide"),
            z5("z5_proefarena","weide"), z5("z5_buikgangen","grot"), z5("z5_schuilnest","grot"),
            z5("z5d_droom","weide"),
            s("z6_roze_duinen","duinen","roze_duinen"),
            s("z6_palmenkloven","oase","palmenkloven"),
            s("z6_zoutvlakte","duinen","zoutvlakte","zoutvlakte_nacht"),
            s("z6_ruinedal","duinen","ruinedal"),
            s("z6_moederoase","oase","moederoase"),
            s("z6_toren","toren"),
            s("z6_zijdeland","duinen","roze_duinen"),
            /* Z7 vadswatt */
            s("z7_zijdeoever","weide","vadswatt_oever"),
            s("z7_hoeves","weide","vadswatt_hoeves"),
            s("z7_kopermijn","kopermijn","vadswatt_kopermijn"),
            s("z7_proefveld","proefveld","vadswatt_proefveld","vadswatt_proefveld_nacht"),
            s("z7_land","weide","vadswatt_oever"));

    /**
     * Every zone 4 area shares the same day and evening lampion themes and differs only in its
     * bed, and its area id is also the Streek id.
     */
    private static Map.Entry<String, Streek> z4(String id, String bed) {
        return Map.entry(id, new Streek(id, List.of("lampionkust_dag", "lampionkust_avond"), bed));
    }
    /**
     * Every zone 5 area shares the two hoogvads themes and differs only in its bed.
     */
    private static Map.Entry<String, Streek> z5(String id, String bed) {
        return Map.entry(id, new Streek(id, List.of("hoogvads", "hoogvads_markt"), bed));
    }

    /** Extra streken per gebied-id; gaan voor de vaste streken. */
    public static final Map<String, Streek> EXTRA = new ConcurrentHashMap<>();

    /** Plek-streek-leveranciers, eerste niet-null wint. */
    public static final List<Plekstreek> PLEK_STREKEN = new CopyOnWriteArrayList<>();
    /**
     * Asks the suppliers in list order and returns the first non-null answer. It returns null when
     * the list is empty or no supplier knows the point. The copy-on-write list lets this loop run
     * while another thread registers a supplier.
     */
    @Nullable public static Streek plekStreek(double x, double y, double z) {
        for (Plekstreek p : PLEK_STREKEN) { Streek t = p.streek(x, y, z); if (t != null) return t; }
        return null;
    }

    /**
     * Zone-wide fallback streken for areas matched only by id prefix or by coordinates. Their ids
     * are zone names, not area ids.
     */
    private static final Streek ZONE4 = new Streek("z4", List.of("lampionkust_dag", "lampionkust_avond"), "kust");
    private static final Streek ZONE5 = new Streek("z5", List.of("hoogvads", "hoogvads_markt"), "weide");
    private static final Streek ZONE6 = new Streek("z6", List.of("roze_duinen"), "duinen");
    private static final Streek ZONE7 = new Streek("z7", List.of("vadswatt_oever"), "weide");
    private static final Streek ZONE8 = new Streek("z8", List.of("ridder_velden", "ridder_velden_nacht"), "weide");
    private static final Streek ZONE9 = new Streek("z9", List.of("boek_papier", "boek_papier_nacht"), "papier");

    /**
     * Varargs themes become an immutable list. With no themes, as for z3_honingtak and z6_toren,
     * the streek has an empty theme list but still carries its bed.
     */
    private static Map.Entry<String, Streek> s(String id, String bed, String... themas) {
        return Map.entry(id, new Streek(id, List.of(themas), bed));
    }

    /** Streek voor een gebied-id op een plek, met terugval op de zonegrenzen. */
    @Nullable public static Streek streek(@Nullable String gebiedId, double x, double y, double z) {
        // A plek supplier overrides everything, including EXTRA and the area id, so a supplier can
        // give a single spot its own theme inside any area.
        Streek plek = plekStreek(x, y, z);
        if (plek != null) return plek;
        if (gebiedId != null) {
            // EXTRA is checked before the fixed table, so registering an id that also exists in
            // STREKEN replaces that entry. For example, "z4_zee" resolves to its own table entry
            // before the z4_ prefix fallback is reached.
            Streek ex = EXTRA.get(gebiedId); if (ex != null) return ex;
            Streek s = STREKEN.get(gebiedId); if (s != null) return s;
            if (gebiedId.startsWith("z4_")) return ZONE4;
            if (gebiedId.startsWith("z5_")) return ZONE5;
            // Only non-city ids take the zone fallback. The prefix has no underscore, so any id
            // starting with "z6" qualifies.
            if (gebiedId.startsWith("z6") && StadsMuziek.stadVan(gebiedId) == null) return ZONE6;
            if (gebiedId.startsWith("z7") && StadsMuziek.stadVan(gebiedId) == null) return ZONE7;
            if (gebiedId.startsWith("z8") && StadsMuziek.stadVan(gebiedId) == null) return ZONE8;
            if (gebiedId.startsWith("z9") && StadsMuziek.stadVan(gebiedId) == null) return ZONE9;
            /* Stadsgebieden krijgen geen streekthema. */
            if (StadsMuziek.stadVan(gebiedId) != null) return null;
            // Other z2_ and z3_ ids take their zone's ring entry. For example, an unlisted "z3_x"
            // gets the wortelvelden theme with the "bos" bed. Ids with any other prefix fall
            // through to the coordinate checks.
            String ring = gebiedId.startsWith("z3_") ? "z3_ring"
                    : (gebiedId.startsWith("z2_") ? "z2_ring" : null);
            if (ring != null) return STREKEN.get(ring);
        }
        // The zone 4 and zone 5 boxes overlap for x 2432 to 2560. Zone 5 is checked first, so the
        // point (2500, 200, -500) gives ZONE5, while the same x/z at y 100 fails the height test
        // and gives ZONE4.
        if (inZone5(x, y, z)) return ZONE5;
        if (inZone4(x, z)) return ZONE4;
        if (inZone6(x, z)) return ZONE6;
        // In zone 7, a city found at the exact point suppresses the zone theme, the same way city
        // ids do above.
        if (inZone7(x, z) && StadsMuziek.stadOp(x, y, z) == null) return ZONE7;

        /* Zone 8/9 alleen als die zone open is. */
        if (VadsrijkZones.inZone8(x, z)
                && GrauweNevel.OPEN.getAsInt() >= 8 && StadsMuziek.stadOp(x, y, z) == null) return ZONE8;
        // Zone 9 needs the open level to be at least 9. At level 8, a point in zone 9 falls
        // through to null.
        if (VadsrijkZones.inZone9(x, z)
                && GrauweNevel.OPEN.getAsInt() >= 9 && StadsMuziek.stadOp(x, y, z) == null) return ZONE9;
        return null;
    }

    /** Streek op een plek (punt). */
    @Nullable public static Streek streekOp(double x, double y, double z) {
        // Resolves the area at the point first. When there is no area, the lookup still uses the
        // suppliers and the coordinate boxes.
        Gebieden.Gebied g = Gebieden.op(x, y, z);
        return streek(g == null ? null : g.id(), x, y, z);
    }

    /** Alle thema's van een streek, leeg bij geen streek. */
    public static List<String> themas(@Nullable Streek s) { return s == null ? List.of() : s.themas(); }

    /** Zone 4-overwereld qua x/z. */
    public static boolean inZone4(double x, double z) {
        // All boxes are half-open: the lower bound is included and the upper bound is not, so x
        // 2560 is already outside zone 4.
        return x >= 1728 && x < 2560 && z >= -768 && z < -256;
    }

    /** Binnen Z5 en op of boven y 150? */
    public static boolean inZone5(double x, double y, double z) {
        // Uses the same x/z strip as zone 4's eastern part, extended east to 3200, but only at or
        // above height 150.
        return y >= 150 && x >= 2432 && x < 3200 && z >= -768 && z < -256;
    }

    /** Zone 6 Roze Duinen overwereld qua x/z. */
    public static boolean inZone6(double x, double z) {
        return x >= 3236 && x < 4288 && z >= -1152 && z < -384;
    }

    /** Zone 7 vadswatt: binnen de Z7-wereldtegels. */
    public static boolean inZone7(double x, double z) {
        // Zone 7 is tile-based rather than a single box, so the check is delegated to the tile
        // lookup.
        return Z7WereldPlekken.inTegels(x, z);
    }

    /** Baasthema voor een baas-`typePad`. Valt terug op `algemeen`. */
    public static String baasThema(@Nullable String typePad) {
        // A null or empty path returns the fallback theme.
        if (typePad == null || typePad.isEmpty()) return "algemeen";
        String p = typePad;
        /* Heuristieken op de pure type-naam. */
        if (p.contains("zeeslurf")) return "zeeslurf";
        if (p.contains("vliegervanger")) return "vliegervanger";
        if (p.contains("imker_mika") || p.equals("vr_z3_imker")) return "mika_imker";
        // All constellation raid bosses in zone 6 share a single theme, whatever their suffix.
        if (p.startsWith("vr_z6raid_baas_ster_")) return "sterrenbeelden";
        // Prefixes are ordered from most specific to the bare "vr_", and only the first match is
        // stripped. For example, "vr_z2_baas_galmwolf" becomes "galmwolf"; with "vr_" tried first
        // it would stay "z2_baas_galmwolf" and end as algemeen.
        for (String pre : new String[] {"vr_z9_baas_", "vr_z8raid_baas_", "vr_z8kerker_baas_", "vr_z8_baas_", "vr_z7raid_baas_", "vr_z7kerker_baas_", "vr_z7_baas_", "vr_z6raid_baas_", "vr_z6_baas_", "vr_z5_baas_", "vr_z4_baas_",
                "vr_z3_baas_", "vr_z2_baas_", "vr_baas_", "vr_"}) {
            if (p.startsWith(pre)) { p = p.substring(pre.length()); break; }
        }
        /* Baas-namen die niet gelijk zijn aan hun thema. */
        return switch (p) {
            case "bleu" -> "baron_bleu";
            case "spiegelbeeld" -> "spiegelzucht";
            case "kk_klodder" -> "koning_klodder";
            case "astrolabiumwachter" -> "sterrenwacht";
            case "sterrenguh" -> "verzonken_sterrenguh";
            // After stripping, a name that is itself a listed theme is used as is. Anything else,
            // such as "vr_z7_baas_onbekend", gives algemeen.
            default -> BAAS_THEMAS.contains(p) ? p : "algemeen";
        };
    }

    /** Buitenbed met vogelgeluid? */
    public static boolean vogelBed(String bed) {
        // Beds that are in neither this list nor the indoor list, such as "meer" or "kust", count
        // as outdoor without birds.
        return switch (bed) {
            case "weide", "bos", "sporen", "kruin", "berg", "honing", "duinen", "paradijs", "papier" -> true;
            default -> false;
        };
    }

    /** Binnen-bed? */
    public static boolean binnenBed(String bed) {
        return switch (bed) {
            case "grot", "wortel", "tempel", "toren", "burcht", "papiernacht" -> true;
            default -> false;
        };
    }

    /** Nacht-bed: paradijs → feetjes, papier → papiernacht, duinen/oase/sterren → sterren, anders krekels. */
    public static String nachtBed(@Nullable String bed) {
        // A null bed becomes the empty string for the switch, so it falls to krekels.
        if ("paradijs".equals(bed)) return "feetjes";
        if ("papier".equals(bed)) return "papiernacht";
        return switch (bed == null ? "" : bed) {
            case "duinen", "oase", "sterren" -> "sterren";
            default -> "krekels";
        };
    }

    /**
     * Dag- of nachtvariant uit deze thema's (geeft {@code null} als er geen paar is).
     * Een `*_nacht` thema is een complete alternatieve track, geen overlay.
     */
    @Nullable public static String dagNacht(List<String> themas, boolean nacht) {
        // A pair is a "_nacht" theme whose base name (6 characters shorter) is also present. For
        // ["zoutvlakte","zoutvlakte_nacht"], day gives "zoutvlakte" and night gives
        // "zoutvlakte_nacht". ["hoogvads","hoogvads_markt"] has no pair and gives null. If there
        // are several pairs, the first "_nacht" entry in list order decides.
        for (String t : themas) {
            if (t.endsWith("_nacht") && themas.contains(t.substring(0, t.length() - 6))) {
                return nacht ? t : t.substring(0, t.length() - 6);
            }
        }
        return null;
    }

    /** Baasmuziek-id → (thema, laatste fase?) voor `.muziek.`-tracks. */
    public record Alias(String thema, boolean laatsteFase) {}

    /**
     * Vindt een z6/z7/z8/z9-baasmuziek-track, ongeacht wat ervoor staat.
     * {@code null} als het geen baasmuziek is.
     */
    @Nullable public static Alias alias(@Nullable String id) {
        if (id == null) return null;
        // The four prefixes are tried in this order, and each may occur anywhere in the id, so
        // anything before it is ignored.
        String pre = "vr.z6raid.muziek.";
        int i = id.indexOf(pre);
        if (i < 0) { pre = "vr.z7raid.muziek."; i = id.indexOf(pre); }
        if (i < 0) { pre = "vr.z8raid.muziek."; i = id.indexOf(pre); }
        if (i < 0) { pre = "vr.z9baas.muziek."; i = id.indexOf(pre); }
        if (i < 0) return null;
        String r = id.substring(i + pre.length());
        int fase = 1;
        // A trailing "_digits" part is the phase, and without it the phase is 1. Underscores
        // inside names are kept: "koning_klodder" has the non-digit suffix "klodder". The length
        // check matters because allMatch is true for an empty suffix, as in "wolf_". A digit run
        // too large for int makes parseInt throw.
        int u = r.lastIndexOf('_');
        if (u > 0 && r.substring(u + 1).chars().allMatch(Character::isDigit) && u + 1 < r.length()) {
            fase = Integer.parseInt(r.substring(u + 1));
            r = r.substring(0, u);
        }
        // Only named boss themes count; the generic fallback theme is never returned as music.
        if (!BAAS_THEMAS.contains(r) || r.equals("algemeen")) return null;
        /* Brie en Wolf hebben in fase 2 een eigen thema. */
        if (r.equals("brie") && fase == 2) return new Alias(BRIE_VALS, false);
        if (r.equals("wolf") && fase == 2) return new Alias(WOLF_OMA, false);
        /* Laatste fase: 3 voor deze bazen, anders 2. */
        int laatste = (r.equals("wolf") || r.equals("ringeling") || r.equals("wijsneus")
                || r.equals("streng") || r.equals("brie")) ? 3 : 2;
        // For example, "vr.z8raid.muziek.wolf_3" gives ("wolf", true), "wolf_2" gives ("wolf_oma",
        // false), and "galmwolf_2" gives ("galmwolf", true).
        return new Alias(r, fase >= laatste);
    }

    /** Thema voor Brie in fase 2. */
    public static final String BRIE_VALS = "brie_vals";
    /** Thema voor Wolf in fase 2. */
    public static final String WOLF_OMA = "wolf_oma";

    // ---- Definitie-id's ----
    public static String gebiedId(String thema) { return "vr.geluid.gebied." + thema; }
    /**
     * These builders do not check the theme against the lists, so any string yields an id.
     */
    public static String baasId(String thema) { return "vr.geluid.baas." + thema; }
    /** Puur fase-geluid, apart van de baas-id. */
    public static String faseId(String thema) { return "vr.geluid.baas." + thema + "_fase"; }
    /**
     * Fanfare ids use their own namespace, apart from the boss ids.
     */
    public static String fanfareId(String thema) { return "vr.geluid.fanfare." + thema; }

    /** Baasthema uit een geluids-id (eigen baas-id of een baasmuziek-alias). */
    @Nullable public static String themaVanId(@Nullable String id) {
        // Own boss ids are recognised by the "vr.geluid.baas." part anywhere in the id. Other ids
        // are tried as music aliases.
        if (id == null) return null;
        /* Geen eigen baas-id: probeer het als baasmuziek-alias. */
        int i = id.indexOf("vr.geluid.baas.");
        if (i < 0) {
            Alias a = alias(id);
            if (a == null) return null;
            // Phase-2 alias themes map back to their boss, so "brie_vals" gives "brie" and
            // "wolf_oma" gives "wolf".
            return a.thema().equals(BRIE_VALS) ? "brie" : a.thema().equals(WOLF_OMA) ? "wolf" : a.thema();
        }
        // Only an exact theme after the prefix matches. A faseId such as
        // "vr.geluid.baas.brie_fase" leaves "brie_fase", which is not listed, so it gives null.
        String t = id.substring(i + "vr.geluid.baas.".length());
        return BAAS_THEMAS.contains(t) ? t : null;
    }
    /**
     * Like the other id builders, this one does not check its argument against STINGERS or BEDDEN.
     */
    public static String stingerId(String soort) { return "vr.geluid.stinger." + soort; }
    public static String bedId(String bed) { return "vr.geluid.bed." + bed; }
    public static String sfeerId(String bed) { return "vr.geluid.sfeer." + bed; }
}
