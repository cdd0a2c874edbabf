/*
 * Holds the zone-7 gathering places and hives as data, registers them, and keeps the ambacht XP's
 * list of open zones current. registreer, guarded by a once-only flag, first registers every
 * place, with ore places searching for copper. It then registers the two hives in key order with
 * their parsed levels. Last, it hooks tik onto the TikWacht tick stream and adds a server-start
 * listener; both feed ZonePoort.open() into AmbachtXp.zones. The remaining static tests answer
 * three questions for other code: is an NPC a teacher of zones 7 to 9, does a point lie in zone 7,
 * and does a type path belong to those zones.
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import nl.qualero.guhs.feature.vadsrijk.zone7.wereld.Z7WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.world.TikWacht;

/**
 * Zone 7 in het ambacht: de verzamelplekken, de korven, de leermeesters
 * en het bijwerken van de open zones voor de ambachts-XP.
 */
public final class Zone7Haken {
    private Zone7Haken() {
    }

    public static final int CAP = 80;
    public static final int TIER = 7;
    public static final int GEAR_LEVEL = 68;

    public static final List<String> MATERIALEN = List.of(
            "vadskoper", "stoomeikhout", "smeerhars", "dakmunt", "poetskatoen",
            "koperbaars", "gloeipaling", "stoommeerval");
    /**
     * The two honey kinds; the same strings appear as honingsoort in KORVEN here and in
     * Zone8Haken.
     */
    public static final List<String> HONING = List.of("dakhoning", "molenhoning");
    public static final String KERN = "raderkern";

    public record Plek(String id, NodeSoort soort, String poi, int aantal, int straal, int level) {
    }

    public static final List<Plek> PLEKKEN = List.of(
            /* Mijn — zoekt koper */
            new Plek("z7_mijn_kopermijn", NodeSoort.ERTS, "kopermijn_kamer", 8, 30, 80),
            new Plek("z7_mijn_mijnkamer", NodeSoort.ERTS, "kopermijn_ingang", 6, 30, 48),
            new Plek("z7_mijn_weerheuvel", NodeSoort.ERTS, "weerheuvel", 6, 30, 58),
            new Plek("z7_mijn_proefveld", NodeSoort.ERTS, "zeppelinwrak", 6, 36, 77),
            /* Hout */
            new Plek("z7_hout_wortelhoeve", NodeSoort.HOUT, "wortelhoeve", 8, 44, 48),
            new Plek("z7_hout_windpark", NodeSoort.HOUT, "knabbelhoeve", 8, 44, 60),
            new Plek("z7_hout_noordweg", NodeSoort.HOUT, "kampvuur_noordweg", 6, 40, 72),
            /* Pluk */
            new Plek("z7_pluk_hoogkas", NodeSoort.KRUID, "knabbelhoeve", 6, 24, 54),
            new Plek("z7_pluk_bloemenhof", NodeSoort.KRUID, "wortelhoeve", 6, 28, 50),
            new Plek("z7_pluk_pluishoeve", NodeSoort.KRUID, "pluishoeve", 8, 36, 64),
            new Plek("z7_pluk_proeftuin", NodeSoort.KRUID, "academie_proeftuin", 5, 20, 74),
            /* Vis */
            new Plek("z7_vis_binnenhaven", NodeSoort.VIS, "binnenhaven", 6, 28, 46),
            new Plek("z7_vis_sluis", NodeSoort.VIS, "sluis", 5, 28, 52),
            new Plek("z7_vis_noordhaven", NodeSoort.VIS, "noordhaven", 6, 40, 76),
            new Plek("z7_vis_gracht", NodeSoort.VIS, "kadepoortje", 6, 36, 58),
            new Plek("z7_vis_reservoir", NodeSoort.VIS, "vadsschroef_reservoir", 4, 24, 67));

    /* korf → [poi, honingsoort, vanaf-level] */
    public static final Map<String, String[]> KORVEN = Map.of(
            "z7_korf_daktuinen", new String[]{"bloementoren", "dakhoning", "54"},
            "z7_korf_molens", new String[]{"knabbelhoeve", "molenhoning", "66"});

    private static boolean klaar;

    static synchronized void registreer() {
        if (klaar) return;
        klaar = true;
        for (Plek p : PLEKKEN) {
            // Every ore place gets Zoek.KOPER instead of its kind's own zoek value; the other
            // kinds keep soort().zoek.
            AmbachtPlekken.groep(p.id(), TIER, p.poi(), p.soort(),
                    TIER, p.aantal(), p.straal(),
                    p.soort() == NodeSoort.ERTS ? AmbachtPlekken.Zoek.KOPER : p.soort().zoek,
                    60, 120);
            AmbachtPlekken.zetLevel(p.id(), p.level());
        }
        // Map.of gives no fixed iteration order, so sorting by key makes z7_korf_daktuinen always
        // register before z7_korf_molens. The level is stored as text and parsed here, so an entry
        // that is not a number would throw during registration.
        KORVEN.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())   // vaste volgorde
                .forEach(e -> {
                    AmbachtPlekken.korfGroep(e.getKey(), TIER, e.getValue()[0], TIER,
                            e.getValue()[1], 4, 36);
                    AmbachtPlekken.zetLevel(e.getKey(), Integer.parseInt(e.getValue()[2]));
                });
        /* Werk de open zones regelmatig bij, en eenmaal bij serverstart. */
        TikWacht.post(Zone7Haken.class.getSimpleName() + ".zones",
                e -> tik(e.getServer()));
        // Fills the open zones once at server start, so the list is set without waiting for the
        // first tik run that passes the modulo check.
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) ->
                AmbachtXp.zones(ZonePoort.open()));
    }

    static void tik(MinecraftServer server) {
        // Goes on only when the tick count modulo 100 is 17, so on ticks 17, 117, 217 and so on.
        // The other 99 of every 100 calls return at once.
        if (server.getTickCount() % 100 != 17) return;  // eens per 100 ticks
        AmbachtXp.zones(ZonePoort.open());
    }

    /** Is dit een leermeester van zone 7, 8 of 9? */
    public static boolean werkplaats(String npc) {
        // Werkplaats.magHier checks this before the zone-6 test, so teachers with any of these
        // three prefixes may make recipes of every tier.
        return npc.startsWith("z7_leermeester")
                || npc.startsWith("z8_leermeester")
                || npc.startsWith("z9_leermeester");
    }

    /** Ligt dit punt in zone 7? */
    public static boolean inZone7(double x, double z) {
        return Z7WereldPlekken.inTegels(x, z);
    }

    /** Hoort dit type bij zone 7, 8 of 9? */
    public static boolean zone7Baas(String typePad) {
        // A plain prefix test on the type path; nothing after the prefix is checked.
        return typePad.startsWith("vr_z7")
                || typePad.startsWith("vr_z8")
                || typePad.startsWith("vr_z9");
    }
}
