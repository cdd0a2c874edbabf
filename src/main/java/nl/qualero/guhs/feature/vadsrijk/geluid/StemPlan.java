package nl.qualero.guhs.feature.vadsrijk.geluid;

import java.util.List;

/**
 * Het stemmen-plan, zonder MC.
 */
public final class StemPlan {

    private StemPlan() {}

    /** De stem-soorten. */
    public static final List<String> SOORTEN = List.of("groet", "vraag", "dank", "mika", "piep", "blub");

    /** Het geluids-id zonder {@code guhs:}-voorvoegsel. */
    public static String id(String soort) { return "vr.stem." + soort; }

    /**
     * De toon van een Vads, puur uit zijn naam: dezelfde naam geeft altijd dezelfde toon.
     *
     * @param naam de naam van de Vads
     * @return een toonhoogte tussen 0.82 en 1.40
     */
    public static float toon(String naam) {
        int h = naam == null ? 0 : naam.hashCode();
        // floorMod keeps the remainder in 0..58 even when the int math overflows negative, so the
        // pitch stays in 0.82..1.40. For a null name, h = 0 gives 7 and a pitch of 0.89.
        return 0.82f + (Math.floorMod(h * 31 + 7, 59)) / 100f;
    }

    /**
     * Emissie → de te spelen stem-soort (of {@code null} = geen geluid).
     *
     * <p>De speler en de verteller krijgen geen geluid.</p>
     *
     * @param wat      de gesproken soort
     * @param stem     "speler"/"verteller"/"mika"/een andere spreker
     * @param factie   zone-id van de spreker
     * @param geluksr  getal tussen 0 en 1
     * @return de soort, of {@code null}
     */
    public static String kies(String wat, String stem, String factie, double geluksr) {
        if ("verteller".equals(stem) || "speler".equals(stem)) return null;
        if ("mika".equals(stem)) return "mika";
        // In z4 a draw below 0.15 is blub and 0.15 to 0.22 is piep. Elsewhere it is below 0.04 and
        // 0.04 to 0.11.
        double blub = "z4".equals(factie) ? 0.15 : 0.04;
        if (geluksr < blub) return "blub";
        if (geluksr < blub + 0.07) return "piep";
        // An unknown or null kind falls back to groet.
        return SOORTEN.contains(wat) ? wat : "groet";
    }
}
