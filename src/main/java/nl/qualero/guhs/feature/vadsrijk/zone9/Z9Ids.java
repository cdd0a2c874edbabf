/*
 * Holds the fixed ids, names and counts of zone 9 as static constants and two small builders, with
 * no state of its own. The list order of SPROOKJES is the bit order that Z9Stand uses for the slot
 * bits. Z9Stand rebuilds the slot and strip flag names through slotVlag and strookVlag and reads
 * the three extra flags into the bits after the slots. Each value in LAATSTE also appears in
 * QUESTS. AANTAL is a separate literal that has to stay equal to the size of SPROOKJES, because
 * Z9Stand compares the bit count against it.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9;

import java.util.List;
import java.util.Map;

public final class Z9Ids {

    /**
     * No instances can be made, so the class only serves as a holder of its static members.
     */
    private Z9Ids() {}

    // ===================================================================
    // Zone-metadata
    // ===================================================================

    /** Het zonenummer. */
    public static final int ZONE = 9;

    /**
     * This is the only id in the class that starts with z5_ instead of z9_.
     */
    public static final String NA = "z5_hq10_stormrand";

    /** De dertien sprookjes, elk met een eigen slot. De volgorde is de bitvolgorde van de sloten. */
    public static final List<String> SPROOKJES = List.of("toren", "doorn", "bigguhs", "guhbin", "balzaal",
            "oma", "blubs", "kikker", "lelijk", "guheizer", "alice", "laars", "repel");

    /** Het aantal sloten. */
    public static final int AANTAL = 13;

    /** Het aantal strookjes; één bit per strookje in de standpayload. */
    public static final int STROOKJES = 32;

    /** De laatste quest per sprookje. */
    public static final Map<String, String> LAATSTE = Map.ofEntries(
            Map.entry("toren", "z9_vl3_vlecht"),
            Map.entry("doorn", "z9_do2_ontbijt"),
            Map.entry("bigguhs", "z9_bi3_vierde"),
            Map.entry("guhbin", "z9_gu2_geven"),
            Map.entry("balzaal", "z9_gc2_twaalf"),
            Map.entry("oma", "z9_ro2_lepel"),
            Map.entry("blubs", "z9_sn3_spiegel"),
            Map.entry("kikker", "z9_ki2_kus"),
            Map.entry("lelijk", "z9_le2_spiegelwater"),
            Map.entry("guheizer", "z9_gh2_optocht"),
            Map.entry("alice", "z9_sc2_overkant"),
            Map.entry("laars", "z9_la2_markies"),
            Map.entry("repel", "z9_re2_raad"));

    /** De questids van zone 9. */
    public static final List<String> QUESTS = List.of(
            "z9_vl1_gered", "z9_vl2_klit", "z9_vl3_vlecht",
            "z9_do1_zzz", "z9_do2_ontbijt",
            "z9_bi1_huizen", "z9_bi2_wolf", "z9_bi3_vierde",
            "z9_gu1_bende", "z9_gu2_geven",
            "z9_gc1_past", "z9_gc2_twaalf",
            "z9_rq_koets",
            "z9_ro1_kruimels", "z9_ro2_lepel",
            "z9_sn1_handdoek", "z9_sn2_taart", "z9_sn3_spiegel",
            "z9_ki1_bal", "z9_ki2_kus",
            "z9_le1_koor", "z9_le2_spiegelwater",
            "z9_gh1_niets", "z9_gh2_optocht",
            "z9_al1_hol", "z9_sc1_pion", "z9_sc2_overkant",
            "z9_la1_linksom", "z9_la2_markies",
            "z9_re1_draad", "z9_re2_raad",
            "z9_rq_voorlees");

    // ===================================================================
    // Vlaggen
    // ===================================================================

    // Sloten — één vlag per sprookje.
    public static final String VLAG_SLOT = "z9_slot_";           // + sprookje

    /**
     * Joins the prefix and the name without checking that the name is in SPROOKJES, so "toren"
     * gives "z9_slot_toren". Z9Stand.zetSlot looks up the index first and throws on an unknown
     * name.
     */
    public static String slotVlag(String sprookje) {
        return VLAG_SLOT + sprookje;
    }

    // Strookjes — één vlag per stuk.
    public static final String VLAG_STROOK = "z9_strook_";       // + 1..32

    /**
     * The number is not range-checked and has no leading zeros, so 1 gives "z9_strook_1" and 32
     * gives "z9_strook_32". Z9Stand only calls this for 1..STROOKJES and stores strip i in bit i -
     * 1.
     */
    public static String strookVlag(int i) {
        return VLAG_STROOK + i;
    }

    /**
     * Z9Stand reads this flag into bit 13 of the slots, which is the first bit after the thirteen
     * slot bits.
     */
    public static final String VLAG_EZELSOOR = "z9_ezelsoor";

    /**
     * Read into bit 14 of the slots (BIT_DOORN).
     */
    public static final String VLAG_DOORN = "z9_doorn_gevonden";

    /**
     * Read into bit 15 of the slots (BIT_BOEKENLEGGER).
     */
    public static final String VLAG_BOEKENLEGGER = "z9_boekenlegger";

    // ===================================================================
    // Meldingen
    // ===================================================================

    public static final String MELD = "z9";

    public static final String MELD_SPEL = "z9spel";

    public static final List<String> MELDINGEN = List.of(
            "vlecht", "roetsj", "heg", "wekker", "kus", "pannenkoek", "wolf", "wolf_soep", "huis_wolf",
            "appelschot", "mandje", "muiltje", "wijzer", "soep", "handdoek", "appeltaart", "complimenten",
            "ballen", "kikkerkus", "koor", "oversteken", "pakje", "sleep", "klein", "opschuiven",
            "linksom", "muur", "spin", "nietluisteren", "raad", "voorlezen");

    /**
     * The order here matches the first thirteen entries of SPELMELDINGEN.
     */
    public static final List<String> SPELEN = List.of(
            "glijbaan", "dutje", "niesbaan", "appelschieten", "bal", "soep", "bedjes", "vangdebal",
            "koor", "passpiegel", "schaak", "linksom", "raad");

    /**
     * Holds "<spel>:gespeeld" for every entry of SPELEN in the same order, followed by one extra
     * entry, "schaak:opgelost". Adding a game to SPELEN without adding it here breaks that match.
     */
    public static final List<String> SPELMELDINGEN = List.of(
            "glijbaan:gespeeld", "dutje:gespeeld", "niesbaan:gespeeld", "appelschieten:gespeeld",
            "bal:gespeeld", "soep:gespeeld", "bedjes:gespeeld", "vangdebal:gespeeld",
            "koor:gespeeld", "passpiegel:gespeeld", "schaak:gespeeld", "linksom:gespeeld", "raad:gespeeld",
            "schaak:opgelost");

    // ===================================================================
    // Tellingen
    // ===================================================================

    /** Tellers met hun doelaantal. */
    public static final Map<String, Integer> TELLERS = Map.of(
            "z9_klit", 3,
            "z9_pannenkoek", 3,
            "z9_bouwkoek", 4,
            "z9_pompoen", 4,
            "z9_kruimel", 6,
            "z9_pion_spoor", 3,
            "z9_bordje", 5,
            "z9_strook", 32
    );

    // ===================================================================
    // Brieven
    // ===================================================================

    /** De drie brieven: knip, strook, lezer. */
    public static final List<String> BRIEVEN = List.of("knip", "strook", "lezer");

    // ===================================================================
    // Acties
    // ===================================================================

    public static final String ACTIE_REIS = "z9_reis";

    /**
     * Like every action id in this class, it starts with the z9_ prefix.
     */
    public static final String ACTIE_SCENE = "z9_scene";

    public static final String ACTIE_SPEL = "z9_spel";

    public static final String ACTIE_RIJDIER = "z9_rijdier";

    public static final String ACTIE_HUISDIER = "z9_huisdier";

    /**
     * Six standalone scenes, then "slot_" plus each name of SPROOKJES in the same order. A new
     * tale therefore also needs its own slot_ entry here.
     */
    public static final List<String> SCENES = List.of(
            "ezelsoor", "doornguhsje", "spiegel",
            "kikkerblub", "lelijk", "optocht",
            "slot_toren", "slot_doorn", "slot_bigguhs", "slot_guhbin", "slot_balzaal", "slot_oma",
            "slot_blubs", "slot_kikker", "slot_lelijk", "slot_guheizer", "slot_alice", "slot_laars",
            "slot_repel");

    // ===================================================================
    // Rijdieren, huisdieren en wezens
    // ===================================================================

    /** De rijdieren. */
    public static final List<String> RIJDIEREN = List.of("pompoenkoets", "voorleesboek");

    /**
     * Listed apart from RIJDIEREN, next to the separate action ACTIE_HUISDIER.
     */
    public static final List<String> HUISDIEREN = List.of("boekenwurmpje", "schaakpionnetje");

    /** De wezens van zone 9. */
    public static final List<String> WEZENS = List.of("doornrank", "kabouter", "slaapmutswolf",
            "inktvlek", "ezelsoor", "zetfoutje", "vouwvogel");
}
