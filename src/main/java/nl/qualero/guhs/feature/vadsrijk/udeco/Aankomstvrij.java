package nl.qualero.guhs.feature.vadsrijk.udeco;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;

import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone2.wereld.Z2WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone3.wereld.Z3WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone4.wereld.Z4WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone5.wereld.Z5WereldPlekken;

/**
 * Houdt spawns weg van plekken waar je aankomt, via {@link Spawners#VERBODEN_VOOR}.
 *
 * <p>Twee soorten plekken:
 * <ul>
 *   <li><b>Aankomst</b> (gondelstations, bootdokken, <i>_landing</i>, havens, terugportalen):
 *       binnen {@link #STRAAL} spawnt daar niets.</li>
 *   <li><b>Kampvuren</b>: alleen spawners die niet zelf bij het kampvuur staan worden
 *       daar weggehouden.</li>
 * </ul>
 * Daarnaast mogen spawners van buiten de stad niet aan de stadsrand spawnen.
 */
public final class Aankomstvrij {
    /** Horizontale straal rond een plek waarbinnen niet gespawnd wordt. */
    public static final int STRAAL = 24;
    /** Maximaal hoogteverschil dat nog als binnen telt. */
    public static final int HOOGTE = 16;

    /** Een beschermde plek; strikt voor aankomstplekken, niet strikt voor kampvuren. */
    public record Punt(String id, BlockPos pos, boolean strikt) {}

    private Aankomstvrij() {}

    public static void registreer() {
        Spawners.VERBODEN_VOOR.add(Aankomstvrij::verboden);
    }

    /**
     * Built lazily. A race can build the list twice; each build reads the same five maps, and
     * whichever write lands last is kept.
     */
    private static volatile List<Punt> punten;

    public static List<Punt> punten() {
        List<Punt> l = punten;
        if (l == null) {
            l = new ArrayList<>();
            voeg(l, WereldPlekken.ALLE);
            voeg(l, Z2WereldPlekken.ALLE);
            voeg(l, Z3WereldPlekken.ALLE);
            voeg(l, Z4WereldPlekken.ALLE);
            voeg(l, Z5WereldPlekken.ALLE);
            // The list is made unmodifiable before it is published. The local copy is returned so
            // the field is read only once.
            punten = l = java.util.List.copyOf(l);
        }
        return l;
    }

    private static void voeg(List<Punt> l, Map<String, BlockPos> m) {
        m.forEach((id, p) -> {
            // The arrival test runs first, so an id matching both rules counts as strict. Campfire
            // ids ending in "_trap" are never protected.
            if (aankomst(id)) l.add(new Punt(id, p, true));
            else if (id.startsWith("kampvuur_") && !id.endsWith("_trap")) l.add(new Punt(id, p, false));
        });
    }

    /** Herkent aankomstplekken aan hun id. */
    static boolean aankomst(String id) {
        if (id.equals("gondel_dal") || id.equals("gondel_berg")
                || id.equals("npc_gondel") || id.equals("npcplek.z2_gondel_boven")) return true;
        // Every "boot_dok_" and "haven_" id is decided here and never reaches the general rule
        // below.
        if (id.startsWith("boot_dok_")) return !id.endsWith("_water");
        if (id.startsWith("haven_")) return id.endsWith("_landing") || id.endsWith("_vertrek")
                || id.endsWith("_bel") || id.endsWith("_plein") || id.endsWith("_eind")
                || id.endsWith("_vertrekbord") || id.endsWith("_bord");
        return id.endsWith("_landing") || id.equals("luchthaven_aankomst")
                || id.startsWith("luchthaven_pier") || id.startsWith("terugportaal")
                || id.startsWith("dok_landing") || id.equals("dok_welkom");
    }

    static boolean binnen(BlockPos a, BlockPos b, int r) {
        double dx = a.getX() - b.getX(), dz = a.getZ() - b.getZ();
        // Horizontal distance must be strictly less than r, and height difference at most HOOGTE.
        // With r=24, dx=10 and dz=5 give 125 < 576, so inside. dx=24 and dz=0 give 576, so
        // outside.
        return dx * dx + dz * dz < (double) r * r && Math.abs(a.getY() - b.getY()) <= HOOGTE;
    }

    /** Verboden bij een aankomstplek, bij een kampvuur voor spawners die er niet zelf
     *  bij staan, en aan de stadsrand voor spawners van buiten de stad. */
    static boolean verboden(Spawners.Spawner s, BlockPos plek) {
        for (var p : punten()) {
            // A strict spot always forbids. A campfire forbids only when the spawner's own centre
            // is outside STRAAL+2 = 26 blocks of it.
            if (binnen(plek, p.pos(), STRAAL) && (p.strikt()
                    || !binnen(s.centrum(), p.pos(), STRAAL + 2))) return true;
        }
        // Only reached when no spot forbids: a spawner outside the city may not spawn at the city
        // edge.
        return stadsrand(plek) && !stadsrand(s.centrum());
    }

    /** Ligt er op de plek of op {@link #STRAAL} in een van acht richtingen een stadsgebied? */
    static boolean stadsrand(BlockPos p) {
        // k 0..7 sample eight directions 45° apart at STRAAL blocks. k=8 uses d=0, which samples
        // the spot itself. A null area counts as not a city.
        for (int k = 0; k < 9; k++) {
            double a = k * Math.PI / 4, d = k == 8 ? 0 : STRAAL;
            var g = Gebieden.op(p.getX() + 0.5 + Math.cos(a) * d, p.getY(), p.getZ() + 0.5 + Math.sin(a) * d);
            if (g != null && g.stad()) return true;
        }
        return false;
    }
}
