package nl.qualero.guhs.feature.vadsrijk.geluid;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import nl.qualero.guhs.feature.vadsrijk.zone8.leven.Z8Steden;

/**
 * Het achtergrondgeroezemoes: levendigheid i∈[0,1] per plek, de mix over de drie bedden en de
 * losse kreetjes daartussen. Puur rekenwerk, geen registraties.
 */
public final class Geroezemoes {
    /** De drie hoofdbedden (laagste → hoogste levendigheid). */
    public static final List<String> BEDDEN = List.of("rustig", "druk", "markt");

    /** De losse kreetjes die tussen de bedden door klinken (zie {@link #pauze} en {@link #kiesLos}). */
    public static final List<String> LOS = List.of("njeg", "lach", "guh", "oeh", "piep", "blub");

    /** Basislevendigheid per geroezemoes-plek. Onbekende plekken krijgen {@link #ELDERS}. */
    public static final Map<String, Float> PLEKKEN = met(Map.of(
            "hoogvads", 1.0f,
            "saffraanpoort", 0.9f,
            "kandijkom", 0.8f,
            "zwamzoet", 0.72f,
            "lampionhaven", 0.66f,
            "honingtak", 0.6f,
            "rozenkloof", 0.54f,
            "knuffelkamp", 0.48f,
            "haven", 0.42f,
            "vadswatt", 0.7f));

    /** Vadswatt-factor bij weinig licht (zie {@link #vadswattMoes}). */
    public static final float VADSWATT_STIL = 0.3f;
    /**
     * Factor used at light level 1.
     */
    public static final float VADSWATT_HALF = 0.65f;

    /** Basislevendigheid voor onbekende plekken en groepen buiten een plek. */
    public static final float ELDERS = 0.35f;

    /** Het aantal guhs waarbij de drukte vol is. */
    public static final int VOL = 14;

    /** De hoorafstand van het geroezemoes. */
    public static final double STRAAL = 22.0;

    /** Demping van het geroezemoes 's nachts. */
    public static final float NACHT = 0.4f;

    private Geroezemoes() {
    }

    /**
     * Map.of throws on a duplicate key, while putAll and put here overwrite earlier values
     * silently. Map.copyOf makes the result unmodifiable and rejects null values.
     */
    private static Map<String, Float> met(Map<String, Float> m) {
        Map<String, Float> alle = new HashMap<>(m);
        // Map.of kent maar tien paren; de overige plekken komen er los bij.
        alle.putAll(Map.of(
                "z8_veld", 0.75f, "z8_beer", 0.64f, "z8_driesprong", 0.56f,
                "z8_zwaan", 0.4f, "z8_das", 0.28f, "z8_hert", 0.2f));
        alle.put("z9_boekenlegger", 0.46f);
        return Map.copyOf(alle);
    }

    /** {@code vr.geroezemoes.bed.<naam>} voor één van de drie bedden. */
    public static String bedId(String bed) {
        return "vr.geroezemoes.bed." + bed;
    }

    /** {@code vr.geroezemoes.<naam>} voor een los kreetje (één van {@link #LOS}). */
    public static String losId(String soort) {
        return "vr.geroezemoes." + soort;
    }

    /** De geroezemoes-plek van een gebied, of de muziekstad uit {@link Z8Steden} als het geen vaste plek is. */
    @Nullable
    public static String plekVan(@Nullable String gebied, boolean stad) {
        if (gebied == null) {
            return null;
        }
        // Every z5_ area counts as hoogvads when it is a city. Outside a city it falls through to
        // the switch.
        if (gebied.startsWith("z5_") && stad) {
            return "hoogvads";
        }
        return switch (gebied) {
            case "z6_saffraanpoort" -> "saffraanpoort";
            case "z2_kandijkom", "z2_kandijkom_dok" -> "kandijkom";
            // These area ids are already place names.
            case "zwamzoet", "knuffelkamp", "haven" -> gebied;
            case "z4_lampionhaven" -> "lampionhaven";
            case "z3_honingtak" -> "honingtak";
            case "z6_rozenkloof" -> "rozenkloof";
            case "z7_vadswatt" -> "vadswatt";
            case "z9_boekenlegger" -> gebied;
            default -> Z8Steden.muziekStad(gebied);
        };
    }

    /** Vadswatt gedempt naar licht: vol bij 2 of meer, half bij 1, stil bij 0. */
    public static float vadswattMoes(float i, int licht) {
        // With i 0.8 the result is 0.8 at light 2 or more, 0.52 at light 1 and 0.24 at light 0.
        return clamp(i * (licht >= 2 ? 1.0f : licht == 1 ? VADSWATT_HALF : VADSWATT_STIL));
    }

    /** Of het gebied een marktwijk is. */
    public static boolean marktWijk(@Nullable String plek) {
        // Compares area ids such as z5_marktlaan, not the place names plekVan returns.
        return "z5_marktlaan".equals(plek) || "z6_saffraanpoort".equals(plek) || "z2_kandijkom".equals(plek);
    }

    /**
     * De levendigheid uit plek, het aantal guhs in de buurt, markt en nacht. Zonder plek is er
     * alleen geroezemoes bij een groep.
     */
    public static float intensiteit(@Nullable String plek, int guhs, boolean groep, boolean markt, boolean nacht) {
        // Negative counts count as zero. For example 7 guhs gives 0.5 and 14 or more gives 1.
        float drukte = Math.min(1.0f, Math.max(0, guhs) / (float) VOL);
        if (plek != null) {
            float basis = PLEKKEN.getOrDefault(plek, ELDERS);
            // An empty place still gives 30% of its base. For hoogvads with 7 guhs that is 0.65,
            // on a market 0.65 * 1.15 + 0.05 = 0.7975, and at night 0.319.
            float i = basis * (0.3f + 0.7f * drukte);
            if (markt) {
                i = Math.min(1f, i * 1.15f + 0.05f);
            }
            return clamp(nacht ? i * NACHT : i);
        }
        if (!groep) {
            return 0f;
        }
        // A group outside a place ranges from 0.175 to 0.35 before the night damping.
        float i = ELDERS * (0.5f + 0.5f * drukte);
        return clamp(nacht ? i * NACHT : i);
    }

    /**
     * De volumes voor {@code [rustig, druk, markt]} bij levendigheid i: onder 0.35 alleen rustig
     * (zachter naarmate i lager is), daarboven lineair overvloeiend naar druk en dan markt.
     */
    public static float[] bedMix(float i) {
        // Both sides of 0.35 give bed volume 0.5775, so the mix has no jump there. For example i
        // 0.5 gives [0.3375, 0.3375, 0] and i 0.2 gives about [0.274, 0, 0]. From 0.95 up only the
        // market bed plays.
        i = clamp(i);
        float[] m = new float[3];
        if (i <= 0.001f) return m; // onder de drempel is het stil
        float luid = 0.35f + 0.65f * i;
        if (i < 0.35f) {
            m[0] = 1.0f;
            luid *= i / 0.35f;
        } else if (i < 0.65f) {
            float t = (i - 0.35f) / 0.3f;
            m[0] = 1.0f - t;
            m[1] = t;
        } else {
            float t = Math.min(1.0f, (i - 0.65f) / 0.3f);
            m[1] = 1.0f - t;
            m[2] = t;
        }
        for (int k = 0; k < 3; k++) {
            m[k] *= luid;
        }
        return m;
    }

    /**
     * De wachttijd in ticks tot het volgende losse kreetje, minstens 120; korter naarmate de
     * levendigheid hoger is. {@code r} ligt in [0,1).
     */
    public static int pauze(float i, double r) {
        // With i in [0,1] and r in [0,1) the result lies between 500 and 800 ticks at i 0 and
        // between 160 and 280 at i 1. The floor of 120 only applies for r outside that range.
        i = clamp(i);
        double min = 500 - 340 * i;
        double extra = 300 - 180 * i;
        return (int) Math.max(120, min + extra * r);
    }

    /**
     * Kiest een los kreetje met vaste gewichten (njeg 28, lach 26, guh 18, oeh 12, piep 9, blub de
     * rest); bij de lampionhaven krijgt blub meer kans en worden de andere naar verhouding kleiner.
     */
    public static String kiesLos(@Nullable String plek, double r) {
        // 0.93 is the sum of the five fixed weights, so scaling makes them add up to 1 - blub. At
        // the lampionhaven the factor is 0.82 / 0.93, about 0.882, and njeg gets about 0.247. The
        // order of kans must match LOS, with blub last.
        double blub = "lampionhaven".equals(plek) ? 0.18 : 0.07;
        double[] kans = {0.28, 0.26, 0.18, 0.12, 0.09};
        double rest = 1 - blub;
        double schaal = rest / 0.93;
        double a = 0;
        for (int i = 0; i < kans.length; i++) {
            a += kans[i] * schaal;
            if (r < a) {
                return LOS.get(i);
            }
        }
        return "blub";
    }

    private static float clamp(float f) {
        return Math.max(0f, Math.min(1f, f));
    }
}
