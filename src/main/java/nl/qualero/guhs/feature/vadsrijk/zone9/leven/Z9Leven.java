/*
 * Registers zone nine's ambient sound streaks and fixed creature spots, and decides where and when
 * creatures may show up. STREKEN is built when the class loads, and streken() copies each streak
 * into GeluidPlan.EXTRA under its id. beestjesPlekken() adds spots to NlPlekken.ALLE, using
 * Z9WereldPlekken to turn each place name into a position. beestjes() limits creatures by zone and
 * area. wild() narrows that further, and wakker() picks day or night activity by species.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.leven;

import java.util.List;

import net.minecraft.core.BlockPos;

import nl.qualero.guhs.feature.vadsrijk.beestjes.NlBeestjes;
import nl.qualero.guhs.feature.vadsrijk.beestjes.NlPlekken;
import nl.qualero.guhs.feature.vadsrijk.geluid.GeluidPlan;
import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.zone9.wereld.Z9WereldPlekken;

/**
 * Het leven van zone negen: geluidsstreken en de vaste plekken van de beestjes.
 */
public final class Z9Leven {

    /** Hoe dichtbij een sprookjesgebied telt als "in" dat sprookje. */
    public static final double MARGE = 3.0;
    /**
     * Shared theme list for the plain paper streaks, so those five entries all play the same two
     * themes.
     */
    private static final List<String> PAPIER = List.of("boek_papier", "boek_papier_nacht");
    private static final String BINNEN = "papiernacht";

    /** Alle geluidsstreken van zone negen. */
    static final List<GeluidPlan.Streek> STREKEN = List.of(
            streek("z9_links", PAPIER, "papier"),
            streek("z9_rechts", PAPIER, "papier"),
            streek("z9_linkerrand", PAPIER, "papier"),
            streek("z9_rechterrand", PAPIER, "papier"),
            streek("z9_boek", PAPIER, "papier"),
            streek("z9_vouw", "boek_vouw", "meer"),
            streek("z9_inkt", "boek_inkt", "inkt"),
            streek("z9_haag", "boek_dut", "dut"),
            streek("z9_doorn", "boek_dut", "dut"),
            streek("z9_doorn_kamer", "boek_dut", "dut"),
            streek("z9_toren", "boek_huisjes", "papier"),
            streek("z9_toren_kamer", "boek_huisjes", "papier"),
            streek("z9_bigguhs", "boek_huisjes", "papier"),
            streek("z9_guhbin", "boek_huisjes", "bos"),
            streek("z9_oma", "boek_huisjes", "papier"),
            streek("z9_blubs", "boek_huisjes", "papier"),
            streek("z9_balzaal", "boek_hof", "papier"),
            streek("z9_klok", "boek_hof", "papier"),
            streek("z9_kast", "boek_hof", "papier"),
            streek("z9_winkel", "boek_hof", "papiernacht"),
            streek("z9_laars", "boek_hof", "papier"),
            streek("z9_kikker", "boek_water", "meer"),
            streek("z9_ballenkelder", "boek_water", "grot"),
            streek("z9_lelijk", "boek_water", "meer"),
            streek("z9_spiegelwater", "boek_water", "meer"),
            streek("z9_alice", "boek_wonder", "papier"),
            streek("z9_hol", "boek_wonder", "papiernacht"),
            streek("z9_schaak", "boek_wonder", "papier"),
            streek("z9_klos", "boek_wonder", "papier"),
            streek("z9_vuur", "boek_wonder", "papier"));

    private Z9Leven() {
    }

    /**
     * Passes id, themes and bed straight to the Streek record; the list overload is what every
     * streak finally goes through.
     */
    private static GeluidPlan.Streek streek(String id, java.util.List<String> themas, String bed) {
        return new GeluidPlan.Streek(id, themas, bed);
    }

    private static GeluidPlan.Streek streek(String id, String thema, String bed) {
        // Wraps a single theme in a one-element list, so both overloads produce the same shape of
        // Streek.
        return streek(id, List.of(thema), bed);
    }

    static void streken() {
        // Each streak is put under its own id, so lookups in EXTRA go by strings like "z9_boek".
        for (var s : STREKEN) {
            GeluidPlan.EXTRA.put(s.id(), s);
        }
    }

    /* ---- Beestjes ---------------------------------------------------------- */

    /** Zet de vaste beestjesplekken van zone negen in {@link NlPlekken#ALLE}. */
    static void beestjesPlekken() {
        // The stored key gets a "z9_" prefix, so "schelp_eendjes" is stored as
        // "z9_schelp_eendjes"; the second argument is the world place name, left unchanged.
        vast("schelp_eendjes", "z9_anker_09_kanaal", NlBeestjes.Soort.EENDJES);
        vast("brug1_vouwvogeltjes", "z9_brug_1", NlBeestjes.Soort.VOUWVOGELTJES);
        vast("brug2_visjes", "z9_vis_beek", NlBeestjes.Soort.VISJES);
        vast("brug3_otter", "z9_vis_brug3", NlBeestjes.Soort.OTTER);
        vast("noord_eendjes", "z9_brug_noord", NlBeestjes.Soort.EENDJES);
        vast("kikker_kikkers", "z9_kikker", NlBeestjes.Soort.KIKKERS);
        vast("bos_kaasmeesjes", "z9_06_kaasmeesje_2", NlBeestjes.Soort.KAASMEESJES);
        vast("oma_vlinders", "z9_06_soeptuin", NlBeestjes.Soort.VLINDERS);
        vast("toren_vouwvogeltjes", "z9_01_pad", NlBeestjes.Soort.VOUWVOGELTJES);
        vast("guhbin_konijntjes", "z9_04_pad", NlBeestjes.Soort.KONIJNTJES);
        vast("bigguhs_kaasmeesjes", "z9_03_pad", NlBeestjes.Soort.KAASMEESJES);
        vast("blubs_vlinders", "z9_07_pad", NlBeestjes.Soort.VLINDERS);
        vast("alice_konijntjes", "z9_11_pad", NlBeestjes.Soort.KONIJNTJES);
        vast("laars_kaasmeesjes", "z9_12_pad", NlBeestjes.Soort.KAASMEESJES);
        vast("pompoen_vlinders", "z9_05_pad", NlBeestjes.Soort.VLINDERS);
        vast("klos_wurmpjes", "z9_13_pad", NlBeestjes.Soort.WURMPJES);
        vast("inkt_wurmpjes", "z9_kampvuur_inktpot", NlBeestjes.Soort.WURMPJES);
        vast("veer_vouwvogeltjes", "z9_inktpot", NlBeestjes.Soort.VOUWVOGELTJES);
    }

    /** Voegt een plek toe als de wereldplek bekend is; anders wordt hij overgeslagen. */
    private static void vast(String sleutel, String plek, NlBeestjes.Soort s) {
        // A null position means the place name is not known, and the spot is dropped instead of
        // being added without coordinates.
        var b = Z9WereldPlekken.plek(plek);
        if (b != null) {
            NlPlekken.ALLE.add(new NlPlekken.Plek("z9_" + sleutel, plek, s, b));
        }
    }

    /** Of hier beestjes kunnen leven: in zone negen, in een gebied dat geen stad en niet de doorn is. */
    public static boolean beestjes(double x, double y, double z) {
        // Outside zone nine the answer is false before any area lookup; y is only used for this
        // zone check.
        if (VadsrijkZones.zoneVan(x, y, z) != VadsrijkZones.Zone.Z9) {
            return false;
        }
        // The area lookup uses only x and z, so height does not matter once the point is in the
        // zone.
        Z9WereldPlekken.Gebied gebied = Z9WereldPlekken.gebied(x, z);
        // A point in no area gets no creatures; the thorn area is excluded by its id, even though
        // it is not a city.
        return gebied != null && !gebied.stad() && !gebied.id().equals("z9_doorn");
    }

    /** Of hier wilde beestjes zwerven: waar beestjes leven, buiten elk sprookje en ver genoeg van een vaste plek. */
    public static boolean wild(double x, double y, double z) {
        // Conditions short-circuit, so the fairy-tale lookup only runs where creatures may live.
        // The last test measures horizontal distance from (5994.5, -983.5): at x=6014.5, z=-963.5
        // the distance is about 28.3, so the point is not wild, while x=6024.5, z=-983.5 gives
        // exactly 30 and passes.
        return beestjes(x, y, z)
                && Z9WereldPlekken.sprookje(x, z, MARGE) == null
                && java.lang.Math.hypot(x - 5994.5, z + 983.5) > 29.0;
    }

    /** Dagdieren slapen 's nachts; wurmpjes komen alleen 's nachts; de rest is altijd wakker. */
    public static boolean wakker(NlBeestjes.Soort soort, boolean nacht) {
        // Every species not listed here, such as ducks, fish, otter and frogs, falls to default
        // and is awake both day and night.
        return switch (soort) {
            case VOUWVOGELTJES, KAASMEESJES, VLINDERS, KONIJNTJES -> !nacht;
            case WURMPJES -> nacht;
            default -> true;
        };
    }

}
