package nl.qualero.guhs.feature.vadsrijk.contra;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * De soorten contrapties, elk met zijn vak rond het anker en zijn zicht.
 */
public enum ContraSoort implements StringRepresentable {
    // Vak rond het anker (x0, y0, z0 tot x1, y1, z1) en zicht in blokken.
    RADERKADE(-8, -8, 0, 10, 15, 5, 160),
    ZONNEKROON(-45, -1, -45, 45, 32, 45, 224),
    STORMVANGER(-6, -1, -6, 10, 64, 6, 256),
    WINDVLIEGER(-13, -1, -5, 13, 52, 24, 256),
    POORTWACHTER(-11, -6, -13, 26, 25, 6, 160),
    STOOMGEISERS(-11, -1, -14, 11, 20, 11, 128),
    HEMELORRERY(-14, -1, -14, 14, 13, 14, 192),
    RADERLIFT(-8, -3, -10, 6, 18, 10, 160),
    BUBBELBATTERIJEN(-8, -1, -8, 8, 28, 8, 160),
    VADSSCHROEF(-4, -4, -23, 9, 22, 2, 160),
    STOOMCARROUSEL(-11, -1, -11, 11, 17, 11, 128),
    GUHRAD(-24, -24, -7, 24, 24, 4, 256),
    VADSSCHIP(-6, -4, -20, 6, 12, 20, 64),
    KLOKSPITS(-6, -6, -6, 6, 6, 6, 128),
    /**
     * The box is (x0, y0, z0) to (x1, y1, z1) relative to the anchor and need not be centred.
     * TRAMRING runs from -227 to 43 on x and z, 270 blocks across.
     */
    TRAMRING(-227, -8, -227, 43, 8, 43, 400);

    /** Het vak rond het anker, in blokken. */
    public final int x0, y0, z0, x1, y1, z1;
    /** Zichtafstand in blokken. */
    public final int zicht;

    ContraSoort(int x0, int y0, int z0, int x1, int y1, int z1, int zicht) {
        this.x0 = x0;
        this.y0 = y0;
        this.z0 = z0;
        this.x1 = x1;
        this.y1 = y1;
        this.z1 = z1;
        this.zicht = zicht;
    }

    /** De naam in kleine letters. */
    public String naam() {
        // Locale.ROOT keeps the lowercase result the same under every default locale, for example
        // a Turkish one.
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String getSerializedName() {
        // This name is the value of the block state property, so renaming a constant changes how
        // saved blocks are read.
        return naam();
    }

    public static ContraSoort van(String naam) {
        for (ContraSoort s : values()) {
            if (s.naam().equals(naam)) {
                return s;
            }
        }
        // An unknown name returns null, so callers must handle a missing soort.
        return null;
    }
}
