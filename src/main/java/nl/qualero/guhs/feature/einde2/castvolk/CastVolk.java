/*
 * Holds one fixed table row per cast_volk character and turns its packed strings into lists and
 * maps once, when the enum is built. Each constructor splits the animation string into an ordered
 * name list plus a name-to-duration map, and splits the mix string into a list of bone lists, one
 * per stand. A static block then indexes every row by its kind in an EnumMap and keeps the kinds
 * in declaration order. The static accessors each look a row up by kind in that map, so callers
 * pass a kind rather than the enum constant.
 */
package nl.qualero.guhs.feature.einde2.castvolk;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.qualero.guhs.entity.GuhNpcEntity;

/**
 * Alle characters van het volk op een rij: welk lijf, welk uiterlijk en welke bewegingen.
 * Animaties staan als "naam:duur" gescheiden door komma's; mix-standen worden gescheiden door '|',
 * de botten binnen een stand door spaties.
 */
public enum CastVolk {

    /**
     * Arguments run kind, basis (rig), bestand (animation file), lijf, doorzichtig, gloed,
     * animation string, mix string; here both flags are true and there are no mix stands.
     */
    GUHATSO(GuhNpcEntity.Kind.GUHATSO, GuhNpcEntity.Kind.GUHATSO, GuhNpcEntity.Kind.GUHATSO, "zit", true, true,
            "praat:24,gooi_taart:40,lach:30", ""),
    PAKGUH(GuhNpcEntity.Kind.PAKGUH, GuhNpcEntity.Kind.PAKGUH, GuhNpcEntity.Kind.PAKGUH, "zit", false, false,
            "praat:24,snor:40,waterzweep:30,neus_op:0", ""),
    BUMI_GUH(GuhNpcEntity.Kind.BUMI_GUH, GuhNpcEntity.Kind.BUMI_GUH, GuhNpcEntity.Kind.BUMI_GUH, "zit", false, false,
            "praat:24,giechel:30,spierbal:40,kristalsnoep:40", ""),
    AARDEKONING_GUH(GuhNpcEntity.Kind.AARDEKONING_GUH, GuhNpcEntity.Kind.AARDEKONING_GUH,
            GuhNpcEntity.Kind.AARDEKONING_GUH, "zit", false, false,
            "praat:24,bril:30,klap:30", ""),
    ARNOOK_GUH(GuhNpcEntity.Kind.ARNOOK_GUH, GuhNpcEntity.Kind.ARNOOK_GUH, GuhNpcEntity.Kind.ARNOOK_GUH, "zit", false,
            false,
            "praat:24,knik:24", ""),
    PIANDAO_GUH(GuhNpcEntity.Kind.PIANDAO_GUH, GuhNpcEntity.Kind.PIANDAO_GUH, GuhNpcEntity.Kind.PIANDAO_GUH, "zit",
            false, false,
            "praat:24,penseel:40,buig:30", ""),
    WERKTUIGGUH(GuhNpcEntity.Kind.WERKTUIGGUH, GuhNpcEntity.Kind.WERKTUIGGUH, GuhNpcEntity.Kind.WERKTUIGGUH, "zit",
            false, false,
            "praat:24,knutsel:40,eureka:30,nog_niet_af:0", ""),
    /**
     * Roku himself renders see-through and with glow, while his BEELD row reuses his rig with both
     * flags false.
     */
    ROKU_GUH(GuhNpcEntity.Kind.ROKU_GUH, GuhNpcEntity.Kind.ROKU_GUH, GuhNpcEntity.Kind.ROKU_GUH, "zit", true, true,
            "praat:24,raad:40,verschijn:0", ""),
    /** Beeld van Roku: zijn lijf, eigen bestand. */
    ROKU_GUH_BEELD(GuhNpcEntity.Kind.ROKU_GUH_BEELD, GuhNpcEntity.Kind.ROKU_GUH, GuhNpcEntity.Kind.ROKU_GUH_BEELD,
            "zit", false, false,
            "praat:24,raad:40,verschijn:0", ""),
    KYOSHI_GUH(GuhNpcEntity.Kind.KYOSHI_GUH, GuhNpcEntity.Kind.KYOSHI_GUH, GuhNpcEntity.Kind.KYOSHI_GUH, "zit", true,
            true,
            "praat:24,waaier:30,verschijn:0", ""),
    /** Beeld van Kyoshi: haar lijf, eigen bestand. */
    KYOSHI_GUH_BEELD(GuhNpcEntity.Kind.KYOSHI_GUH_BEELD, GuhNpcEntity.Kind.KYOSHI_GUH,
            GuhNpcEntity.Kind.KYOSHI_GUH_BEELD, "zit", false, false,
            "praat:24,waaier:30,verschijn:0", ""),
    JOO_DEE_GUH(GuhNpcEntity.Kind.JOO_DEE_GUH, GuhNpcEntity.Kind.JOO_DEE_GUH, GuhNpcEntity.Kind.JOO_DEE_GUH, "zit",
            false, false,
            "praat:24,glimlach:30,herstart:40", ""),
    KOOLMAN(GuhNpcEntity.Kind.KOOLMAN, GuhNpcEntity.Kind.KOOLMAN, GuhNpcEntity.Kind.KOOLMAN, "zit", false, false,
            "praat:24,mijn_kolen:40,poets_kool:40", ""),
    LOKETGUH(GuhNpcEntity.Kind.LOKETGUH, GuhNpcEntity.Kind.LOKETGUH, GuhNpcEntity.Kind.LOKETGUH, "zit", false, false,
            "praat:24,stempel:30,nee:30", ""),
    KEI_GUH(GuhNpcEntity.Kind.KEI_GUH, GuhNpcEntity.Kind.KEI_GUH, GuhNpcEntity.Kind.KEI_GUH, "zit", false, false,
            "praat:24,spierbal:40,brul:40", ""),
    AARDROMMEL_OMROEPER(GuhNpcEntity.Kind.AARDROMMEL_OMROEPER, GuhNpcEntity.Kind.AARDROMMEL_OMROEPER,
            GuhNpcEntity.Kind.AARDROMMEL_OMROEPER, "zit", false, false,
            "praat:24,roep:40", ""),
    FANGUH(GuhNpcEntity.Kind.FANGUH, GuhNpcEntity.Kind.FANGUH, GuhNpcEntity.Kind.FANGUH, "zit", false, false,
            "praat:24,schuim:50,flauw:0", ""),
    LUCHTNON_GUH(GuhNpcEntity.Kind.LUCHTNON_GUH, GuhNpcEntity.Kind.LUCHTNON_GUH, GuhNpcEntity.Kind.LUCHTNON_GUH, "zit",
            false, false,
            "praat:24,fluit:60", ""),
    POSTGUH(GuhNpcEntity.Kind.POSTGUH, GuhNpcEntity.Kind.POSTGUH, GuhNpcEntity.Kind.POSTGUH, "zit", false, false,
            "praat:24,sorteer:40", ""),
    PROFESSOR_ZEI_GUH(GuhNpcEntity.Kind.PROFESSOR_ZEI_GUH, GuhNpcEntity.Kind.PROFESSOR_ZEI_GUH,
            GuhNpcEntity.Kind.PROFESSOR_ZEI_GUH, "zit", false, false,
            "praat:24,meet:40", ""),
    KYOSHI_DORPSOUDSTE(GuhNpcEntity.Kind.KYOSHI_DORPSOUDSTE, GuhNpcEntity.Kind.KYOSHI_DORPSOUDSTE,
            GuhNpcEntity.Kind.KYOSHI_DORPSOUDSTE, "zit", false, false,
            "praat:24,knik:24", ""),
    /**
     * Three mix stands of two bones each; for example, stand 1 turns on mix_1_kroon and
     * mix_1_haar.
     */
    KYOSHI_KRIJGSTERGUH(GuhNpcEntity.Kind.KYOSHI_KRIJGSTERGUH, GuhNpcEntity.Kind.KYOSHI_KRIJGSTERGUH,
            GuhNpcEntity.Kind.KYOSHI_KRIJGSTERGUH, "zit", false, false,
            "praat:24,waaier:30,wacht:0",
            "mix_0_kroon mix_0_haar|mix_1_kroon mix_1_haar|mix_2_kroon mix_2_haar"),
    /**
     * Stands may differ in size: stand 0 has four bones, stand 1 five, stand 3 seven.
     */
    WATERSTAM_GUH(GuhNpcEntity.Kind.WATERSTAM_GUH, GuhNpcEntity.Kind.WATERSTAM_GUH, GuhNpcEntity.Kind.WATERSTAM_GUH,
            "zit", false, false,
            "praat:24,zwaai:30",
            "mix_0_jas mix_0_mouw_links mix_0_mouw_rechts mix_0_kap|mix_1_jas mix_1_mouw_links mix_1_mouw_rechts mix_1_kap mix_1_haar|mix_2_jas mix_2_mouw_links mix_2_mouw_rechts mix_2_haar mix_2_hengel|mix_3_jas mix_3_mouw_links mix_3_mouw_rechts mix_3_muts mix_3_want_links mix_3_want_rechts mix_3_koord"),
    WATERSTAM_WACHTER(GuhNpcEntity.Kind.WATERSTAM_WACHTER, GuhNpcEntity.Kind.WATERSTAM_WACHTER,
            GuhNpcEntity.Kind.WATERSTAM_WACHTER, "zit", false, false,
            "praat:24,halt:30", ""),
    BA_SING_GUH_BURGER(GuhNpcEntity.Kind.BA_SING_GUH_BURGER, GuhNpcEntity.Kind.BA_SING_GUH_BURGER,
            GuhNpcEntity.Kind.BA_SING_GUH_BURGER, "zit", false, false,
            "praat:24,zwaai:30,fluister:40",
            "mix_0_jas mix_0_mouw_links mix_0_mouw_rechts mix_0_hoed mix_0_mand|mix_1_jas mix_1_mouw_links mix_1_mouw_rechts mix_1_pet|mix_2_jas mix_2_mouw_links mix_2_mouw_rechts mix_2_haar|mix_3_jas mix_3_mouw_links mix_3_mouw_rechts mix_3_hoed mix_3_snor|mix_4_jas mix_4_mouw_links mix_4_mouw_rechts mix_4_haar mix_4_paraplu"),
    OMASHGUH_BURGER(GuhNpcEntity.Kind.OMASHGUH_BURGER, GuhNpcEntity.Kind.OMASHGUH_BURGER,
            GuhNpcEntity.Kind.OMASHGUH_BURGER, "zit", false, false,
            "praat:24,zwaai:30",
            "mix_0_jas mix_0_mouw_links mix_0_mouw_rechts mix_0_muts|mix_1_jas mix_1_mouw_links mix_1_mouw_rechts mix_1_muts mix_1_pakket|mix_2_jas mix_2_mouw_links mix_2_mouw_rechts mix_2_muts mix_2_baard"),
    KYOSHI_DORPSGUH(GuhNpcEntity.Kind.KYOSHI_DORPSGUH, GuhNpcEntity.Kind.KYOSHI_DORPSGUH,
            GuhNpcEntity.Kind.KYOSHI_DORPSGUH, "zit", false, false,
            "praat:24,zwaai:30",
            "mix_0_jas mix_0_mouw_links mix_0_mouw_rechts mix_0_hoed|mix_1_jas mix_1_mouw_links mix_1_mouw_rechts mix_1_haar mix_1_net|mix_2_jas mix_2_mouw_links mix_2_mouw_rechts mix_2_band mix_2_schort"),
    GEVANGENE_GUH(GuhNpcEntity.Kind.GEVANGENE_GUH, GuhNpcEntity.Kind.GEVANGENE_GUH, GuhNpcEntity.Kind.GEVANGENE_GUH,
            "zit", false, false,
            "praat:24,zucht:30,juich:30", "mix_0_haar|mix_1_haar|mix_2_doek mix_2_baard"),
    ZONNEKRIJGER_GUH(GuhNpcEntity.Kind.ZONNEKRIJGER_GUH, GuhNpcEntity.Kind.ZONNEKRIJGER_GUH,
            GuhNpcEntity.Kind.ZONNEKRIJGER_GUH, "zit", false, false,
            "praat:24,zonnegroet:40", ""),
    /**
     * Rows from here on put the ankles at "mika" instead of "zit".
     */
    VUURWIJZE_MIKA(GuhNpcEntity.Kind.VUURWIJZE_MIKA, GuhNpcEntity.Kind.VUURWIJZE_MIKA, GuhNpcEntity.Kind.VUURWIJZE_MIKA,
            "mika", false, false,
            "praat:24,plechtig:30,betrapt:30", "mix_0_hoed mix_0_sik|mix_1_hoed mix_1_ketting"),
    VUURWIJZE_SHYU(GuhNpcEntity.Kind.VUURWIJZE_SHYU, GuhNpcEntity.Kind.VUURWIJZE_SHYU, GuhNpcEntity.Kind.VUURWIJZE_SHYU,
            "mika", false, false,
            "praat:24,wenk:30", ""),
    VUURNATIE_BURGER_MIKA(GuhNpcEntity.Kind.VUURNATIE_BURGER_MIKA, GuhNpcEntity.Kind.VUURNATIE_BURGER_MIKA,
            GuhNpcEntity.Kind.VUURNATIE_BURGER_MIKA, "mika", false, false,
            "praat:24,groet:24,vuurvlokken:50",
            "mix_0_muts mix_0_jas|mix_1_knot mix_1_jas mix_1_hamer|mix_2_pet mix_2_tas|mix_3_doek mix_3_lepel|mix_4_knot mix_4_sjaal"),
    VUURNATIE_JUF(GuhNpcEntity.Kind.VUURNATIE_JUF, GuhNpcEntity.Kind.VUURNATIE_JUF, GuhNpcEntity.Kind.VUURNATIE_JUF,
            "mika", false, false,
            "praat:24,tik:30", ""),
    VUURNATIE_LEERLING(GuhNpcEntity.Kind.VUURNATIE_LEERLING, GuhNpcEntity.Kind.VUURNATIE_LEERLING,
            GuhNpcEntity.Kind.VUURNATIE_LEERLING, "mika", false, false,
            "praat:24,hand_op:24,dans:40",
            "mix_0_knot|mix_1_knot mix_1_hoorn|mix_2_knotjes mix_2_trommel"),
    TONEELSPELER_GUH(GuhNpcEntity.Kind.TONEELSPELER_GUH, GuhNpcEntity.Kind.TONEELSPELER_GUH,
            GuhNpcEntity.Kind.TONEELSPELER_GUH, "zit", false, false,
            "praat:24,drama:40,buig:30", ""),
    /** Varianten van de toneelspeler: zijn lijf en zijn bestand. */
    TONEELSPELER_GUH_KATARA(GuhNpcEntity.Kind.TONEELSPELER_GUH_KATARA, GuhNpcEntity.Kind.TONEELSPELER_GUH,
            GuhNpcEntity.Kind.TONEELSPELER_GUH, "zit", false, false,
            "praat:24,drama:40,buig:30", ""),
    /**
     * Like the other actor variants, this row uses TONEELSPELER_GUH for both rig and animation
     * file, so only its kind is its own.
     */
    TONEELSPELER_GUH_SOKKA(GuhNpcEntity.Kind.TONEELSPELER_GUH_SOKKA, GuhNpcEntity.Kind.TONEELSPELER_GUH,
            GuhNpcEntity.Kind.TONEELSPELER_GUH, "zit", false, false,
            "praat:24,drama:40,buig:30", ""),
    TONEELSPELER_GUH_TOPH(GuhNpcEntity.Kind.TONEELSPELER_GUH_TOPH, GuhNpcEntity.Kind.TONEELSPELER_GUH,
            GuhNpcEntity.Kind.TONEELSPELER_GUH, "zit", false, false,
            "praat:24,drama:40,buig:30", ""),
    TONEELSPELER_GUH_ZUKA(GuhNpcEntity.Kind.TONEELSPELER_GUH_ZUKA, GuhNpcEntity.Kind.TONEELSPELER_GUH,
            GuhNpcEntity.Kind.TONEELSPELER_GUH, "zit", false, false,
            "praat:24,drama:40,buig:30", "");

    /**
     * This row's own key; the static block uses it to fill RIJEN and KINDS.
     */
    public final GuhNpcEntity.Kind kind;
    /** Welk lijf (rig) dit character heeft. */
    public final GuhNpcEntity.Kind basis;
    /** Uit welk bestand de animaties komen. */
    public final GuhNpcEntity.Kind bestand;

    /** Waar de enkels staan: "zit" of "mika". */
    private final String lijf;
    /** Doorzichtig renderen. */
    private final boolean doorzichtig;
    /** Rendert met gloed. */
    private final boolean gloed;
    /** Alle bewegingen, op volgorde. */
    private final List<String> animaties;
    /**
     * Maps animation name to duration; LinkedHashMap keeps insertion order, and a repeated name
     * would keep its last duration while still appearing twice in animaties.
     */
    private final Map<String, Integer> duur = new LinkedHashMap<>();
    /** Per mix-stand de botten die aan staan. */
    private final List<List<String>> mix = new ArrayList<>();

    /**
     * Runs once per constant during class initialisation, before the static block has run, so it
     * cannot use RIJEN or KINDS.
     */
    CastVolk(GuhNpcEntity.Kind kind, GuhNpcEntity.Kind basis, GuhNpcEntity.Kind bestand, String lijf,
            boolean doorzichtig, boolean gloed, String animaties, String mix) {
        this.kind = kind;
        this.basis = basis;
        this.bestand = bestand;
        this.lijf = lijf;
        this.doorzichtig = doorzichtig;
        this.gloed = gloed;
        var namen = new ArrayList<String>();
        // Each comma part must be name:number; a part without a colon or with a non-integer
        // duration throws and fails the whole enum's initialisation. For example,
        // "praat:24,knik:24" gives the names [praat, knik] and the durations praat→24, knik→24.
        for (String deel : animaties.split(",")) {
            String[] ab = deel.split(":");
            namen.add(ab[0]);
            this.duur.put(ab[0], Integer.parseInt(ab[1]));
        }
        // List.copyOf gives an unmodifiable list, so the list returned by animaties(kind) cannot
        // be changed by callers.
        this.animaties = List.copyOf(namen);
        // An empty mix string leaves the list empty, so mix(kind) returns 0; without this check,
        // splitting it would yield one stand holding a single empty bone name.
        if (!mix.isEmpty()) {
            // The bar is escaped because split takes a regex; "mix_0_haar|mix_1_haar|mix_2_doek
            // mix_2_baard" gives three stands, the last with bones mix_2_doek and mix_2_baard.
            for (String stand : mix.split("\\|")) {
                // Bones are split on single spaces, and List.of makes each stand unmodifiable.
                this.mix.add(List.of(stand.split(" ")));
            }
        }
    }

    /**
     * Static fields of an enum are set up after all its constants, so this map is filled by the
     * static block below and not in the constructor.
     */
    private static final Map<GuhNpcEntity.Kind, CastVolk> RIJEN = new EnumMap<>(GuhNpcEntity.Kind.class);
    private static final List<GuhNpcEntity.Kind> KINDS;
    static {
        var kinds = new ArrayList<GuhNpcEntity.Kind>();
        // values() is in declaration order, so KINDS follows the order of the constants above; a
        // repeated kind would overwrite its RIJEN entry but appear twice in KINDS.
        for (CastVolk rij : values()) {
            RIJEN.put(rij.kind, rij);
            kinds.add(rij.kind);
        }
        KINDS = List.copyOf(kinds);
    }

    /** Alle kinds, in de volgorde van deze enum. */
    public static List<GuhNpcEntity.Kind> kinds() {
        return KINDS;
    }

    /**
     * Returns the rig kind, e.g. ROKU_GUH for ROKU_GUH_BEELD and TONEELSPELER_GUH for
     * TONEELSPELER_GUH_ZUKA. For a kind with no row, this and every lookup below gets null from
     * RIJEN and throws NullPointerException.
     */
    public static GuhNpcEntity.Kind basis(GuhNpcEntity.Kind kind) {
        return RIJEN.get(kind).basis;
    }

    public static String lijf(GuhNpcEntity.Kind kind) {
        return RIJEN.get(kind).lijf;
    }

    /** Aantal mix-standen; 0 = geen. */
    public static int mix(GuhNpcEntity.Kind kind) {
        return RIJEN.get(kind).mix.size();
    }

    /**
     * Stand index i is zero-based and must be below mix(kind), or List.get throws
     * IndexOutOfBoundsException; for WATERSTAM_GUH, i = 2 gives the five bones mix_2_jas through
     * mix_2_hengel.
     */
    public static List<String> mixBotten(GuhNpcEntity.Kind kind, int i) {
        return RIJEN.get(kind).mix.get(i);
    }

    public static boolean doorzichtig(GuhNpcEntity.Kind kind) {
        return RIJEN.get(kind).doorzichtig;
    }

    public static boolean gloed(GuhNpcEntity.Kind kind) {
        return RIJEN.get(kind).gloed;
    }

    public static List<String> animaties(GuhNpcEntity.Kind kind) {
        // Returns the unmodifiable list built in the constructor, in the order written in the
        // animation string.
        return RIJEN.get(kind).animaties;
    }

    /** Duur van een animatie, of -1 als dit kind haar niet heeft. */
    public static int duur(GuhNpcEntity.Kind kind, String animatie) {
        // getOrDefault gives -1 for names not listed for this kind, while a listed name with
        // duration 0, such as neus_op for PAKGUH, gives 0, so 0 and -1 mean different things here.
        return RIJEN.get(kind).duur.getOrDefault(animatie, -1);
    }
}
