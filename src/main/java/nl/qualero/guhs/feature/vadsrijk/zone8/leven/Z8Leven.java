package nl.qualero.guhs.feature.vadsrijk.zone8.leven;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.beestjes.NlBeestjes;
import nl.qualero.guhs.feature.vadsrijk.beestjes.NlPlekken;
import nl.qualero.guhs.feature.vadsrijk.geluid.GeluidPlan;
import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.zone8.kerker.Z8KerkerPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone8.wereld.Z8WereldPlekken;

/** Geluidsstreken, beestjes, buigende burgers en filmmuziek van zone 8. */
public final class Z8Leven {

    private Z8Leven() {}

    /**
     * No beestjes within this many blocks of the reus or the draak. It is compared squared, so the
     * limit is 36 × 36 = 1296.
     */
    public static final double BAAS_STRAAL = 36.0;

    /** De Velden hebben een dag- en een nachtthema. */
    private static final String RIDDER = "ridder_velden";
    private static final String NACHT = "ridder_velden_nacht";

    static final List<GeluidPlan.Streek> STREKEN = List.of(
            new GeluidPlan.Streek("z8_kroonheuvel", List.of("ridder_kroonheuvel"), "berg"),
            new GeluidPlan.Streek("z8_jachtbos", List.of("ridder_jachtbos"), "bos"),
            new GeluidPlan.Streek("z8_hertenbos", List.of("ridder_hertenbos"), "bos"),
            new GeluidPlan.Streek("z8_dassenland", List.of("ridder_dassenland"), "weide"),
            new GeluidPlan.Streek("z8_kust", List.of("ridder_kust"), "kust"),
            new GeluidPlan.Streek("z8_velden", List.of(RIDDER, NACHT), "weide"),
            new GeluidPlan.Streek("z8_rijk", List.of(RIDDER, NACHT), "weide"),
            // Het toernooiveld heeft geen gebiedsthema.
            new GeluidPlan.Streek("z8_toernooiveld", List.of(), "toernooi"));

    /** De kerker: geen gebiedsthema, eigen sfeer. */
    static final GeluidPlan.Streek KERKER = new GeluidPlan.Streek("z8_kerker", List.of(),
            "tempel");
    /** De hallen van de Mol. */
    static final GeluidPlan.Streek MOL = new GeluidPlan.Streek("z8_mol",
            List.of("ridder_kroonheuvel"), "grot");

    /**
     * The kerker is tested before the Mol, so a spot inside both gets KERKER. Null means this hook
     * gives no plek-streek for the spot.
     */
    static void streken() {
        STREKEN.forEach(s -> GeluidPlan.EXTRA.put(s.id(), s));
        // Plek-streken voor de kerker en de Mol, los van de gebieden.
        GeluidPlan.PLEK_STREKEN.add((x, y, z) ->
                Z8KerkerPlekken.in(x, y, z) ? KERKER : inMol(x, y, z) ? MOL : null);
    }

    /** Ligt de plek in de hallen van de Mol (alleen als de zaal bestaat)? */
    public static boolean inMol(double x, double y, double z) {
        // Half-open box: x 5008 to 5065, z -590 to -485, y 46 to 65. It is also false whenever
        // z8_mol_zaal is not a known plek.
        return x >= 5008 && x < 5066 && z >= -590 && z < -484 && y >= 46 && y < 66
                && nl.qualero.guhs.feature.vadsrijk.zone8.wereld.Z8WereldPlekken.plek("z8_mol_zaal") != null;
    }

    /** De vaste beestjesplekken van zone 8. */
    static void beestjesPlekken() {
        vast("akkers_konijntjes", "z8_akkers", NlBeestjes.Soort.KONIJNTJES);
        vast("honing_vlinders", "z8_post_honing_bewoner", NlBeestjes.Soort.VLINDERS);
        vast("kapel_vlinders", "z8_post_kapel", NlBeestjes.Soort.VLINDERS);
        vast("thee_eendjes", "z8_post_thee_steiger", NlBeestjes.Soort.EENDJES);
        vast("boot_otter", "z8_post_boot", NlBeestjes.Soort.OTTER);
        vast("tol_kikkers", "z8_post_tol", NlBeestjes.Soort.KIKKERS);
        vast("mond_visjes", "z8_riviermond", NlBeestjes.Soort.VISJES);
        vast("jacht_konijntjes", "z8_jachtbos", NlBeestjes.Soort.KONIJNTJES);
    }

    /**
     * A plek that isn't known is skipped without notice. The key gets the prefix "z8_", which the
     * tests count on.
     */
    private static void vast(String sleutel, String plek, NlBeestjes.Soort s) {
        BlockPos b = Z8WereldPlekken.plek(plek);
        if (b != null) NlPlekken.ALLE.add(new NlPlekken.Plek("z8_" + sleutel, plek, s, b));
    }

    /** Alleen in zone 8, buiten steden, kerker en Mol, en niet dicht bij de reus of de draak. */
    public static boolean beestjes(double x, double y, double z) {
        // Outside zone 8, inside the kerker or inside the Mol there are never beestjes.
        if (VadsrijkZones.zoneVan(x, y, z) != VadsrijkZones.Zone.Z8 || Z8KerkerPlekken.in(x, y, z)
                || inMol(x, y, z)) return false;
        var g = Z8WereldPlekken.gebied(x, z);
        // Outside every gebied there are no beestjes, and in a stad neither.
        if (g == null || g.stad()) return false;
        for (String b : new String[]{"z8_reus", "z8_draak"}) {
            BlockPos p = Z8WereldPlekken.plek(b);
            // Only horizontal distance counts; y is ignored. Exactly 36 blocks away still allows
            // beestjes, and a boss plek that isn't known blocks nothing.
            if (p != null && (p.getX() - x) * (p.getX() - x) + (p.getZ() - z) * (p.getZ() - z) < BAAS_STRAAL * BAAS_STRAAL) return false;
        }
        return true;
    }

    /** Buigen de burgers van deze stad voor de speler? */
    public static boolean buigt(ServerPlayer p, String stad) {
        // Any other stad name never bows.
        return switch (stad) {
            case "z8_hert" -> Questlog.vlag(p, "z8_hert");
            case "z8_zwaan" -> Questlog.vlag(p, "z8_zwaan");
            case "z8_beer" -> Questlog.vlag(p, "z8_beer");
            // De das buigt pas als de zone klaar is.
            case "z8_das" -> Questlog.vlag(p, "zone8_klaar");
            default -> false;
        };
    }

    /** De scène-muziek van de films van deze zone. */
    @Nullable
    public static String filmMuziek(@Nullable String film) {
        // Null and unknown films both give null, meaning no scene music.
        if (film == null) return null;
        return film.equals("vr_z8_finale") ? "vr.z8leven.film.finale"
                : film.equals("vr_z8_burcht_schuift") ? "vr.stad.muziek.z8_das_1"
                : film.equals("vr_z8_troonzaal8") ? GeluidPlan.gebiedId("ridder_dassenland") : null;
    }
}
