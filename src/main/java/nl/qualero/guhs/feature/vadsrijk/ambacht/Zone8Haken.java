/*
 * Lists the zone-8 gathering places and hives, registers them with AmbachtPlekken, and resolves
 * place ids to block positions. Unlike in the zone-6 and zone-7 classes, each place carries its
 * own node tier (6 or 7), and registration passes the zone number ZONE separately. plek looks
 * first in the four fixed EIGEN positions, which serve as poi for some places, and then falls back
 * to Z8WereldPlekken. registreer runs at most once, guarded by a synchronized static flag.
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

import nl.qualero.guhs.feature.vadsrijk.zone8.wereld.Z8WereldPlekken;

/**
 * Zone 8 in het ambacht: de verzamelplekken en de korven.
 */
public final class Zone8Haken {
    private Zone8Haken() {
    }

    /** Plek-ID ⇒ BlockPos: eerst de eigen plekken, anders die van de wereld. */
    @Nullable
    public static BlockPos plek(String route) {
        // EIGEN wins over the world table, so an id present in both resolves to the fixed
        // position. Otherwise the result is whatever Z8WereldPlekken.plek returns, which the
        // @Nullable contract allows to be null.
        BlockPos p = EIGEN.get(route);
        if (p != null) return p;
        return Z8WereldPlekken.plek(route);
    }

    /** Eigen plekken voor grondstof-poi's. */
    private static final Map<String, BlockPos> EIGEN = Map.of(
            "z8_amb_valkenklif", new BlockPos(5419, 88, -786),
            "z8_amb_westklif", new BlockPos(4690, 90, -63),
            "z8_amb_oostklif", new BlockPos(4996, 72, -26),
            "z8_amb_hertenbos", new BlockPos(4877, 75, -553)
    );

    /**
     * The zone number, passed as the second argument of every groep and korfGroep call below.
     */
    public static final int ZONE = 8;

    public record Plek(String id, NodeSoort soort, String poi, int tier, int aantal, int straal, int level) {
    }

    /**
     * The fields come in a different order than in the other zone classes: tier comes before
     * aantal. Westklif, akkers and strand are tier 6; all others are tier 7.
     */
    public static final List<Plek> PLEKKEN = List.of(
            // erts
            new Plek("z8_mijn_westklif", NodeSoort.ERTS, "z8_amb_westklif", 6, 6, 36, 62),
            new Plek("z8_mijn_oostklif", NodeSoort.ERTS, "z8_amb_oostklif", 7, 6, 34, 68),
            new Plek("z8_mijn_valkenklif", NodeSoort.ERTS, "z8_amb_valkenklif", 7, 6, 36, 74),
            // de grensheuvel zoekt koper
            new Plek("z8_mijn_grensheuvel", NodeSoort.ERTS, "z8_grensheuvel", 7, 6, 30, 79),
            // hout
            new Plek("z8_hout_boomhut", NodeSoort.HOUT, "z8_post_boomhut_landing", 7, 6, 40, 61),
            new Plek("z8_hout_hertenbos", NodeSoort.HOUT, "z8_amb_hertenbos", 7, 8, 40, 66),
            new Plek("z8_hout_kapel", NodeSoort.HOUT, "z8_post_kapel", 7, 6, 36, 71),
            new Plek("z8_hout_jachtbos", NodeSoort.HOUT, "z8_jachtbos", 7, 8, 44, 77),
            // kruid
            new Plek("z8_pluk_akkers", NodeSoort.KRUID, "z8_akkers", 6, 8, 36, 60),
            new Plek("z8_pluk_thee", NodeSoort.KRUID, "z8_post_thee_bewoner", 7, 6, 28, 67),
            new Plek("z8_pluk_jachtbos", NodeSoort.KRUID, "z8_jachtbos", 7, 6, 30, 73),
            new Plek("z8_pluk_dassenland", NodeSoort.KRUID, "z8_post_schildwacht", 7, 6, 36, 80),
            // vis
            new Plek("z8_vis_strand", NodeSoort.VIS, "z8_strand", 6, 6, 40, 60),
            new Plek("z8_vis_tolbrug", NodeSoort.VIS, "z8_post_tol", 7, 5, 40, 65),
            new Plek("z8_vis_thee", NodeSoort.VIS, "z8_post_thee_kopje", 7, 6, 28, 70),
            new Plek("z8_vis_riviermond", NodeSoort.VIS, "z8_riviermond", 7, 6, 36, 75),
            new Plek("z8_vis_botenhuis", NodeSoort.VIS, "z8_post_boot", 7, 5, 32, 78)
    );

    /** Twee vindbare korven. */
    public static final Map<String, String[]> KORVEN = Map.of(
            // korf → [poi, honingsoort, vanaf-level]
            "z8_korf_honingschuur", new String[]{"z8_post_honing_bewoner", "molenhoning", "63"},
            "z8_korf_wachttoren", new String[]{"z8_post_wacht", "dakhoning", "72"}
    );

    private static boolean klaar;

    static synchronized void registreer() {
        if (klaar) return;
        klaar = true;
        for (Plek p : PLEKKEN) {
            // Only z8_mijn_grensheuvel searches for copper. It is chosen by id rather than by
            // kind, so the other three ore places keep the zoek value of ERTS.
            AmbachtPlekken.groep(p.id(), ZONE, p.poi(), p.soort(), p.tier(), p.aantal(), p.straal(),
                    p.id().equals("z8_mijn_grensheuvel")
                            ? AmbachtPlekken.Zoek.KOPER : p.soort().zoek,
                    60, 120);
            AmbachtPlekken.zetLevel(p.id(), p.level());
        }
        // Sorted by key for a fixed order, because Map.of has none. Both hives get tier 7, and the
        // level text is parsed, so an entry that is not a number throws.
        KORVEN.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> {
            AmbachtPlekken.korfGroep(e.getKey(), ZONE, e.getValue()[0], 7, e.getValue()[1], 4, 32);
            AmbachtPlekken.zetLevel(e.getKey(), Integer.parseInt(e.getValue()[2]));
        });
    }
}
