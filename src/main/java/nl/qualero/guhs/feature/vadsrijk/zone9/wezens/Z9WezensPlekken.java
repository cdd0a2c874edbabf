/*
 * Holds the fixed layout data for the zone-9 creatures and answers simple place queries about it.
 * During class initialisation, two static blocks fill REGIOS, LEIDERS and POI, computing each
 * position from a tale, spot or area in Z9WereldPlekken. Any missing reference throws, which
 * aborts loading the class. The public methods then read these collections: they filter regions by
 * species, build teleport ids from POI, and test zone membership and safety against
 * Z9WereldPlekken and the rest spots.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.wezens;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.zone9.wereld.Z9WereldPlekken;

/** Waar de zone-9-wezens huizen: regio's, leiders en rustplekken. Puur data. */
public final class Z9WezensPlekken {
    /**
     * Only static data and helpers, so instances are never needed.
     */
    private Z9WezensPlekken() {}

    /** Een wezen-regio in {@code gebied} op levels {@code minLevel..maxLevel},
     *  met per soort in {@code wezens} een getal. */
    public record Regio(String id, String gebied, int minLevel, int maxLevel, BlockPos centrum, int straal,
            Map<String, Integer> wezens) {}

    /** Alle wezen-regio's van zone 9. */
    public static final List<Regio> REGIOS = new ArrayList<>();

    /** POI-id (met {@code z9w_}-prefix) → blok, voor alle regio's en leiders. */
    public static final Map<String, BlockPos> POI = new LinkedHashMap<>();

    /** Rustplekken: binnen {@link #RUSTIG_STRAAL} blokken ervan geldt een plek als veilig. */
    public static final List<String> RUSTIG = List.of("z9_kampvuur_inktpot", "z9_inktpot", "z9_noordlint",
            "z9_letter_e", "z9_ezelsoor_onder", "z9_brug_1", "z9_brug_2", "z9_brug_3");
    /**
     * Compared against squared horizontal distance in veiligPlek, so 9 means a circle of radius 9
     * blocks (81 squared) around each rest spot's block centre.
     */
    public static final int RUSTIG_STRAAL = 9;

    static {
        // Counter for the thorn hedges; the post-increment numbers the six loop passes haag_1
        // through haag_6 in array order.
        int i = 1;
        // doornranken rond het sprookje "doorn"
        for (int[] o : new int[][]{{52, 0}, {37, -37}, {0, -52}, {-34, -38}, {37, 36}, {-34, 38}})
            registreerRegio("haag_" + (i++), "z9_haag", sprookjeOffset("doorn", o[0], o[1]), 8, "doornrank", 2);
        // kabouters
        registreerRegio("links_1", "z9_links", sprookjeOffset("doorn", 76, 6), 12, "kabouter", 3);
        // Regions can hang off different tales; sprookjeOffset keeps the tale's own height and
        // only shifts x and z.
        registreerRegio("links_2", "z9_links", sprookjeOffset("toren", 50, -56), 12, "kabouter", 3);
        registreerRegio("links_3", "z9_links", sprookjeOffset("guhbin", 16, -54), 12, "kabouter", 3);
        registreerRegio("links_4", "z9_links", sprookjeOffset("toren", 100, 58), 12, "kabouter", 2);
        registreerRegio("links_5", "z9_links", sprookjeOffset("blubs", 10, 51), 9, "kabouter", 2);
        registreerRegio("links_6", "z9_links", sprookjeOffset("blubs", -9, -107), 11, "kabouter", 3);
        registreerRegio("links_7", "z9_links", sprookjeOffset("oma", 0, 54), 11, "kabouter", 2);
        registreerRegio("links_8", "z9_links", sprookjeOffset("guhbin", 70, 63), 10, "kabouter", 2);
        // slaapmutswolven in de linkerrand
        registreerRegio("linkerrand_1", "z9_linkerrand", sprookjeOffset("blubs", -39, -86), 11, "slaapmutswolf", 2);
        registreerRegio("linkerrand_2", "z9_linkerrand", sprookjeOffset("blubs", -39, -54), 11, "slaapmutswolf", 2);
        registreerRegio("linkerrand_3", "z9_linkerrand", sprookjeOffset("toren", -62, -85), 11, "slaapmutswolf", 2);
        registreerRegio("linkerrand_4", "z9_linkerrand", sprookjeOffset("toren", 8, -85), 11, "slaapmutswolf", 2);
        registreerRegio("linkerrand_5", "z9_linkerrand", sprookjeOffset("toren", 68, -85), 11, "slaapmutswolf", 2);
        registreerRegio("linkerrand_6", "z9_linkerrand", sprookjeOffset("doorn", 88, 35), 11, "slaapmutswolf", 2);
        registreerRegio("linkerrand_7", "z9_linkerrand", sprookjeOffset("doorn", 138, 35), 11, "slaapmutswolf", 2);
        // inktvlekken in het inktgebied
        registreerRegio("inkt_1", "z9_inkt", inkt(52, 16), 10, "inktvlek", 3);
        registreerRegio("inkt_2", "z9_inkt", inkt(-46, -30), 9, "inktvlek", 3);
        registreerRegio("inkt_3", "z9_inkt", inkt(-14, 52), 10, "inktvlek", 3);
        registreerRegio("inkt_4", "z9_inkt", inkt(26, 44), 9, "inktvlek", 2);
        registreerRegio("inkt_5", "z9_inkt", inkt(-29, -44), 10, "inktvlek", 2);
        registreerRegio("inkt_6", "z9_inkt", inkt(-38, 30), 9, "inktvlek", 2);
        // zetfoutjes, deels met ezelsoren
        registreerRegio("rechts_1", "z9_rechts", sprookjeOffset("alice", 14, -64), 11, "zetfoutje", 2, "ezelsoor", 1);
        registreerRegio("rechts_2", "z9_rechts", sprookjeOffset("guheizer", -57, 11), 12, "zetfoutje", 3, "ezelsoor", 1);
        registreerRegio("rechts_3", "z9_rechts", sprookjeOffset("laars", -94, -57), 12, "zetfoutje", 2, "ezelsoor", 2);
        registreerRegio("rechts_4", "z9_rechts", sprookjeOffset("laars", 36, -57), 12, "zetfoutje", 2, "ezelsoor", 2);
        registreerRegio("rechts_5", "z9_rechts", sprookjeOffset("guheizer", -62, -48), 11, "zetfoutje", 2);
        registreerRegio("rechts_6", "z9_rechts", sprookjeOffset("laars", -48, 24), 12, "zetfoutje", 2, "ezelsoor", 1);
        // twee rechts-regio's liggen rond het midden van het inktgebied
        registreerRegio("rechts_7", "z9_rechts", inkt(79, 32), 9, "zetfoutje", 2);
        registreerRegio("rechts_8", "z9_rechts", inkt(-92, 28), 11, "zetfoutje", 2, "ezelsoor", 1);
        // ezelsoren in de rechterrand
        registreerRegio("rechterrand_1", "z9_rechterrand", sprookjeOffset("laars", -54, -84), 11, "ezelsoor", 3);
        registreerRegio("rechterrand_2", "z9_rechterrand", sprookjeOffset("laars", 16, -84), 11, "ezelsoor", 3);
        registreerRegio("rechterrand_3", "z9_rechterrand", sprookjeOffset("alice", 43, -69), 10, "ezelsoor", 2);
        registreerRegio("rechterrand_4", "z9_rechterrand", inkt(62, 57), 10, "ezelsoor", 2);
        registreerRegio("rechterrand_5", "z9_rechterrand", inkt(-52, 57), 10, "ezelsoor", 2);
        // vouwvogels langs de bruggen
        registreerRegio("vouw_1", "z9_vouw", plekOffset("z9_brug_1", -20, -120), 10, "vouwvogel", 2);
        registreerRegio("vouw_2", "z9_vouw", plekOffset("z9_brug_1", -20, -78), 10, "vouwvogel", 2);
        registreerRegio("vouw_3", "z9_vouw", plekOffset("z9_brug_1", -20, -32), 10, "vouwvogel", 2);
        registreerRegio("vouw_4", "z9_vouw", plekOffset("z9_brug_1", -20, 32), 10, "vouwvogel", 2);
        registreerRegio("vouw_5", "z9_vouw", plekOffset("z9_brug_2", -20, -54), 10, "vouwvogel", 2);
        registreerRegio("vouw_6", "z9_vouw", plekOffset("z9_brug_2", -20, -18), 8, "vouwvogel", 2);
        registreerRegio("vouw_7", "z9_vouw", plekOffset("z9_brug_3", -20, 26), 9, "vouwvogel", 2);
    }

    /** Leider van een wezensoort, met eigen level en vaste plek. */
    public record Leider(String naam, String soort, int level, BlockPos plek) {}

    /** De zes leiders van zone 9. */
    public static final List<Leider> LEIDERS = new ArrayList<>();
    static {
        // Leaders carry an explicit level, unlike regions, whose levels come from their area's
        // core. Each leader also lands in POI under z9w_leider_ plus its name.
        leider("rozenknop", "doornrank", 84, sprookjeOffset("doorn", 48, -18));
        leider("grommel", "kabouter", 82, sprookjeOffset("guhbin", 20, -62));
        leider("wakkere_wim", "slaapmutswolf", 83, sprookjeOffset("toren", 40, -86));
        leider("grote_klad", "inktvlek", 86, inkt(46, 30));
        leider("drukfout", "zetfoutje", 85, sprookjeOffset("guheizer", -36, -50));
        leider("kreukel", "vouwvogel", 83, plekOffset("z9_brug_2", -22, -40));
    }

    /**
     * Resolves a named spot and shifts it horizontally. An unknown name throws instead of
     * returning null, so a misspelled spot fails class loading rather than leaving a null
     * position.
     */
    private static BlockPos plekOffset(String plek, int dx, int dz) {
        BlockPos b = Z9WereldPlekken.plek(plek);
        if (b == null) throw new IllegalStateException("no spot " + plek + " in Z9WereldPlekken");
        return b.offset(dx, 0, dz);
    }

    /**
     * Same as plekOffset but anchored on a tale's x, y, z; an unknown key throws.
     */
    private static BlockPos sprookjeOffset(String sleutel, int dx, int dz) {
        Z9WereldPlekken.Sprookje t = Z9WereldPlekken.sprookje(sleutel);
        if (t == null) throw new IllegalStateException("no tale " + sleutel);
        return new BlockPos(t.x() + dx, t.y(), t.z() + dz);
    }

    /** Verschoven vanaf het midden van de kern van {@code z9_inkt}, op de hoogte van {@code z9_inktpot}. */
    private static BlockPos inkt(int dx, int dz) {
        // Looks up the z9_inkt area on every call and throws NoSuchElementException if it is
        // absent. Its core bounds give the centre.
        Gebieden.Gebied g = Z9WereldPlekken.GEBIEDEN.stream().filter(x -> x.id().equals("z9_inkt")).findFirst()
                .orElseThrow().kern();
        // Integer division truncates toward zero. For example, minX 100 and maxX 201 give 150, so
        // inkt(52, 16) lands at x 202. The height is borrowed from the z9_inktpot spot.
        return new BlockPos((g.minX() + g.maxX()) / 2 + dx,
                plekOffset("z9_inktpot", 0, 0).getY(), (g.minZ() + g.maxZ()) / 2 + dz);
    }

    /**
     * The varargs hold alternating species name and count. The loop condition ignores a trailing
     * unpaired element, and a repeated name overwrites its earlier count. A wrong element type
     * fails the casts with ClassCastException.
     */
    private static void registreerRegio(String id, String gebied, BlockPos c, int straal, Object... wezens) {
        // An unknown area id throws here, before anything is added to POI or REGIOS.
        var g = Z9WereldPlekken.GEBIEDEN.stream().filter(x -> x.id().equals(gebied)).findFirst()
                .orElseThrow();
        Map<String, Integer> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < wezens.length; i += 2) m.put((String) wezens[i], (int) wezens[i + 1]);
        // Ids get the z9w_ prefix in both POI and the Regio. Reusing an id replaces its POI entry
        // but still appends a second Regio.
        POI.put("z9w_" + id, c);
        // Map.copyOf makes the species map unmodifiable, and minLevel/maxLevel are taken from the
        // area's core.
        REGIOS.add(new Regio("z9w_" + id, gebied, g.kern().minLevel(), g.kern().maxLevel(), c,
                straal, Map.copyOf(m)));
    }

    /**
     * The leader's POI key differs from regions only by the leider_ infix, keeping both kinds in
     * one map.
     */
    private static void leider(String naam, String soort, int lv, BlockPos c) {
        POI.put("z9w_leider_" + naam, c);
        LEIDERS.add(new Leider(naam, soort, lv, c));
    }

    /** Ligt deze plek in zone 9. */
    public static boolean inZone(double x, double y, double z) {
        // Delegates entirely to the shared zone lookup, so the y coordinate matters only as far as
        // zoneVan uses it.
        return VadsrijkZones.zoneVan(x, y, z) == VadsrijkZones.Zone.Z9;
    }

    /** Veilig volgens {@link Z9WereldPlekken} of binnen {@link #RUSTIG_STRAAL} blokken van een rustplek. */
    public static boolean veiligPlek(double x, double z) {
        // The world-level safe check comes first; only if it says no are the rest spots tried.
        if (Z9WereldPlekken.veilig(x, z)) return true;
        for (String p : RUSTIG) {
            // Unlike plekOffset, a missing rest spot is simply skipped here.
            BlockPos b = Z9WereldPlekken.plek(p);
            if (b != null) {
                // Distances are measured to the block centre (+0.5). Example: a spot at x 10, z 10
                // and a query at 16.5, 16.5 give dx = dz = 6, so 72 ≤ 81 counts as safe.
                double dx = x - b.getX() - 0.5, dz = z - b.getZ() - 0.5;
                if (dx * dx + dz * dz <= (double) RUSTIG_STRAAL * RUSTIG_STRAAL) return true;
            }
        }
        return false;
    }

    /** In zone 9 en veilig volgens {@link Z9WereldPlekken}. */
    public static boolean veilig(double x, double y, double z) {
        // This check includes the zone test but not the rest-spot circles; veiligPlek covers those
        // and ignores the zone.
        return inZone(x, y, z) && Z9WereldPlekken.veilig(x, z);
    }

    /** De regio's met deze soort, eventueel alleen in dit gebied (null = elk gebied). */
    public static List<Regio> regios(String soort, @Nullable String gebied) {
        // A null gebied matches every area. Stream.toList returns an unmodifiable list, and an
        // unknown species yields an empty one.
        return REGIOS.stream().filter(r -> r.wezens().containsKey(soort)
                && (gebied == null || r.gebied().equals(gebied))).toList();
    }

    /** Tp-id (POI-id zonder {@code z9w_}-prefix) → blok voor alle regio's en leiders. */
    public static Map<String, BlockPos> tpPlekken() {
        // Builds a fresh map on each call, keeping POI's insertion order.
        Map<String, BlockPos> m = new LinkedHashMap<>();
        // substring(4) removes the four-character z9w_ prefix, e.g. z9w_leider_grommel becomes
        // leider_grommel.
        POI.forEach((id, b) -> m.put(id.substring(4), b));
        return m;
    }
}
