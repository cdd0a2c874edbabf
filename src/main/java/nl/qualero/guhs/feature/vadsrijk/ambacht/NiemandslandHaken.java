/*
 * Registers a fixed set of gathering and fishing plek groups and two hive groups in the
 * Niemandsland, once per run. Each entry in GROEPEN and KORVEN names a poi, which must be a key of
 * PLEKKEN. registreer hands each group to AmbachtPlekken.groep or korfGroep and then sets its
 * level with zetLevel, so levels are applied right after their group exists. The klaar flag makes
 * every later call return at once. plek resolves a poi id to its fixed position.
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

/**
 * Registreert de ambacht-plekken en korven in het Niemandsland.
 */
public final class NiemandslandHaken {

    /** Vaste posities in het Niemandsland, per plek-id. */
    static final Map<String, BlockPos> PLEKKEN = new LinkedHashMap<>();
    static {
        // The LinkedHashMap keeps insertion order, so iterating PLEKKEN follows the order of these
        // lines.
        PLEKKEN.put("nl_vissersplek_stek", new BlockPos(4008, 62, -1428));
        PLEKKEN.put("nl_brugwachter", new BlockPos(3890, 66, -1361));
        PLEKKEN.put("nl_bloemenweide", new BlockPos(3760, 66, -1505));
        PLEKKEN.put("nl_bloemenweide_bijenkorf", new BlockPos(3767, 66, -1511));
        PLEKKEN.put("nl_uitkijktoren", new BlockPos(4150, 67, -1300));
        PLEKKEN.put("nl_amb_karoever", new BlockPos(4300, 62, -1455));
        PLEKKEN.put("nl_amb_rivierbocht", new BlockPos(3660, 62, -1448));
        PLEKKEN.put("nl_amb_bosrand", new BlockPos(4096, 66, -1568));
    }

    /** Eén groep: soort, plek, aantal, straal, zone en level. */
    public record Plek(String id, NodeSoort soort, String poi, int aantal,
                       int straal, int zone, int level) {}

    /**
     * Each poi must match a PLEKKEN key; nl_uitkijktoren serves two groups and a korf. The last
     * field is the group level: for example, nl_vis_vissersplek gets level 61.
     */
    public static final List<Plek> GROEPEN = List.of(
            new Plek("nl_vis_vissersplek", NodeSoort.VIS, "nl_vissersplek_stek", 5, 28, 7, 61),
            new Plek("nl_vis_brug", NodeSoort.VIS, "nl_brugwachter", 5, 28, 6, 55),
            new Plek("nl_vis_rivierbocht", NodeSoort.VIS, "nl_amb_rivierbocht", 4, 24, 7, 70),
            new Plek("nl_vis_kar", NodeSoort.VIS, "nl_amb_karoever", 4, 28, 7, 73),
            new Plek("nl_pluk_bloemenweide", NodeSoort.KRUID, "nl_bloemenweide", 5, 28, 7, 68),
            new Plek("nl_pluk_uitkijk", NodeSoort.KRUID, "nl_uitkijktoren", 5, 28, 6, 58),
            new Plek("nl_hout_bosrand", NodeSoort.HOUT, "nl_amb_bosrand", 4, 32, 7, 70),
            new Plek("nl_mijn_steenheuvel", NodeSoort.ERTS, "nl_uitkijktoren", 5, 24, 6, 66)
    );

    /**
     * De korven: id naar {poi, zone, level}.
     */
    public static final Map<String, String[]> KORVEN = Map.of(
            "nl_korf_bloemenweide", new String[]{"nl_bloemenweide_bijenkorf", "7", "60"},
            "nl_korf_uitkijk", new String[]{"nl_uitkijktoren", "6", "48"}
    );

    /** Of de registratie al gedaan is. */
    private static boolean klaar = false;

    private NiemandslandHaken() {}

    /** Registreert plekken en korven, één keer. */
    static synchronized void registreer() {
        // klaar is set before any group is registered, and the method is synchronized, so a
        // concurrent caller waits and then returns here.
        if (klaar) return;
        klaar = true;
        for (var p : GROEPEN) {
            // Erts zoekt hier naar koper in plaats van het gewone zoekdoel.
            AmbachtPlekken.groep(p.id(), p.zone(), p.poi(), p.soort(), p.zone(),
                        p.aantal(), p.straal(),
                        p.soort() == NodeSoort.ERTS ? AmbachtPlekken.Zoek.KOPER : p.soort().zoek, 60, 120);
            // The level is set only after groep has created the group under the same id.
            AmbachtPlekken.zetLevel(p.id(), p.level());
        }
        // Korven in vaste volgorde; de honingsoort hangt af van de zone.
        KORVEN.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(e -> {
                    // Index 1 holds the zone as text. For example, "7" parses to 7 and gives
                    // molenhoning, while "6" gives saffraanhoning. A non-numeric value makes
                    // parseInt throw.
                    int zone = Integer.parseInt(e.getValue()[1]);
                    AmbachtPlekken.korfGroep(e.getKey(), zone,
                            e.getValue()[0], zone, (zone == 7
                            ? "molenhoning"
                            : "saffraanhoning"), 4, 32);
                    // Index 2 holds the level, so nl_korf_uitkijk gets 48.
                    AmbachtPlekken.zetLevel(e.getKey(), Integer.parseInt(e.getValue()[2]));
                });
    }

    /**
     * Returns null for an id that is not in PLEKKEN.
     */
    @Nullable
    public static BlockPos plek(String id) { return PLEKKEN.get(id); }
}
