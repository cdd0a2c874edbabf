package nl.qualero.guhs.feature.einde2.castteam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import nl.qualero.guhs.entity.GuhNpcEntity;

/**
 * De npc's van het cast-team: per npc het kind, het basis-kind, de lijf-pose, doorzichtigheid, gloed
 * en de animaties met hun duur in ticks.
 */
public enum CastTeam {
    AANG_GUH(GuhNpcEntity.Kind.AANG_GUH, GuhNpcEntity.Kind.AANG_GUH, "zit", false, false,
            "praat:24,luchtscooter:60,zweef:0,lach:32"),
    KATARA_GUH(GuhNpcEntity.Kind.KATARA_GUH, GuhNpcEntity.Kind.KATARA_GUH, "zit", false, false,
            "praat:24,waterzweep:48,genees:48,armen:0"),
    SOKKA_GUH(GuhNpcEntity.Kind.SOKKA_GUH, GuhNpcEntity.Kind.SOKKA_GUH, "zit", false, false,
            "praat:24,boemerang:56,plan:40,honger:40"),
    TOPH_GUH(GuhNpcEntity.Kind.TOPH_GUH, GuhNpcEntity.Kind.TOPH_GUH, "zit", false, false,
            "praat:24,stamp:36,wijs:32,lach:32"),

    // Zuka en z'n varianten delen de animaties van Zuka.
    ZUKA(GuhNpcEntity.Kind.ZUKA, GuhNpcEntity.Kind.ZUKA, "mika", false, false,
            "praat:24,mijn_eer:48,zucht:48,vuur:32,buig:40"),
    ZUKA_PRINS(GuhNpcEntity.Kind.ZUKA_PRINS, GuhNpcEntity.Kind.ZUKA, "mika", false, false,
            "praat:24,mijn_eer:48,zucht:48,vuur:32,buig:40"),
    ZUKA_VUURHEER(GuhNpcEntity.Kind.ZUKA_VUURHEER, GuhNpcEntity.Kind.ZUKA, "zit", false, false,
            "praat:24,mijn_eer:48,zucht:48,vuur:32,buig:40"),
    ZUKA_BALLING(GuhNpcEntity.Kind.ZUKA_BALLING, GuhNpcEntity.Kind.ZUKA, "mika", false, false,
            "praat:24,mijn_eer:48,zucht:48,vuur:32,buig:40"),
    ZUKA_BLAUWE_GEEST(GuhNpcEntity.Kind.ZUKA_BLAUWE_GEEST, GuhNpcEntity.Kind.ZUKA, "mika", false, false,
            "praat:24,mijn_eer:48,zucht:48,vuur:32,buig:40"),
    ZUKA_TEAM(GuhNpcEntity.Kind.ZUKA_TEAM, GuhNpcEntity.Kind.ZUKA, "zit", false, false,
            "praat:24,mijn_eer:48,zucht:48,vuur:32,buig:40"),

    // Oom Miroh en z'n varianten.
    OOM_MIROH(GuhNpcEntity.Kind.OOM_MIROH, GuhNpcEntity.Kind.OOM_MIROH, "zit", false, false,
            "praat:24,thee:64,lach:36,wijsheid:44,pai_sho:48"),
    OOM_MIROH_GEVANGENE(GuhNpcEntity.Kind.OOM_MIROH_GEVANGENE, GuhNpcEntity.Kind.OOM_MIROH, "zit", false, false,
            "praat:24,thee:64,lach:36,wijsheid:44,pai_sho:48"),
    OOM_MIROH_LOTUS(GuhNpcEntity.Kind.OOM_MIROH_LOTUS, GuhNpcEntity.Kind.OOM_MIROH, "zit", false, false,
            "praat:24,thee:64,lach:36,wijsheid:44,pai_sho:48"),

    SUKI_GUH(GuhNpcEntity.Kind.SUKI_GUH, GuhNpcEntity.Kind.SUKI_GUH, "zit", false, false,
            "praat:24,waaier:40,groet:32,wacht:0"),
    SUKI_GUH_GEVANGENE(GuhNpcEntity.Kind.SUKI_GUH_GEVANGENE, GuhNpcEntity.Kind.SUKI_GUH, "zit", false, false,
            "praat:24,waaier:40,groet:32,wacht:0"),

    YUE_GUH(GuhNpcEntity.Kind.YUE_GUH, GuhNpcEntity.Kind.YUE_GUH, "zit", false, false, "praat:24,buig:40,maan:0"),

    // De maan-variant is doorzichtig en gloeit.
    YUE_GUH_MAAN(GuhNpcEntity.Kind.YUE_GUH_MAAN, GuhNpcEntity.Kind.YUE_GUH, "zit", true, true,
            "praat:24,buig:40,maan:0"),

    VEERGUH(GuhNpcEntity.Kind.VEERGUH, GuhNpcEntity.Kind.VEERGUH, "zit", false, false, "praat:24,kaartje:32"),
    SCHEEPSBOUWERGUH(GuhNpcEntity.Kind.SCHEEPSBOUWERGUH, GuhNpcEntity.Kind.SCHEEPSBOUWERGUH, "zit", false, false,
            "praat:24,timmer:40"),
    KROEGBAASGUH(GuhNpcEntity.Kind.KROEGBAASGUH, GuhNpcEntity.Kind.KROEGBAASGUH, "zit", false, false,
            "praat:24,poets:48"),
    KAPITEINGUH(GuhNpcEntity.Kind.KAPITEINGUH, GuhNpcEntity.Kind.KAPITEINGUH, "zit", false, false,
            "praat:24,verhaal:48"),
    RINGENRACEGUH(GuhNpcEntity.Kind.RINGENRACEGUH, GuhNpcEntity.Kind.RINGENRACEGUH, "zit", false, false,
            "praat:24,vlag:40")
    ;

    /** Het npc-kind van deze rij. */
    public final GuhNpcEntity.Kind kind;

    /** Het kind waarvan de animaties komen. */
    public final GuhNpcEntity.Kind basis;

    /** De lijf-pose ("zit", "mika"). */
    public final String lijf;

    /** Wordt de npc doorzichtig getekend? */
    public final boolean doorzichtig;

    /** Gloeit de npc? */
    public final boolean gloed;

    /** De animatienamen, in volgorde van de spec "naam:duur,...". */
    private final List<String> animaties;
    /**
     * Keyed by name: if a name appears twice, its last duration wins, while the animaties list
     * keeps both entries.
     */
    private final Map<String, Integer> duren = new HashMap<>();

    CastTeam(GuhNpcEntity.Kind kind, GuhNpcEntity.Kind basis, String lijf, boolean doorzichtig, boolean gloed,
            String spec) {
        this.kind = kind;
        this.basis = basis;
        this.lijf = lijf;
        this.doorzichtig = doorzichtig;
        this.gloed = gloed;
        List<String> namen = new ArrayList<>();
        // Entries are split on commas and then on colons; "praat:24" gives "praat" and 24. An
        // entry without a colon, or with a duration that is not a number, stops the enum from
        // loading.
        for (String deel : spec.split(",")) {
            String[] nd = deel.split(":");
            namen.add(nd[0]);
            duren.put(nd[0], Integer.parseInt(nd[1]));
        }
        // The list is unmodifiable, so animaties() can return it directly.
        this.animaties = List.copyOf(namen);
    }

    /**
     * Enum static fields are set only after every constant is built, so RIJ is filled here and not
     * in the constructor. Two rows with the same kind would overwrite each other.
     */
    private static final Map<GuhNpcEntity.Kind, CastTeam> RIJ = new EnumMap<>(GuhNpcEntity.Kind.class);
    static {
        for (CastTeam rij : values()) RIJ.put(rij.kind, rij);
    }

    /** De rij bij een kind, of null als het geen cast-team-kind is. */
    public static @Nullable CastTeam rij(GuhNpcEntity.Kind kind) {
        return RIJ.get(kind);
    }

    private static CastTeam van(GuhNpcEntity.Kind kind) {
        CastTeam rij = RIJ.get(kind);
        // Every lookup below goes through here, so a kind outside the cast team fails loudly;
        // rij() is the version that returns null for a plain check.
        if (rij == null) throw new IllegalArgumentException(kind + " is not a kind of cast_team");
        return rij;
    }

    public static List<GuhNpcEntity.Kind> kinds() {
        return Arrays.stream(values()).map(r -> r.kind).toList();
    }

    /** Het basis-kind waarvan dit kind z'n animaties krijgt. */
    public static GuhNpcEntity.Kind basis(GuhNpcEntity.Kind kind) {
        return van(kind).basis;
    }

    public static String lijf(GuhNpcEntity.Kind kind) {
        return van(kind).lijf;
    }

    /**
     * Het animatiebestand: dat van de basis, met de lijf-pose erachter als die afwijkt van de pose van de basis.
     */
    public static String animatieBestand(GuhNpcEntity.Kind kind) {
        CastTeam rij = van(kind);
        // ZUKA_VUURHEER uses ZUKA as its basis; ZUKA's pose is "mika" and its own is "zit", so the
        // suffix "_zit" is added. ZUKA_PRINS shares the "mika" pose and gets no suffix.
        String eigen = van(rij.basis).lijf;
        return "guh_npc_" + rij.basis.id() + (rij.lijf.equals(eigen) ? "" : "_" + rij.lijf);
    }

    /** Het cast-team kent geen mix-sets. */
    public static int mix(GuhNpcEntity.Kind kind) {
        // The lookup is there only so that foreign kinds throw, the same as the other accessors.
        van(kind); return 0;
    }

    /** Geen mix-sets, dus ook geen mix-botten. */
    public static List<String> mixBotten(GuhNpcEntity.Kind kind, int i) {
        van(kind); return List.of();
    }

    public static boolean doorzichtig(GuhNpcEntity.Kind kind) {
        return van(kind).doorzichtig;
    }

    public static boolean gloed(GuhNpcEntity.Kind kind) {
        return van(kind).gloed;
    }

    public static List<String> animaties(GuhNpcEntity.Kind kind) {
        return van(kind).animaties;
    }

    /** De duur in ticks van een animatie; onbekende animaties geven een fout. */
    public static int duur(GuhNpcEntity.Kind kind, String animatie) {
        // Unlike Wezens.duur, an unknown animation here throws instead of giving 0.
        Integer duur = van(kind).duren.get(animatie);
        if (duur == null) throw new IllegalArgumentException(kind + " has no animation " + animatie);
        return duur;
    }
}
