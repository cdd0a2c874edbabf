/*
 * Gathers the constant string ids for zone 8: main quests, flags, notification ids, actions,
 * scenes and games. HOOFD fixes the order of the main quests. MELDINGEN and SPELMELDINGEN list
 * every notification id under the two channels named by MELD and MELD_SPEL. Nothing here has state
 * or behaviour; other code compares against these values, so changing a string changes what it
 * matches.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8;

import java.util.List;

/**
 * Centrale IDs voor zone 8.
 */
public final class Z8Ids {
    /**
     * Private constructor, because the class only carries constants.
     */
    private Z8Ids() {}

    /**
     * The zone number as an int, separate from the "z8" prefix used inside the strings.
     */
    public static final int ZONE = 8;

    // Hoofdquests
    public static final String HQ01 = "z8_hq01_inschrijving";
    /**
     * Holds a zone 5 quest id, unlike the z8_ ids around it. It is also not part of HOOFD.
     */
    public static final String NA   = "z5_hq10_stormrand";
    public static final String HQ02A = "z8_hq02a_hert";
    public static final String HQ02B = "z8_hq02b_zwaan";
    public static final String HQ02C = "z8_hq02c_beer";
    public static final String HQ03 = "z8_hq03_toernooi";
    public static final String HQ04 = "z8_hq04_finale";
    public static final String HQ05 = "z8_hq05_ronde_tafel";

    /** Alle HQ's van zone 8, in volgorde. */
    public static final List<String> HOOFD = List.of(HQ01, HQ02A, HQ02B, HQ02C, HQ03, HQ04, HQ05);

    // Vlaggen
    public static final String VLAG_HERT   = "z8_hert";
    public static final String VLAG_ZWAAN  = "z8_zwaan";
    public static final String VLAG_BEER   = "z8_beer";
    public static final String VLAG_DRIESPRONG = "z8_driesprong";
    public static final String VLAG_ONTHULD = "z8_onthuld";
    /**
     * Uses the prefix zone8_ rather than z8_, so code matching on a z8_ prefix will not include
     * it.
     */
    public static final String VLAG_KLAAR  = "zone8_klaar";
    public static final String VLAG_BRIE_OM = "z8_brie_om";
    public static final String VLAG_MOL = "z8_mol";
    public static final String VLAG_MOL_BOVEN = "z8_mol_boven";
    public static final String VLAG_ELF = "z8_elf";

    // Meldingen
    public static final String MELD = "z8";
    public static final String MELD_SPEL = "z8spel";

    /** Alle melding-ids van zone 8. */
    public static final List<String> MELDINGEN = List.of(
            "vadskeuring", "vier_tenten", "stille_boom", "rijm", "kettingbrug", "omhelzing",
            "paard_gerust", "knabbeltest", "burcht_schuift", "finale", "kerker_klaar",
            "tafel", "zwaard_trek", "brood_proef", "thee_schenk", "zwaard_los",
            "voer_knecht", "reus", "draak", "modder", "mol_bel", "mol_stamp", "mol_boven", "katrol",
            "zwaan_groet", "puzzel_hert", "puzzel_zwaan", "puzzel_beer", "puzzel_das", "raid_klaar");

    /**
     * Entries take the form game:result. The first five games each have gespeeld, ster1 and ster3.
     * The prefix wapen does not appear in SPELEN.
     */
    public static final List<String> SPELMELDINGEN = List.of(
            "steek:gespeeld","steek:ster1","steek:ster3",
            "taart:gespeeld","taart:ster1","taart:ster3",
            "boog:gespeeld","boog:ster1","boog:ster3",
            "valk:gespeeld","valk:ster1","valk:ster3",
            "zeepkist:gespeeld","zeepkist:ster1","zeepkist:ster3",
            "pension:gast","wapen:gemaakt","wapen:vaandel","vierkamp:klaar");

    // Acties
    public static final String ACTIE_REIS = "z8_reis";
    public static final String ACTIE_SCENE = "z8_scene";
    public static final String ACTIE_KERKER = "z8_kerker";
    public static final String ACTIE_RAID = "z8_raid";
    public static final String ACTIE_RIJDIER = "z8_rijdier";
    public static final String ACTIE_SPEL = "z8_spel";
    public static final String ACTIE_WAPEN = "z8_wapen";
    public static final String ACTIE_BAAN = "z8_baan";
    /**
     * Scene names passed with ACTIE_SCENE. Some of them, such as vier_tenten and finale, also
     * appear as notification ids.
     */
    public static final List<String> SCENES = List.of("poort","vier_tenten","burcht_schuift","finale","tafel","broodmes","mol_boven","medaille","brief","knabbel","troonzaal8");
    /**
     * The game names. Their order follows the prefixes in SPELMELDINGEN.
     */
    public static final List<String> SPELEN = List.of("steek","taart","boog","valk","zeepkist","pension","vierkamp");
}
