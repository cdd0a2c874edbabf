package nl.qualero.guhs.feature.vadsrijk.huizen;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * De huistypen: prijs, vereist level, afmetingen, vloeren en maximale deco.
 */
public enum HuisSoort {
    //                      prijs   level  breed x diep  vloeren  maxDeco
    HUISJE (1500L,  10, 7,  7,  1, 150),
    HUIS   (6000L,  25, 9,  9,  2, 300),
    VILLA  (25000L, 45, 13, 10, 2, 500);

    public final long prijs;
    public final int level;
    /** Breedte in blokken. */
    public final int breed;
    /** Diepte in blokken. */
    public final int diep;
    /** Aantal vloeren. */
    public final int vloeren;
    /** Maximaal aantal deco-stukken dat dit type kan dragen. */
    public final int maxDeco;

    HuisSoort(long prijs, int level, int breed, int diep, int vloeren, int maxDeco) {
        this.prijs = prijs;
        this.level = level;
        this.breed = breed;
        this.diep = diep;
        this.vloeren = vloeren;
        this.maxDeco = maxDeco;
    }

    public String id() {
        // van matches on this lowercase name, so renaming a constant stops earlier id strings from
        // matching.
        return name().toLowerCase(Locale.ROOT);
    }

    public String naamKey() {
        return "vadsrijk.huizen.soort." + id();
    }

    /** Gecentreerde voetprint op het 20 blokken brede kavel. */
    public int u0() {
        // Centred on the 20-block kavel; an odd remainder rounds down. HUISJE gives u 6..12, VILLA
        // u 3..15.
        return (20 - breed) / 2;
    }

    public int u1() {
        return u0() + breed - 1;
    }

    /** Voorkant van het huis op het kavel. */
    public int v0() {
        return 4;
    }

    public int v1() {
        // VILLA with diep 10 spans v 4..13.
        return v0() + diep - 1;
    }

    /** Bovenste muurlaag: vier blokken per vloer vanaf y=64. */
    public int muurTop() {
        // HUIS with two floors gives 64 + 8 - 1 = 71.
        return 64 + 4 * vloeren - 1;
    }

    /** Het eerstvolgende, grotere type, of null als dit type al de grootste is. */
    @Nullable
    public HuisSoort groter() {
        // The chain HUISJE -> HUIS -> VILLA is hard-coded; a new type needs adding here.
        return this == HUISJE ? HUIS : this == HUIS ? VILLA : null;
    }

    @Nullable
    public static HuisSoort van(String id) {
        // Returns null for an unknown or null id.
        for (HuisSoort s : values()) if (s.id().equals(id)) return s;
        return null;
    }
}
