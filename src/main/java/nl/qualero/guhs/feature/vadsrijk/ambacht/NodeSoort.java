package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * De soorten ambacht-plekken, met hun ambacht, oude naam en zoekdoel.
 */
public enum NodeSoort {

    /**
     * van matches id first, then oud, in declaration order, so ids and old names must stay
     * distinct across constants.
     */
    ERTS("erts", Ambacht.VERZAMELEN, "mijnen", AmbachtPlekken.Zoek.STEEN),
    HOUT("hout", Ambacht.VERZAMELEN, "houthakken", AmbachtPlekken.Zoek.BOOM),
    KRUID("kruid", Ambacht.VERZAMELEN, "plukken", AmbachtPlekken.Zoek.GROND),
    KORF("korf", Ambacht.VERZAMELEN, "imkeren", AmbachtPlekken.Zoek.BLOEM),
    VIS("vis", Ambacht.VISSEN, "vissen", AmbachtPlekken.Zoek.WATER),
    DUIK("duik", Ambacht.VISSEN, "duiken", AmbachtPlekken.Zoek.KORAAL);

    public final String id;
    public final Ambacht ambacht;
    /** De oude naam van de soort, nog geaccepteerd bij opzoeken. */
    public final String oud;
    /** Waar deze soort naar zoekt bij het plaatsen. */
    public final AmbachtPlekken.Zoek zoek;

    NodeSoort(String id, Ambacht ambacht, String oud, AmbachtPlekken.Zoek zoek) {
        this.id = id;
        this.ambacht = ambacht;
        this.oud = oud;
        this.zoek = zoek;
    }

    /** Menu-label. */
    public String naamKey() { return "vadsrijk.ambacht.soort." + id; }

    /** Op id of oude naam, hoofdletterongevoelig; null als niets past. */
    @Nullable
    public static NodeSoort van(String id) {
        // Lowercased with Locale.ROOT, so "VIS" and "Vissen" both find VIS; a null id throws.
        String s = id.toLowerCase(Locale.ROOT);
        for (var n : values())
            if (n.id.equals(s) || n.oud.equals(s)) return n;
        return null;
    }
}
