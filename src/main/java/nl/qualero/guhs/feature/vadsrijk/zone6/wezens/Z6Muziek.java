package nl.qualero.guhs.feature.vadsrijk.zone6.wezens;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.geluid.GeluidPlan;

/**
 * Zone-6 thema-koppeling: baas → muziekthema, met een tijdelijk thema als
 * terugval zolang het eigen thema nog niet in {@link GeluidPlan} staat.
 */
public final class Z6Muziek {
    /** Baas → thema; ontbrekend = algemeen. */
    public static final Map<String, String> THEMA = new LinkedHashMap<>();

    /** Thema → tijdelijk thema, gebruikt zolang het eigen thema nog niet bestaat. */
    public static final Map<String, String> TIJDELIJK = new LinkedHashMap<>();

    static {
        thema("wormelien", "wormelien", "zeeslurf");
        thema("zoutkolos", "zoutkolos", "brokkel");
        thema("astrolabiumwachter", "sterrenwacht", "spiegelzucht");
        thema("glimmertje", "glimmertje", "mika_spion");
        thema("sterrenguh", "verzonken_sterrenguh", "vahoegnir");
    }

    /**
     * One fallback per theme. A later call with the same theme replaces its fallback.
     */
    private static void thema(String baas, String thema, String tijdelijk) {
        THEMA.put(baas, thema);
        TIJDELIJK.put(thema, tijdelijk);
    }

    private Z6Muziek() {}

    /** Het thema van een baas: het eigen thema, anders het tijdelijke, anders algemeen. */
    public static String thema(String baasId) {
        // Always returns a theme in BAAS_THEMAS or "algemeen". For "sterrenguh" the order is
        // "verzonken_sterrenguh", then "vahoegnir", then "algemeen".
        String t = THEMA.getOrDefault(baasId, "algemeen");
        if (GeluidPlan.BAAS_THEMAS.contains(t)) {
            return t;
        }
        String s = TIJDELIJK.getOrDefault(t, "algemeen");
        return GeluidPlan.BAAS_THEMAS.contains(s) ? s : "algemeen";
    }

    public static Identifier id(String baasId) {
        return Guhs.id(GeluidPlan.baasId(thema(baasId)));
    }
}
