/*
 * Holds a static table of decorative block definitions. The static block calls add once per row,
 * and add wraps the twelve column values in a Def record and puts it into ALLE under its id, so
 * ALLE iterates in the order the rows are written. b and P supply the shape and particle-position
 * arrays for rows that use a single box or the default position. DELEN is a separate list of part
 * names, and each one starts with the id of a row whose be flag is true.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.deco;

import java.util.LinkedHashMap;
import java.util.Map;

/** Alle vadsrijk-decoblokken, op id in volgorde van registratie. */
public final class VwDefs {

    /**
     * Components follow the same order as the parameters of add and the column header above the
     * static block. vorm is a list of boxes of six numbers each, and dpos is three numbers. The
     * record stores both arrays exactly as they are passed in and does not copy them.
     */
    public record Def(String id, String rot, boolean aan, int licht, String mat,
                      double[][] vorm, boolean botst, String deeltjes, double[] dpos,
                      boolean be, String extra, boolean klik) {}

    /**
     * This field must stay above the static block, because static initializers run in textual
     * order; if it came later, the first add call would find ALLE still null and throw.
     * LinkedHashMap keeps the order of the add calls.
     */
    public static final Map<String, Def> ALLE = new LinkedHashMap<>();
    /**
     * Every prefix here matches a row with be set to true, such as vw_vadsklok for its plate, hour
     * and minute parts. Each of the 13 rows with be true has at least one part in this list.
     */
    public static final String[] DELEN = {
        // 18 losse model-delen
        "vw_dakventilator_schoepen", "vw_vadsklok_plaat", "vw_vadsklok_uur", "vw_vadsklok_minuut",
        "vw_zonnebloempaneel_kop_open", "vw_zonnebloempaneel_kop_dicht", "vw_zonnebloempaneel_hart",
        "vw_dakwindroos_blad", "vw_propellerbloem_blad_a", "vw_propellerbloem_blad_b",
        "vw_schoorsteenkap_kap", "vw_windwijzer_vaan", "vw_regenpijpturbine_rotor",
        "vw_regenton_rad", "vw_automaatvogeltje_kop", "vw_sproeibloembak_arm",
        "vw_waslijnkatrol_wiel", "vw_buizenpost_capsule"
    };

    //                    id                       rot         aan lcht mat        vorm          bots deeltjes   dpos        be     extra     klik
    static {
    // Rows with vorm null give no box list at all. Across all rows, rot takes one of ten strings
    // (geen, trap, plaat, buis, facing, facing6, axis, spoor, axis_xz, lijn), and licht stays
    // between 0 and 15.
    add("vw_messing", "geen", false, 0, "messing", null, true, "", P(), false, "", false);
    add("vw_messing_trap", "trap", false, 0, "messing", null, true, "", P(), false, "", false);
    add("vw_messing_plaat", "plaat", false, 0, "messing", null, true, "", P(), false, "", false);
    add("vw_vadsgloed", "geen", true, 15, "glas", null, true, "", P(), false, "", false);
    add("vw_raamlicht", "geen", true, 12, "glas", null, true, "", P(), false, "", false);
    add("vw_klinkplaat", "geen", false, 0, "metaal", null, true, "", P(), false, "", false);
    add("vw_klinkplaat_verweerd", "geen", false, 0, "metaal", null, true, "", P(), false, "", false);
    add("vw_vadswater", "geen", false, 10, "water", null, false, "", P(), false, "", false);
    // b(3,3,3,13,13,13) yields the single box {{3,3,3,13,13,13}}, a centred cube 10 units wide
    // inside the 0 to 16 range that all coordinates in this table use.
    add("vw_gloeibuis", "buis", true, 9, "glas", b(3,3,3,13,13,13), true, "", P(), false, "", false);
    add("vw_aquaductpijler", "geen", false, 0, "metaal", b(2,0,2,14,16,14), true, "", P(), false, "", false);
    add("vw_aquaductpijler_kop", "geen", true, 10, "metaal", null, true, "", P(), false, "", false);
    add("vw_klephuisje", "facing", true, 4, "metaal", b(3,2,2,13,14,13), true, "", P(), false, "", false);
    // Particles named bubbel start at {8,10,8} instead of the default {8,16,8}. extra is vat while
    // klik stays false, so extra can be set independently of klik.
    add("vw_vadsvat", "geen", true, 11, "glas", b(1,0,1,15,16,15), true, "bubbel", new double[]{8,10,8}, false, "vat", false);
    add("vw_drukmeter", "facing", false, 0, "metaal", b(4,0,13,12,12,16), false, "", P(), false, "", false);
    // Two boxes are written inline because b only builds one. The first is an upper slab from y 10
    // to 16, and the second is a lower part from z 10 to 16.
    add("vw_gevelconsole", "facing", false, 0, "steen", new double[][]{{3,10,4,13,16,16},{3,0,10,13,10,16}}, true, "", P(), false, "", false);
    add("vw_gevelconsole_hout", "facing", false, 0, "hout", new double[][]{{3,10,4,13,16,16},{3,0,10,13,10,16}}, true, "", P(), false, "", false);
    add("vw_kroonlijst", "facing", false, 0, "steen", b(0,10,7,16,16,16), true, "", P(), false, "", false);
    add("vw_lichtreclame", "facing", true, 8, "metaal", b(1,2,13,15,14,16), false, "", P(), false, "", false);
    add("vw_uurwerkraam", "facing", false, 0, "glas", null, true, "", P(), false, "", false);
    add("vw_gevelketel", "facing", true, 4, "metaal", b(3,0,4,13,15,16), true, "stoom", new double[]{8,15.5,10}, false, "", false);
    // aan is true while licht is 0, so these two columns vary separately. The same holds for
    // several later rows, such as vw_stoomorgelpijp.
    add("vw_uitlaatje", "facing6", true, 0, "metaal", b(5,0,5,11,11,11), false, "roze_stoom", new double[]{8,11.5,8}, false, "", false);
    add("vw_knabbelautomaat", "facing", true, 9, "metaal", b(1,0,1,15,16,16), true, "", P(), false, "", false);
    add("vw_stoomorgelpijp", "geen", true, 0, "messing", b(5,0,5,11,16,11), true, "roze_stoom", new double[]{8,16.2,8}, false, "", false);
    add("vw_groeilamp", "geen", true, 13, "metaal", b(3,12,3,13,16,13), false, "", P(), false, "", false);
    add("vw_sproeiarm", "facing", true, 0, "metaal", b(6,7,1,10,12,16), false, "nevel", new double[]{8,8,1.5}, false, "", false);
    add("vw_koperrib", "axis", false, 0, "metaal", b(6,0,6,10,16,10), true, "", P(), false, "", false);
    add("vw_zweefplatform_rand", "geen", true, 7, "metaal", null, true, "", P(), false, "", false);
    add("vw_isolator", "facing6", true, 5, "glas", b(3,0,3,13,14,13), true, "", P(), false, "", false);
    add("vw_vakwerkmast", "geen", false, 0, "metaal", null, true, "", P(), false, "", false);
    add("vw_zeppelinstof", "axis", false, 0, "stof", null, true, "", P(), false, "", false);
    add("vw_zeppelinstof_gescheurd", "axis", false, 0, "stof", null, true, "", P(), false, "", false);
    add("vw_gondelwand", "geen", true, 6, "metaal", null, true, "", P(), false, "", false);
    // This is one of four rows with klik true, and each of those four also sets a non-empty extra
    // (here veilig).
    add("vw_seinpaalarm", "facing", true, 6, "metaal", b(0,5,12,16,12,16), false, "", P(), false, "veilig", true);
    add("vw_smalspoor", "spoor", false, 0, "metaal", b(0,0,0,16,1,16), true, "", P(), false, "", false);
    add("vw_ertskar", "facing", false, 0, "metaal", b(2,0,1,14,13,15), true, "", P(), false, "", false);
    add("vw_locketel", "facing", false, 0, "metaal", b(1,0,1,15,15,16), true, "", P(), false, "", false);
    add("vw_teslabol", "geen", true, 10, "metaal", b(3,0,3,13,13,13), true, "vonk", new double[]{8,8,8}, false, "", false);
    add("vw_raketromp", "axis", false, 0, "metaal", null, true, "", P(), false, "", false);
    add("vw_raketneus", "facing6", false, 0, "metaal", b(1,0,1,15,16,15), true, "", P(), false, "", false);
    add("vw_testpop", "facing", false, 0, "stof", b(4,0,5,12,16,11), false, "", P(), false, "", false);
    add("vw_watertank", "geen", false, 0, "hout", b(1,0,1,15,15,15), true, "", P(), false, "", false);
    add("vw_buizenverdeler", "facing", false, 0, "metaal", b(0,2,8,16,16,16), true, "", P(), false, "", false);
    add("vw_ventkap", "geen", false, 0, "metaal", b(2,0,2,14,13,14), true, "", P(), false, "", false);
    add("vw_schoorsteenpot", "geen", true, 0, "steen", b(3,0,3,13,12,13), true, "rook", new double[]{8,12.5,8}, false, "", false);
    // This is the first row with be true, and its part is the first DELEN entry.
    add("vw_dakventilator", "geen", true, 0, "metaal", b(0,0,0,16,12,16), true, "", P(), true, "", false);
    add("vw_hijskraantje", "facing", false, 0, "metaal", new double[][]{{6,0,12,10,16,16},{7,13,0,9,15,12}}, false, "", P(), false, "", false);
    add("vw_uikoepel", "geen", false, 0, "metaal", null, true, "", P(), false, "", false);
    add("vw_uikoepel_trap", "trap", false, 0, "metaal", null, true, "", P(), false, "", false);
    add("vw_uikoepel_plaat", "plaat", false, 0, "metaal", null, true, "", P(), false, "", false);
    add("vw_muurvaandel", "facing", false, 0, "stof", b(1,0,13,15,16,16), false, "", P(), false, "vaandel", true);
    add("vw_weergangdak", "trap", false, 0, "metaal", null, true, "", P(), false, "", false);
    add("vw_weergangdak_plaat", "plaat", false, 0, "metaal", null, true, "", P(), false, "", false);
    add("vw_machicoulis", "facing", false, 0, "steen", new double[][]{{0,8,0,16,16,16},{0,0,8,16,8,16}}, true, "", P(), false, "", false);
    add("vw_vadsklok", "facing", true, 0, "messing", b(2,2,13,14,14,16), false, "", P(), true, "klok", false);
    add("vw_valhek", "axis_xz", false, 0, "metaal", b(0,0,7,16,16,9), true, "", P(), false, "", false);
    add("vw_brugspant", "axis", false, 0, "messing", b(2,0,2,14,16,14), true, "", P(), false, "", false);
    add("vw_guhbeeld", "facing", true, 12, "metaal", b(1,0,1,15,14,15), true, "", P(), false, "", false);
    add("vw_sierlantaarn", "axis_xz", true, 14, "metaal", b(6,0,6,10,14,10), true, "", P(), false, "", false);
    add("vw_spoelring", "geen", true, 9, "metaal", b(0,6,0,16,10,16), true, "", P(), false, "", false);
    add("vw_ontladingsboog", "axis", true, 10, "glas", b(5,0,5,11,16,11), false, "ontlading", new double[]{8,8,8}, false, "", false);
    add("vw_silowand", "geen", false, 0, "metaal", null, true, "", P(), false, "", false);
    add("vw_kastorenbalkon", "facing", false, 0, "metaal", new double[][]{{0,0,0,16,2,16},{0,2,0,16,10,1}}, true, "", P(), false, "", false);
    // Three boxes, each 4 units high, step z back as y drops: z starts at 11 for y 12 to 16, at 6
    // for y 8 to 12, and at 1 for y 4 to 8.
    add("vw_dakrok", "facing", true, 11, "metaal", new double[][]{{0,12,11,16,16,16},{0,8,6,16,12,11},{0,4,1,16,8,6}}, true, "", P(), false, "", false);
    add("vw_gloeiranken", "geen", true, 7, "plant", b(2,0,2,14,16,14), false, "glinster", new double[]{8,6,8}, false, "", false);
    add("vw_zonnebloempaneel", "geen", true, 8, "metaal", b(5,0,5,11,16,11), true, "", P(), true, "", false);
    add("vw_dakwindroos", "facing", true, 0, "metaal", b(5,0,2,11,12,16), true, "", P(), true, "", false);
    add("vw_propellerbloem", "facing", true, 0, "metaal", b(5,0,4,11,13,9), true, "", P(), true, "", false);
    add("vw_schoorsteenkap", "geen", true, 0, "metaal", b(3,0,3,13,14,13), true, "stoom", new double[]{8,15,8}, true, "", false);
    add("vw_windwijzer", "geen", true, 0, "metaal", b(6,0,6,10,16,10), true, "", P(), true, "", false);
    add("vw_regenpijpturbine", "geen", true, 0, "glas", b(3,0,3,13,16,13), true, "", P(), true, "", false);
    add("vw_regenton", "facing", true, 6, "hout", b(2,0,0,14,15,14), true, "spat", new double[]{8,3,0.5}, true, "", false);
    add("vw_automaatvogeltje", "facing", true, 0, "metaal", b(5,0,3,11,11,14), false, "vogel", new double[]{8,10,4}, true, "", false);
    add("vw_deurbelorgeltje", "facing", false, 0, "messing", b(3,1,10,13,15,16), false, "", new double[]{8,15,13}, false, "noot", true);
    add("vw_huisnummer", "facing", true, 7, "metaal", b(0,2,14,16,15,16), false, "", P(), false, "cijfer", true);
    add("vw_kookstel", "facing", true, 5, "metaal", b(3,0,3,13,9,16), true, "stoom", new double[]{7.5,9.5,8.5}, false, "", false);
    add("vw_sproeibloembak", "facing", true, 0, "hout", b(1,0,4,15,8,12), true, "sproei", new double[]{8,11,8}, true, "", false);
    add("vw_waslijnkatrol", "facing", true, 0, "metaal", b(3,3,8,13,13,16), false, "", P(), true, "", false);
    add("vw_waslijn", "lijn", false, 0, "stof", b(0,3,7,16,16,9), false, "", P(), false, "", false);
    add("vw_buizenpost", "buis", true, 6, "glas", b(2,2,2,14,14,14), true, "", P(), true, "", false);
    // This is the last add call, so this entry comes last when ALLE is iterated.
    add("vw_postzuil", "facing", true, 6, "metaal", b(2,0,2,14,16,14), true, "", P(), false, "", false);
    }

    /**
     * Returns a new array on each call, so the many rows that use the default position do not
     * share one array.
     */
    private static double[] P() { return new double[]{8, 16, 8}; }
    /**
     * Wraps one box in a one-element outer array so it fits the double[][] type of vorm.
     */
    private static double[][] b(double a, double fb, double c, double d, double e, double f) {
        return new double[][]{{a, fb, c, d, e, f}};
    }
    private static void add(String id, String rot, boolean aan, int lcht, String mat, double[][] vorm,
                            boolean botst, String deeltjes, double[] dpos, boolean be, String extra, boolean klik) {
        // A repeated id would replace the earlier Def but keep the place of the first put in the
        // iteration order.
        ALLE.put(id, new Def(id, rot, aan, lcht, mat, vorm, botst, deeltjes, dpos, be, extra, klik));
    }

    /**
     * Private so the class is used only through its static members.
     */
    private VwDefs() {}
}
