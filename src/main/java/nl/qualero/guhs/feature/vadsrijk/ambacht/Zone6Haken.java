/*
 * Holds the zone-6 crafting content as constant data and turns it into registrations. registreer
 * walks PLEKKEN, handing each gathering place to AmbachtPlekken.groep and its level to zetLevel,
 * and then adds one hive group for saffraanhoning with its own level. A static flag makes
 * registration run at most once per class load. werkplaats is the test Werkplaats.magHier uses to
 * let zone-6 teachers make recipes up to tier 6.
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.util.List;

/**
 * Zone 6 in het ambacht: de verzamelplekken, de korf en de leermeesters.
 */
public final class Zone6Haken {
    private Zone6Haken() {
    }

    public static final int CAP = 60;
    public static final int TIER = 6;
    public static final int GEAR_LEVEL = 62;

    public static final List<String> MATERIALEN = List.of(
            "sterrengoud", "dadelpalmhout", "wierookhars", "saffraan",
            "zijdedraad", "oasekarper", "sterrenschubvis", "zandaal");
    public static final String HONING = "saffraanhoning";
    public static final String KERN = "sterrenkern";

    /** Eén vindbare plek: aantal nodes, straal rond de poi en vanaf-level. */
    public record Plek(String id, NodeSoort soort, String poi, int aantal, int straal, int level) {
    }

    /**
     * Thirteen places in four kinds. The last field is passed unchanged to zetLevel, so the order
     * of the list only sets the order of registration.
     */
    public static final List<Plek> PLEKKEN = List.of(
            /* Pluk */
            new Plek("z6_pluk_rozenkloof", NodeSoort.KRUID, "rozenkloof_tuin_1", 6, 20, 44),
            new Plek("z6_pluk_kanaalwijk", NodeSoort.KRUID, "kanaalwijk_pluk", 6, 24, 46),
            new Plek("z6_pluk_moerbei", NodeSoort.KRUID, "palmenkloven_moerbei", 8, 36, 40),
            /* Hout */
            new Plek("z6_hout_palmenbos", NodeSoort.HOUT, "palmenkloven_palmenbos", 8, 36, 50),
            new Plek("z6_hout_duinput", NodeSoort.HOUT, "duinput", 6, 24, 56),
            new Plek("z6_hout_oase", NodeSoort.HOUT, "moederpalm", 8, 40, 64),
            /* Mijn */
            new Plek("z6_mijn_zoutgrot", NodeSoort.ERTS, "zoutgrot_mijn", 8, 20, 40),
            new Plek("z6_mijn_zoutrots", NodeSoort.ERTS, "uitkijk_zoutrots", 6, 30, 52),
            new Plek("z6_mijn_mesa", NodeSoort.ERTS, "uitkijk_mesa", 6, 30, 62),
            /* Vis */
            new Plek("z6_vis_kanaal", NodeSoort.VIS, "kanaalwijk_brug", 6, 24, 40),
            new Plek("z6_vis_saffraanbrug", NodeSoort.VIS, "saffraanbrug", 5, 28, 43),
            new Plek("z6_vis_oase", NodeSoort.VIS, "moeder_bron", 6, 36, 49),
            new Plek("z6_vis_zeemond", NodeSoort.VIS, "rozenkloof_zeemond", 5, 28, 64));

    /* Korf met saffraanhoning. */
    public static final String KORF_GROEP = "z6_korf_paradijstuin";
    public static final String KORF_POI = "saffraanpoort_paradijstuin";
    public static final int KORF_LEVEL = 42;

    private static boolean klaar;

    /**
     * synchronized together with klaar means two callers can never both register. The flag is set
     * before any work is done, so every later call returns at once.
     */
    static synchronized void registreer() {
        if (klaar) return;
        klaar = true;
        for (Plek p : PLEKKEN) {
            AmbachtPlekken.groep(p.id(), TIER, p.poi(), p.soort(),
                    6, p.aantal(), p.straal(), CAP, 120);
            AmbachtPlekken.zetLevel(p.id(), p.level());
        }
        AmbachtPlekken.korfGroep(KORF_GROEP, TIER, KORF_POI, TIER,
                HONING, 4, 36);
        AmbachtPlekken.zetLevel(KORF_GROEP, KORF_LEVEL);
    }

    /** Is dit een leermeester van zone 6? */
    public static boolean werkplaats(String npc) {
        // This is a prefix match, so any NPC id that begins with z6_leermeester counts. A null id
        // would throw here, which is why magHier tests for null before calling this.
        return npc.startsWith("z6_leermeester");
    }
}
