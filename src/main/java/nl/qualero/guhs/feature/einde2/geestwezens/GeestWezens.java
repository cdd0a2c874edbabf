package nl.qualero.guhs.feature.einde2.geestwezens;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;

/**
 * Alle geest-wezens met hun maten, textuur-soorten en animaties.
 * Eén {@link GeestWezen}-klasse speelt ze allemaal; GeckoLib tekent het model.
 */
public enum GeestWezens {

    // naam           breed hoog soorten soort-textuur  doorzichtig gloed   animaties ("naam:duur", "idle" gaat mee)
    KOH             (2.6f, 3.6f, 6, true,  false, true,  "praat:24", "kruip:0", "wissel:20", "steel:60"),
    HEI_BAI_GUH     (0.8f, 1.0f, 2, false, false, true,  "praat:24", "groei:40", "kalm:40"),
    FANG            (3.0f, 2.4f, 0, false, true,  true,  "praat:24", "vlieg:0", "buig:40"),
    GEEST_KOI       (2.0f, 1.6f, 2, true,  true,  true,  "praat:24", "zwem:0"),
    LIBELKONIJNGUH  (0.4f, 0.4f, 0, false, true,  true,  "praat:16", "vlieg:0", "schiet_weg:16"),
    LANTAARNGEEST   (0.7f, 0.9f, 4, true,  false, true,  "praat:24", "knipoog:20"),
    SCHADUWGEEST    (0.8f, 2.6f, 0, false, true,  true,  "praat:24", "duw:16"),
    KENNISVOSJE     (0.6f, 0.7f, 2, true,  true,  true,  "praat:24", "loop:0", "wijs:40", "snuffel:30"),
    MISTREIGER      (0.5f, 0.9f, 0, false, false, true,  "praat:24", "vlieg:0", "opvlieg:20", "poets:40"),
    OUDE_REIGERGUH  (3.5f, 3.0f, 0, false, true,  true,  "praat:24", "slaap:0", "ontwaak:80", "spreek:0"),
    WAN_GUH         (0.8f, 2.0f, 0, false, true,  true,  "praat:24", "verdwijn:30", "ontkap:0", "wijs:40"),
    GEESTREUS       (2.0f, 6.0f, 4, false, true,  true,  "praat:24", "verschijn:60", "drijf:0"),
    KIJKMASKER      (0.8f, 0.9f, 12, true, false, true,  "praat:24", "knipper:16");

    /** Wereld-breedte in blokken. */
    public final float breed;
    /** Wereld-hoogte in blokken. */
    public final float hoog;
    /** Hoeveel textuur-soorten (0 = één vaste textuur). */
    public final int soorten;
    /** Eigen textuur per soort; de soort wordt bij het eerste tikken willekeurig gekozen. */
    public final boolean textuurPerSoort;
    /** Is het model doorzichtig? */
    public final boolean doorzichtig;
    /** Krijgt het model een gloed? */
    public final boolean gloed;

    /** Animatienamen; hun duur in ticks staat in {@link #duren} (0 = blijvend). */
    private final List<String> animaties;
    private final int[] duren;

    GeestWezens(float breed, float hoog, int soorten, boolean textuurPerSoort, boolean doorzichtig, boolean gloed, String... animaties) {
        this.breed = breed;
        this.hoog = hoog;
        this.soorten = soorten;
        this.textuurPerSoort = textuurPerSoort;
        this.doorzichtig = doorzichtig;
        this.gloed = gloed;
        // Each entry must be "name:ticks". Without a ':' or a number, class initialisation throws.
        // "idle" is not listed, but heeft() and blijft() accept it.
        this.animaties = Arrays.stream(animaties).map(a -> a.substring(0, a.indexOf(':'))).toList();
        // Kept in the same order as animaties, so duren[i] belongs to animaties.get(i).
        this.duren = Arrays.stream(animaties).mapToInt(a -> Integer.parseInt(a.substring(a.indexOf(':') + 1))).toArray();
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public List<String> animaties() {
        return animaties;
    }

    public boolean heeft(String animatie) {
        return animatie.equals("idle") || animaties.contains(animatie);
    }

    /** Hoe lang een eenmalige animatie speelt (ticks); 0 = blijvend of onbekend. */
    public int duur(String animatie) {
        int i = animaties.indexOf(animatie);
        // Unknown names give 0, the same as blijvend.
        return i < 0 ? 0 : duren[i];
    }

    /** Speelt die animatie zonder einde door (houding)? */
    public boolean blijft(String animatie) {
        // A duration of 0 makes a houding. For KOH, "kruip:0" stays, while "steel:60" plays once.
        return animatie.equals("idle") || (heeft(animatie) && duur(animatie) == 0);
    }

    /** De beweeg-animatie van dit wezen: vlieg, loop, zwem, anders null. */
    @Nullable
    public String beweegLoop() {
        // Checked in this order, and the first one present wins.
        if (animaties.contains("vlieg")) {
            return "vlieg";
        }
        if (animaties.contains("loop")) {
            return "loop";
        }
        return animaties.contains("zwem") ? "zwem" : null;
    }

    /** De textuur-naam voor een soort. */
    public String textuur(int soort) {
        // Soort 0 uses the base texture, so KOH soort 3 is "koh_3" and soort 0 is "koh". Without
        // textuurPerSoort it is always the id.
        return textuurPerSoort && soort > 0 ? id() + "_" + soort : id();
    }

    /** Welk wezen bij dit entiteits-type hoort (null als het geen geest-wezen is). */
    @Nullable
    public static GeestWezens van(EntityType<?> type) {
        // Matches only the path, so the namespace is ignored. The lower-case enum name must equal
        // the entity id.
        String id = EntityType.getKey(type).getPath();
        for (GeestWezens w : values()) {
            if (w.id().equals(id)) {
                return w;
            }
        }
        return null;
    }
}
