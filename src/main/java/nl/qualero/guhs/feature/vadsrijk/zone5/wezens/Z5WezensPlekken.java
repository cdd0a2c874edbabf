/*
 * Builds the fixed positions for zone 5 once, while the class initializes. Each named spot goes
 * through w, which prefers a position from a world class's static plek(String) method, reached by
 * reflection, and otherwise uses the hardcoded coordinates. Every resolved spot is recorded in POI
 * in declaration order, and the same positions then feed the hatch list LUIKEN, the boss map
 * LEIDERS, the area boxes GEBIEDEN and the fall-rescue map VANGNET. Static fields initialize top
 * to bottom, so each constant must be declared before any expression that reads it.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.wezens;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;

public final class Z5WezensPlekken {
    private Z5WezensPlekken() {
    }

    /**
     * Cached handle to the world resolver; it stays null when the class or method could not be
     * found.
     */
    private static java.lang.reflect.Method wereldPlek;
    /**
     * Set before the lookup is attempted, so a failed lookup is not retried on later calls.
     */
    private static boolean gezocht;

    /**
     * Synchronized so the one-time lookup runs once even with concurrent callers. Returns null
     * whenever there is no resolver, the call throws, or the result is not a BlockPos, which makes
     * w fall back to its hardcoded coordinates.
     */
    @Nullable
    public static synchronized BlockPos wereld(String id) {
        if (!gezocht) {
            gezocht = true;
            try {
                wereldPlek = Class.forName("nl.qualero.guhs.feature.vadsrijk.zone5.wereld.Z5WereldPlekken")
                        .getMethod("plek", String.class);
            } catch (ReflectiveOperationException | LinkageError e) {
                wereldPlek = null; // wereld-module nog niet aanwezig
            }
        }
        if (wereldPlek == null) {
            return null;
        }
        try {
            // The pattern test also turns a null return into null.
            return wereldPlek.invoke(null, id) instanceof BlockPos b ? b : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // An exception thrown inside the resolver arrives wrapped in InvocationTargetException
            // and is caught here, so that spot simply falls back.
            return null;
        }
    }

    /**
     * Must be declared before the first w call below, or w would write into a map that is not yet
     * created. A repeated id would overwrite the earlier value but keep its first insertion
     * position.
     */
    public static final Map<String, BlockPos> POI = new LinkedHashMap<>();

    // Zone 5 — grenzen en minimale hoogte
    public static final int MIN_X = 2432;
    public static final int MAX_X = 3199;
    public static final int MIN_Z = -768;
    public static final int MAX_Z = -257;
    public static final int VANAF_Y = 150;

    static BlockPos w(String id, int x, int y, int z) {
        // Wereld-resolver eerst, anders de hardcoded plek; elke plek komt in POI.
        BlockPos b = wereld(id);
        // The hardcoded coordinates are used only when the resolver returns null for this id.
        BlockPos r = b != null ? b : new BlockPos(x, y, z);
        POI.put(id, r);
        return r;
    }

    /** Binnen de zone zelf. */
    public static boolean inZone(double x, double y, double z) {
        // Upper bounds are exclusive, so whole-block coordinates match MAX_X and MAX_Z as the last
        // included block: x = 3199.9 is inside, x = 3200 is not.
        return y >= 150.0 && x >= 2432.0 && x < 3200.0
                && z >= -768.0 && z < -256.0;
    }

    // ---- Arena's ----
    public static final BlockPos PROEFARENA = w("z5w_proefarena",
            2760, 235, -592);
    /**
     * Also sizes the arena's area box: with the fallback centre 2760, 235, -592, x runs from 2760
     * - 11 - 2 = 2747 to 2773 and y from 229 to 235 + 11 - 1 = 245.
     */
    public static final int PROEF_STRAAL = 11;
    // Buikkamer — luiken en gangen
    public static final int BUIK_Y = 166;
    public static final BlockPos BUIK_LUIK = w("z5w_buik_luik", 2716, 239, -540);
    public static final BlockPos BUIK_AANKOMST = w("z5w_buik_aankomst", 2711, BUIK_Y, -520);
    public static final BlockPos BUIK_UITLUIK = w("z5w_buik_uitluik", 2708, BUIK_Y, -524);
    public static final BlockPos BUIK_UIT = w("z5w_buik_uit", 2716, 240, -537);
    public static final BlockPos RIBBENGANG = w("z5w_ribbengang", 2735, BUIK_Y, -520);
    public static final BlockPos KLEPPENZAAL = w("z5w_kleppenzaal", 2761, BUIK_Y, -520);
    public static final BlockPos KETELKAMER = w("z5w_ketelkamer", 2792, BUIK_Y, -520);
    public static final BlockPos KETEL_DEUR = w("z5w_ketelkamer_deur", 2780, BUIK_Y, -520);
    public static final int KETEL_STRAAL = 13;
    // Vinnen
    public static final BlockPos ZUIDVIN = w("z5w_zuidvin", 2605, 176, -650);
    public static final BlockPos NOORDVIN = w("z5w_noordvin", 2605, 176, -390);
    // Drie liften, elk met een boven- en onderplek
    public static final BlockPos LIFT_ZUID_BOVEN = w("z5w_lift_zuidvin_boven", 2610, 232, -615);
    public static final BlockPos LIFT_ZUID_ONDER = w("z5w_lift_zuidvin_onder", 2600, 178, -640);
    public static final BlockPos LIFT_NOORD_BOVEN = w("z5w_lift_noordvin_boven", 2610, 232, -425);
    public static final BlockPos LIFT_NOORD_ONDER = w("z5w_lift_noordvin_onder", 2600, 178, -400);
    public static final BlockPos LIFT_STAART_BOVEN = w("z5w_lift_staart_boven", 2900, 236, -545);
    public static final BlockPos LIFT_STAART_ONDER = w("z5w_lift_staart_onder", 2948, 229, -560);
    // Staartvlakte en Donderbuik
    public static final BlockPos STAARTVLAKTE = w("z5w_staartvlakte_noord", 2975, 228, -455);
    public static final BlockPos DONDERBUIK = w("z5w_donderbuik_arena",
            2975, 228, -585);
    public static final BlockPos DONDERBUIK_DEUR = w("z5w_donderbuik_deur",
            2952, 228, -575);
    public static final int DONDER_STRAAL = 20;
    // Schuilnest
    public static final int NEST_Y = 186;
    public static final BlockPos NEST_LUIK = w("z5w_schuilnest_luik", 2612, 217, -444);
    public static final BlockPos NEST_AANKOMST = w("z5w_schuilnest_aankomst", 2594, NEST_Y, -427);
    public static final BlockPos NEST_UITLUIK = w("z5w_schuilnest_uitluik", 2591, NEST_Y, -430);
    public static final BlockPos NEST_UIT = w("z5w_schuilnest_uit", 2613, 217, -445);
    public static final BlockPos SCHUILNEST = w("z5w_schuilnest", 2606, NEST_Y, -427);
    // Wolkwaldroom
    public static final BlockPos WOLKWALDROOM = w("wolkwaldroom_arena",
            2600, 200, -520);
    public static final BlockPos WOLKWALDROOM_DEUR = w("z5w_wolkwaldroom_deur",
            2585, 200, -520);
    public static final int DROOM_STRAAL = 16;
    // Uitgang, naast het spuitgat
    public static final BlockPos WOLKWALDROOM_UITLUIK = w("z5w_wolkwaldroom_uitluik",
            2585, 167, -520);
    /**
     * The offset is applied after w, so POI holds the unshifted spuitgat_midden spot while this
     * constant is shifted; with the fallback it becomes 2558, 224, -520.
     */
    public static final BlockPos WOLKWALDROOM_UIT = w("spuitgat_midden", 2552, 223, -520).offset(6, 1, 0);

    // ---- Leiders (bazen) ----
    public static final Map<String, BlockPos> LEIDERS = new LinkedHashMap<>();

    static {
        // This block runs after the fields above, so NEST_Y is already set, and each leader's spot
        // also lands in POI.
        LEIDERS.put("strobaal", w("z5w_leider_strobaal", 2766, 235, -596));
        LEIDERS.put("mistmoeder", w("z5w_leider_mistmoeder", 2980, 228, -450));
        LEIDERS.put("meestervermommer", w("z5w_leider_meestervermommer", 2612, NEST_Y, -425));
    }

    // ===== Luiken =====
    // Elk luik: een klikplek en z'n bestemming.
    public record Luik(String id, BlockPos klik, BlockPos naar) {
    }

    /**
     * Copied into an ArrayList so hatches can be added later, which List.of alone would reject.
     * Each "op" hatch is clicked two blocks east of the lower lift spot and lands one block above
     * the upper one: with the fallbacks, zuidvin_op is clicked at 2602, 178, -640 and sends to
     * 2610, 233, -615.
     */
    public static final java.util.List<Luik> LUIKEN = new java.util.ArrayList<>(java.util.List.of(
            new Luik("buik_in", BUIK_LUIK, BUIK_AANKOMST),
            new Luik("buik_uit", BUIK_UITLUIK, BUIK_UIT),
            new Luik("nest_in", NEST_LUIK, NEST_AANKOMST),
            new Luik("nest_uit", NEST_UITLUIK, NEST_UIT),
            new Luik("zuidvin_af", LIFT_ZUID_BOVEN, LIFT_ZUID_ONDER),
            new Luik("zuidvin_op", LIFT_ZUID_ONDER.offset(2, 0, 0), LIFT_ZUID_BOVEN.above()),
            new Luik("noordvin_af", LIFT_NOORD_BOVEN, LIFT_NOORD_ONDER),
            new Luik("noordvin_op", LIFT_NOORD_ONDER.offset(2, 0, 0), LIFT_NOORD_BOVEN.above()),
            new Luik("staart_af", LIFT_STAART_BOVEN, LIFT_STAART_ONDER),
            new Luik("staart_op", LIFT_STAART_ONDER.offset(2, 0, 0), LIFT_STAART_BOVEN.above()),
            new Luik("wolkwaldroom_uit", WOLKWALDROOM_UITLUIK, WOLKWALDROOM_UIT)));

    // ===== Gebieden =====
    // Per gebied een vlak (x/z) met een hoogtebereik.
    public static final java.util.List<Gebieden.Gebied> GEBIEDEN = java.util.List.of(
            // de proefarena + een rand van twee blokken
            new Gebieden.Gebied("z5_proefarena", PROEFARENA.getX() - PROEF_STRAAL - 2, PROEFARENA.getZ() - PROEF_STRAAL - 2,
                    PROEFARENA.getX() + PROEF_STRAAL + 2, PROEFARENA.getZ() + PROEF_STRAAL + 2, 56, 57, false)
                    .metY(PROEFARENA.getY() - 6, PROEFARENA.getY() + PROEF_STRAAL - 1),
            new Gebieden.Gebied("z5_buikgangen", 2700, -545,
                    2810, -495, 57, 59, false)
                    .metY(BUIK_Y - 6, BUIK_Y + 14),
            new Gebieden.Gebied("z5_schuilnest", 2586, -440,
                    2624, -414, 58, 60, false)
                    .metY(NEST_Y - 4, NEST_Y + 10),
            new Gebieden.Gebied("z5_wolkrand_zuid", 2560, -700,
                    2670, -615, 58, 60, false).metY(125, 185),
            new Gebieden.Gebied("z5_wolkrand_noord", 2560, -425,
                    2670, -340, 58, 60, false).metY(125, 185),
            new Gebieden.Gebied("z5_staartvlakte", 2932, -655,
                    3025, -385, 58, 60, false).metY(185, 230));

    // ===== Vangnetten — gebied → landingsplek =====
    public static final java.util.Map<String, BlockPos> VANGNET;

    static {
        // Keys must equal ids in GEBIEDEN; each edge area maps to the lower spot of its lift.
        // Areas without a key, such as the arena, get no landing spot here.
        VANGNET = new java.util.LinkedHashMap<>();
        VANGNET.put("z5_wolkrand_zuid", LIFT_ZUID_ONDER);
        VANGNET.put("z5_wolkrand_noord", LIFT_NOORD_ONDER);
        VANGNET.put("z5_staartvlakte", LIFT_STAART_ONDER);
    }

    @Nullable
    public static Gebieden.Gebied gebied(String id) {
        // A linear scan that returns the first area whose id matches exactly, or null when none
        // does.
        for (Gebieden.Gebied g : GEBIEDEN) {
            if (g.id().equals(id)) return g;
        }
        return null;
    }

    /** Het id van het eerste gebied dat (x, y, z) bevat. */
    @Nullable
    public static String gebiedOp(double x, double y, double z) {
        // Areas are checked in list order, so where boxes overlap the earlier one wins; null means
        // the point lies in none of them.
        for (Gebieden.Gebied g : GEBIEDEN) {
            if (g.bevat(x, y, z)) return g.id();
        }
        return null;
    }
}
