package nl.qualero.guhs.feature.erfenis.kaart;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/** Eén gebouw op het gedeelde kaartvlak. */
public record KaartGebouw(KaartGebouwType type, int level, int x, int z, int rot) {

    /** Bezette breedte op het vlak; bij een oneven {@code rot} zijn breedte en diepte van het type verwisseld. */
    public int breedte() {
        // Odd rot swaps width and depth. A negative odd rot gives a remainder of -1, which also
        // counts as odd.
        return rot % 2 == 0 ? type.breedte : type.diepte;
    }

    public int diepte() {
        return rot % 2 == 0 ? type.diepte : type.breedte;
    }

    /** Of dit gebouw de rechthoek ({@code ox}, {@code oz}, {@code w} × {@code d}) overlapt. */
    public boolean overlapt(int ox, int oz, int w, int d) {
        // The spans are half-open. A building at x=0 with width 5 covers 0..4, so a rectangle
        // starting at ox=5 only touches it and does not overlap.
        return ox < x + breedte() && ox + w > x && oz < z + diepte() && oz + d > z;
    }

    /** Zelfde plek, zelfde richting, ander level. */
    public KaartGebouw metLevel(int nieuw) {
        return new KaartGebouw(type, nieuw, x, z, rot);
    }

    /**
     * These keys must match those read in load. Renaming one makes old saves fall back to the
     * defaults.
     */
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putString("T", type.id);
        t.putInt("L", level);
        t.putInt("X", x);
        t.putInt("Z", z);
        t.putInt("R", rot);
        return t;
    }

    /** Onbekende typen geven {@code null}. */
    @Nullable
    public static KaartGebouw load(CompoundTag t) {
        // Missing fields default to level 1, position 0,0 and rotation 0.
        KaartGebouwType type = KaartGebouwType.van(t.getStringOr("T", ""));
        return type == null
                ? null
                : new KaartGebouw(
                        type,
                        t.getIntOr("L", 1),
                        t.getIntOr("X", 0),
                        t.getIntOr("Z", 0),
                        t.getIntOr("R", 0));
    }
}
