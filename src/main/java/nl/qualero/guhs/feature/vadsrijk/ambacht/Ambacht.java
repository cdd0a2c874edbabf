package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * De vier ambachten. Elk ambacht heeft een id, een naam, een icoon, een kleur en de oude id's die er nu onder vallen.
 */
public enum Ambacht {

    /**
     * An old id belongs to the first constant, in declaration order, whose old list holds it.
     */
    VERZAMELEN("verzamelen", "Verzamelen", true, "minecraft:iron_pickaxe", -9779094, "mijnen", "houthakken", "plukken", "imkeren"),
    VISSEN("vissen", "Vissen", true, "minecraft:fishing_rod", -10835736, "vissen"),
    SMEDEN("smeden", "Smeden", false, "minecraft:anvil", -6645080, "smeden", "naaien"),
    KOKEN("koken", "Koken", false, "minecraft:cake", -24486, "koken", "brouwen");

    public final String id;
    public final String naam;
    public final boolean verzamel;
    public final String icoon;
    public final int kleur;
    public final List<String> oud;

    Ambacht(String id, String naam, boolean verzamel, String icoon, int kleur, String... oud) {
        this.id = id;
        this.naam = naam;
        this.verzamel = verzamel;
        this.icoon = icoon;
        this.kleur = kleur;
        this.oud = List.of(oud);
    }

    public String naamKey() {
        return "vadsrijk.ambacht.naam." + id;
    }

    /** Zoekt een ambacht op id, ook onder de oude sleutels. */
    @Nullable
    public static Ambacht van(String id) {
        // Locale.ROOT keeps the lower-casing the same on every system locale. A null id throws
        // here.
        String s = id.toLowerCase(java.util.Locale.ROOT);
        // Current ids are checked before any old list, so "vissen" and "smeden" resolve to their
        // own constant.
        for (Ambacht a : values()) {
            if (a.id.equals(s)) return a;
        }
        for (Ambacht a : values()) {
            if (a.oud.contains(s)) return a;
        }
        return null;
    }
}
