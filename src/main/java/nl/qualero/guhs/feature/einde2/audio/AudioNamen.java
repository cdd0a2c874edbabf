/*
 * Holds the fixed catalogue of einde2 sound names in five kinds, plus the five music areas. From
 * these it derives the full names, their sound category and whether a name plays as a long piece.
 * A full name is the kind prefix, a dot and the short name. alle() produces all 51 names in the
 * order muziek, moment, deuntje, stinger, geest, and both the command list and the sound
 * registration iterate that order. Each area maps to its muziek names ending in _1 and _2, and
 * story structures map to an area through GEBIED_VAN_VERHAAL.
 */
package nl.qualero.guhs.feature.einde2.audio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.sounds.SoundSource;

import nl.qualero.guhs.feature.einde2.Einde2Ids;

/**
 * DÉ lijst van audio-namen, per soort. Volledige namen hebben de vorm
 * {@code soort.naam}, bijvoorbeeld {@code muziek.lucht_1}.
 */
public final class AudioNamen {

    private AudioNamen() {}

    public static final List<String> MUZIEK = List.of(
            "lucht_1", "lucht_2", "water_1", "water_2",
            "aarde_1", "aarde_2", "vuur_1", "vuur_2", "geest_1", "geest_2");

    public static final List<String> MOMENTEN = List.of(
            "intro", "appa", "appa_achtervolging", "golf", "yue_maan", "appa_verloren",
            "lu_ten", "val", "zwarte_zon", "tent", "luchtvloot", "agni_kai",
            "duel", "duel_koor", "kroning", "aftiteling");

    public static final List<String> DEUNTJES = List.of(
            "theehuis", "thee_ting", "pai_sho", "luchtscooter",
            "momo", "slee", "monorail", "glijbaan", "dansfeest", "waaierdans", "ritmeduel");

    public static final List<String> STINGERS = List.of(
            "kolen", "toneel_fanfare", "feestje", "mijn_eer", "opgelost", "tegel");

    public static final List<String> GEEST = List.of(
            "koi_zang", "koh_kraak", "koh_stilte", "lantaarn_tinkel", "klok", "geestentij", "maannacht", "reiger");

    /** Alle volledige namen, met soort-voorvoegsel, in vaste volgorde. */
    public static List<String> alle() {
        // The list is built afresh on each call. The prefixes added here are exactly what
        // categorie and lang test.
        List<String> alle = new ArrayList<>();
        MUZIEK.forEach(n -> alle.add("muziek." + n));
        MOMENTEN.forEach(n -> alle.add("moment." + n));
        DEUNTJES.forEach(n -> alle.add("deuntje." + n));
        STINGERS.forEach(n -> alle.add("stinger." + n));
        GEEST.forEach(n -> alle.add("geest." + n));
        return Collections.unmodifiableList(alle);
    }

    public static final String LUCHT = "lucht";
    public static final String WATER = "water";
    public static final String AARDE = "aarde";
    public static final String VUUR  = "vuur";
    public static final String GEESTENWERELD = "geest";

    /** De muziekgebieden. */
    public static final List<String> GEBIEDEN = List.of(LUCHT, WATER, AARDE, VUUR, GEESTENWERELD);

    public static String gebied(Einde2Ids.Element e) {
        // Locale.ROOT keeps the lowercasing independent of the server's default locale.
        return e.name().toLowerCase(Locale.ROOT);
    }

    /** Het muziekgebied van een verhaalstructuur. */
    public static final Map<String, String> GEBIED_VAN_VERHAAL = Map.of(
            "zuidelijke_luchttempel", LUCHT,
            "noordelijke_waterstam", WATER,
            "ba_sing_guh", AARDE,
            "vuurnatie_hoofdstad", VUUR);

    public static List<String> muziekVan(@Nullable String gebied) {
        // Null, empty or unknown areas give no music. For example, "vuur" gives muziek.vuur_1 and
        // muziek.vuur_2. "geest" resolves to the geest_1 and geest_2 entries of MUZIEK, not to the
        // geest. sounds.
        if (gebied == null || !GEBIEDEN.contains(gebied)) return List.of();
        return List.of("muziek." + gebied + "_1", "muziek." + gebied + "_2");
    }

    /** Muziek en momenten als muziek, geest als omgeving, de rest als platen. */
    public static SoundSource categorie(String naam) {
        if (naam.startsWith("muziek.") || naam.startsWith("moment.")) return SoundSource.MUSIC;
        if (naam.startsWith("geest.")) return SoundSource.AMBIENT;
        // Deuntje and stinger names, and anything without a known prefix, land here, e.g.
        // stinger.kolen.
        return SoundSource.RECORDS;
    }

    /** Muziek en momenten zijn lange stukken. */
    public static boolean lang(String naam) {
        return naam.startsWith("muziek.") || naam.startsWith("moment.");
    }
}
