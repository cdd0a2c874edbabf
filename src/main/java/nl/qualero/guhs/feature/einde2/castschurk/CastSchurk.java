/*
 * Keeps a fixed table of cast_schurk NPC rows, each tying a GuhNpcEntity.Kind to its base kind,
 * body name, mix count, transparency and glow flags, and named animations with durations. The
 * constructor splits every "name:duration" spec into two parallel collections, so index i in
 * animaties matches index i in duren. Every static lookup goes through rij, a linear scan over
 * values(); all but kinds() call moet, which throws IllegalArgumentException for a kind without a
 * row. Only VUURNATIE_MIKA has bone lists per mix.
 */
package nl.qualero.guhs.feature.einde2.castschurk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import nl.qualero.guhs.entity.GuhNpcEntity;

/**
 * Register van de cast-schurken als NPC: per kind het basis-kind, het lijf, het aantal mixen,
 * doorzichtigheid, gloed en de animaties met hun duur.
 */
public enum CastSchurk {

    // naam                lijf     mix  glas    gloed  animaties (spec = naam:duur)
    VUURHEER_MIKAI         (GuhNpcEntity.Kind.VUURHEER_MIKAI,         "lang",  0, false, false,
            "praat:24", "brul:32", "vuurstoot:28", "troon:0", "komeet:0"),

    VUURHEER_MIKAI_KOMEET  (GuhNpcEntity.Kind.VUURHEER_MIKAI,         "lang",  0, false, true,
            "praat:24", "brul:32", "vuurstoot:28", "troon:0", "komeet:0"),

    VUURHEER_MIKAI_VADSIG  (GuhNpcEntity.Kind.VUURHEER_MIKAI,         "mika",  0, false, false,
            "praat:24", "smul:40", "boer:24", "zwaai:32"),

    AZULA_MIKA             (GuhNpcEntity.Kind.AZULA_MIKA,             "mika",  0, false, true,
            "praat:24", "bliksem:40", "grijns:32", "lok:48"),

    TY_LEE_MIKA            (GuhNpcEntity.Kind.TY_LEE_MIKA,            "mika",  0, false, false,
            "praat:24", "radslag:28", "prik:20", "handstand:0"),

    ZHAO_MIKA              (GuhNpcEntity.Kind.ZHAO_MIKA,              "mika",  0, false, false,
            "praat:24", "opschep:40", "woede:36"),

    LONG_FENG_MIKA         (GuhNpcEntity.Kind.LONG_FENG_MIKA,         "mika",  0, false, false,
            "praat:24", "buig:48", "fluister:40"),

    DAI_LI_MIKA            (GuhNpcEntity.Kind.DAI_LI_MIKA,            "mika",  0, false, false,
            "praat:24", "stenen_hand:24", "verschijn:0"),

    /**
     * The mix count 3 matches the three entries in MIX_VUURNATIE, which mixBotten reads by index 0
     * to mix-1.
     */
    VUURNATIE_MIKA         (GuhNpcEntity.Kind.VUURNATIE_MIKA,         "mika",  3, false, false,  // één loop, drie koppen
            "praat:24", "wacht:80", "duw:24", "salueer:32"),

    GEVANGENIS_DIRECTEUR_MIKA(GuhNpcEntity.Kind.GEVANGENIS_DIRECTEUR_MIKA,"mika", 0, false, false,
            "praat:24", "tier:40", "sleutels:48"),

    MIKA_KOK               (GuhNpcEntity.Kind.MIKA_KOK,               "mika",  0, false, false,
            "praat:24", "roer:40", "spijt:48"),

    VESTINGKAPITEIN_MIKA   (GuhNpcEntity.Kind.VESTINGKAPITEIN_MIKA,   "mika",  0, false, false,
            "praat:24", "tuur:60", "brul:32");

    public final GuhNpcEntity.Kind kind;
    /** het kind waarop deze rij gebaseerd is */
    private final GuhNpcEntity.Kind basis;
    private final String lijf;
    private final int mix;
    private final boolean doorzichtig;
    private final boolean gloed;
    private final List<String> animaties;
    private final int[] duren;

    CastSchurk(GuhNpcEntity.Kind basis, String lijf, int mix, boolean doorzichtig, boolean gloed,
               String... animaties) {
        // Kind.valueOf(name()) needs a Kind constant with exactly this enum name, so a row such as
        // VUURHEER_MIKAI_KOMEET has its own kind while its basis is VUURHEER_MIKAI; a missing name
        // makes enum initialisation fail with IllegalArgumentException.
        this.kind = GuhNpcEntity.Kind.valueOf(name());
        this.basis = basis;
        this.lijf = lijf;
        this.mix = mix;
        this.doorzichtig = doorzichtig;
        this.gloed = gloed;
        // Every spec must contain ':'; without it indexOf returns -1 and substring throws. For
        // "brul:32" the name kept is "brul".
        this.animaties = Arrays.stream(animaties).map(s -> s.substring(0, s.indexOf(':'))).toList();
        // The text after ':' must parse as an int, so "brul:32" gives 32 and a non-numeric part
        // throws NumberFormatException; 0 is accepted, as in "troon:0".
        this.duren = Arrays.stream(animaties)
                .mapToInt(s -> Integer.parseInt(s.substring(s.indexOf(':') + 1))).toArray();
    }

    /** De botten per mix van {@link #VUURNATIE_MIKA}. */
    private static final List<List<String>> MIX_VUURNATIE =
            List.of(List.of("mix_0_helm", "mix_0_masker"),
                    List.of("mix_1_helm", "mix_1_wangen"),
                    List.of("mix_2_helm", "mix_2_sjaal"));

    // -------------------------------------------------------------------------
    // alleen-lezen-opzoekingen
    // -------------------------------------------------------------------------

    /** De rij voor dit kind, of {@code null} als het geen cast-schurk is. */
    @Nullable
    public static CastSchurk rij(GuhNpcEntity.Kind kind) {
        // Returns the first row whose kind matches; a kind with no row, including null, falls
        // through to null.
        for (CastSchurk r : values()) {
            if (r.kind == kind) return r;
        }
        return null;
    }

    /**
     * Strict variant of rij used by the per-kind getters, so they never return null for an unknown
     * kind.
     */
    private static CastSchurk moet(GuhNpcEntity.Kind kind) {
        CastSchurk r = rij(kind);
        if (r == null) throw new IllegalArgumentException(kind + " is not a kind of cast_schurk");
        return r;
    }

    /** Alle cast-schurken, in de volgorde van deze enum. */
    public static List<GuhNpcEntity.Kind> kinds() {
        List<GuhNpcEntity.Kind> out = new ArrayList<>();
        // Builds a new list on each call, in declaration order, so callers may change it without
        // affecting the table.
        for (CastSchurk r : values()) out.add(r.kind);
        return out;
    }

    /** Het basis-kind van dit kind. */
    public static GuhNpcEntity.Kind basis(GuhNpcEntity.Kind kind) {
        return moet(kind).basis;
    }

    public static String lijf(GuhNpcEntity.Kind kind) {
        return moet(kind).lijf;
    }

    public static int mix(GuhNpcEntity.Kind kind) {
        return moet(kind).mix;
    }

    /**
     * De botten van deze mix; leeg bij een ongeldige mix.
     */
    public static List<String> mixBotten(GuhNpcEntity.Kind kind, int mix) {
        CastSchurk r = moet(kind);
        // Rows with mix 0 reject every index; for VUURNATIE_MIKA, mix 2 gives mix_2_helm and
        // mix_2_sjaal, while 3 or -1 gives an empty list.
        if (mix < 0 || mix >= r.mix) return List.of();
        return r == VUURNATIE_MIKA ? MIX_VUURNATIE.get(mix) : List.of();
    }

    public static boolean doorzichtig(GuhNpcEntity.Kind kind) {
        return moet(kind).doorzichtig;
    }

    public static boolean gloed(GuhNpcEntity.Kind kind) {
        return moet(kind).gloed;
    }

    public static List<String> animaties(GuhNpcEntity.Kind kind) {
        // Returns the list built by Stream.toList in the constructor, which cannot be modified.
        return moet(kind).animaties;
    }

    /** De duur van {@code animatie} voor dit kind, of {@code -1} als hij ze niet heeft. */
    public static int duur(GuhNpcEntity.Kind kind, String animatie) {
        CastSchurk r = moet(kind);
        // The parallel index links the name to its duration: duur(VUURHEER_MIKAI, "brul") finds
        // index 1 and returns 32, "troon" returns 0, and an unknown name returns -1.
        int i = r.animaties.indexOf(animatie);
        return i < 0 ? -1 : r.duren[i];
    }
}
