/*
 * Fixed table of creatures, where each constant holds three float measures, an optional flag name,
 * a number of variants, a kijkt switch and its own animation names, in the constructor's order.
 * Lookups go through the lowercase id: van matches an entity type's registry path against it, and
 * model maps OCTOLIAM onto OCTO_MIKA. animaties builds the full clip list from BASIS plus the
 * creature's own data, duur gives lengths for one-shot clips, and DOORLOPEND names the looping
 * ones.
 */
package nl.qualero.guhs.feature.einde2.sponsguh;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;

/**
 * Figuren voor Sponsguh (einde2): per wezen de maten, de vlag, het aantal soorten, of het
 * kijkt, en de eigen animaties.
 *
 * <p>[DOORLOPEND] zijn de animaties die in een lus doorlopen.</p>
 */
public enum Cast {
    // breed, hoog, oog, vlag, soorten, kijkt, eigen animaties
    SPONSGUH(0.7f, 1.25f, 1.00f, null, 0, false, "bak", "zuig", "zing",
            "rennen", "huil_blij", "salueer", "slurp", "knipper"),
    PATGUH(0.8f, 1.6f, 0.95f, null, 0, false, "slaap", "zing", "nies", "trots"),
    MENEER_KRABGUH(1.0f, 1.25f, 1.1f, "Bevroren", 0, false, "tel_geld", "knuffel", "paniek"),
    PAREL_GUH(0.9f, 2.5f, 2.0f, null, 0, true, "huil"),
    SANDY_GUH(0.7f, 1.6f, 1.1f, null, 0, true, "karate"),
    GERRIT(0.45f, 0.55f, 0.45f, null, 0, false, "njeg"),
    OCTO_MIKA(0.6f, 2.9f, 2.6f, null, 0, true, "speel", "zucht", "flauw", "trommel_tel", "buig"),
    /** Gebruikt het model van OCTO_MIKA (zie [model]). */
    OCTOLIAM(0.6f, 2.9f, 2.6f, null, 0, true, "speel", "zucht", "flauw", "trommel_tel", "buig"),
    PLANKMIKA(0.3f, 0.5f, 0.3f, null, 0, false, "plan", "lach_kwaad", "vlucht"),
    JUF_PUFGUH(0.8f, 1.15f, 0.7f, "Opgeblazen", 0, false, "blaas_op", "zucht"),
    NEPTUGUH(1.0f, 3.1f, 2.5f, "Kroon", 0, true, "bevries", "blaas"),
    MINDY_GUH(0.7f, 1.7f, 1.35f, null, 0, true, "zwaai", "geef"),
    DENNIS_MIKA(0.9f, 2.2f, 1.7f, "OpMotor", 0, true, "rij", "remmen", "plat"),
    CYCLOOP_MIKA(0.9f, 2.25f, 1.75f, null, 0, true, "grijp", "nat"),
    DAVID_HASSELGUH(3.0f, 1.9f, 1.2f, null, 0, false, "zwem", "zwaai"),
    /**
     * soorten 3 adds soort_0 to soort_2, so animaties gives 6 + 3 + 3 = 12 clips.
     */
    LOOPGRAAFMONSTER(1.2f, 2.1f, 1.6f, null, 3, true, "brul", "zing", "wieg"),
    BIKINIBODEM_GUH(0.6f, 1.3f, 0.95f, null, 6, true, "dans"),
    SPOOKKAPITEIN(0.8f, 2.1f, 1.6f, null, 0, true, "spook"),
    ZEEMEERMAN_GUH(0.7f, 1.4f, 1.0f, null, 0, true, "held"),
    MOSSELGUH(0.6f, 1.05f, 0.75f, null, 0, true, "held");

    /** Basisanimaties die elk wezen heeft. */
    public static final List<String> BASIS =
            List.of("idle", "loop", "praat", "lach", "schrik", "juich");

    /** Animaties die in een lus doorlopen. */
    public static final java.util.Set<String> DOORLOPEND = java.util.Set.of(
            "idle", "loop", "slaap", "tel_geld", "huil", "speel", "flauw", "plan",
            "rij", "zwem", "zing", "rennen", "knuffel", "paniek", "vlucht",
            "plat", "nat", "wieg", "dans");

    /** Alle looks; SPONSGUH kan ze allemaal. */
    public static final List<String> LOOKS = List.of("snor", "emmer", "droog", "ijsje", "netje",
            "petje", "manager", "kroon_vast");

    public final float breed, hoog, oog;
    @Nullable
    public final String vlag;
    public final int soorten;
    public final boolean kijkt;
    /** Eigen animaties van dit wezen. */
    public final List<String> eigen;

    Cast(float breed, float hoog, float oog, @Nullable String vlag, int soorten, boolean kijkt, String... eigen) {
        this.breed = breed;
        this.hoog = hoog;
        this.oog = oog;
        this.vlag = vlag;
        this.soorten = soorten;
        this.kijkt = kijkt;
        // List.of copies the varargs into an unmodifiable list and throws on a null name.
        this.eigen = List.of(eigen);
    }

    public String id() {
        // Locale.ROOT makes the lowercasing independent of the default locale, so MENEER_KRABGUH
        // always becomes meneer_krabguh.
        return name().toLowerCase(Locale.ROOT);
    }

    /** OCTOLIAM gebruikt het model van OCTO_MIKA; de rest hun eigen [id]. */
    public String model() {
        // Only OCTOLIAM is redirected; its own id stays octoliam, so van still tells the two
        // apart.
        return this == OCTOLIAM ? OCTO_MIKA.id() : id();
    }

    /** Welke looks dit wezen kan krijgen. */
    public List<String> looks() {
        // SPONSGUH gets all eight LOOKS, PATGUH the first five, the six listed creatures only
        // emmer, and every other creature an empty list, so kanLook is false for them.
        return switch (this) {
            case SPONSGUH -> LOOKS;
            case PATGUH -> List.of("snor", "emmer", "droog", "ijsje", "netje");
            case MENEER_KRABGUH, PAREL_GUH, SANDY_GUH, OCTO_MIKA, OCTOLIAM, BIKINIBODEM_GUH ->
                    List.of("emmer");
            default -> List.of();
        };
    }

    public boolean kanLook(String look) {
        return looks().contains(look);
    }

    public boolean heeft(String animatie) {
        // Checks only BASIS and eigen, so vlag_aan, vlag_uit and the soort_ names that animaties
        // lists give false here.
        return BASIS.contains(animatie) || eigen.contains(animatie);
    }

    public List<String> animaties() {
        // A new mutable list is built on each call, in this order: basis, own clips, flag pair,
        // variants. For example, MENEER_KRABGUH gives 6 + 3 + 2 = 11 clips.
        List<String> out = new ArrayList<>(BASIS);
        out.addAll(eigen);
        if (vlag != null) {
            out.add("vlag_aan");
            out.add("vlag_uit");
        }
        for (int i = 0; i < soorten; i++) {
            out.add("soort_" + i);
        }
        return out;
    }

    /** Hoe lang een eenmalige animatie duurt. */
    public static int duur(String animatie) {
        // The length depends only on the name; any name not listed, including looping ones such as
        // idle, gets 32.
        return switch (animatie) {
            case "schrik", "njeg", "blaas_op", "knipper" -> 16;
            case "praat", "zuig", "karate", "grijp" -> 24;
            case "juich", "zwaai", "brul", "bevries" -> 28;
            case "remmen" -> 24;
            case "spook" -> 40;
            case "lach_kwaad" -> 40;
            case "huil_blij", "trommel_tel" -> 48;
            default -> 32;
        };
    }

    @Nullable
    public static Cast van(EntityType<?> type) {
        // Only the path is compared, so a matching path from any namespace resolves to the same
        // constant, and a path with no match gives null.
        String id = EntityType.getKey(type).getPath();
        for (Cast c : values()) {
            if (c.id().equals(id)) {
                return c;
            }
        }
        return null;
    }
}
