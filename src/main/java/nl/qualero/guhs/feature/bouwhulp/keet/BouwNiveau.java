/*
 * Defines five ordered work levels, each carrying four numeric limits. Every feature check
 * compares a level's declaration order against a threshold level, so a higher level keeps all
 * features of the lower ones. Lookups clamp an index, or fall back to the lowest level when no
 * keet is given.
 */
package nl.qualero.guhs.feature.bouwhulp.keet;

import javax.annotation.Nullable;

/**
 * Het werkniveau van een {@link BouwkeetBlockEntity}; bepaalt welke mogelijkheden de keet heeft.
 */
public enum BouwNiveau {
    HANDWERK(0, 16, 16, 64),
    GUHRAD(10, 24, 16, 96),
    ZOUT(30, 24, 32, 128),
    SAUS(80, 24, 32, 160),
    GLOEI(200, 64, 64, 192);

    public final int vk;
    public final int maxVorm;
    public final int maxBlauwdruk;
    public final int bereik;

    BouwNiveau(int vk, int maxVorm, int maxBlauwdruk, int bereik) {
        this.vk = vk;
        this.maxVorm = maxVorm;
        this.maxBlauwdruk = maxBlauwdruk;
        this.bereik = bereik;
    }

    public int nummer() {
        return ordinal();
    }

    public static BouwNiveau van(int n) {
        // Clamps n into the valid range, so van(-3) gives HANDWERK and van(9) gives GLOEI.
        return values()[Math.max(0, Math.min(values().length - 1, n))];
    }

    public static BouwNiveau van(@Nullable BouwkeetBlockEntity keet) {
        return keet == null ? HANDWERK : keet.werkNiveau();
    }

    /** Het volgende niveau; {@code null} bij het hoogste niveau. */
    @Nullable
    public BouwNiveau volgende() {
        // GLOEI is the last constant, so the ordinal()+1 lookup stays within the array.
        return this == GLOEI ? null : values()[ordinal() + 1];
    }

    /** Bouwen guhs mee? */
    public boolean bouwguhs() {
        // compareTo follows declaration order, so GUHRAD, ZOUT, SAUS and GLOEI pass this check.
        return this.compareTo(GUHRAD) >= 0;
    }

    public boolean draadloos() {
        return this.compareTo(GUHRAD) >= 0;
    }

    public boolean natuurvormen() {
        return this.compareTo(ZOUT) >= 0;
    }

    public boolean egaliseerder() {
        return this.compareTo(ZOUT) >= 0;
    }

    public boolean bloktekst() {
        return this.compareTo(ZOUT) >= 0;
    }

    public boolean verfmachine() {
        return this.compareTo(SAUS) >= 0;
    }

    public boolean tunnelboor() {
        return this.compareTo(SAUS) >= 0;
    }

    public boolean publiceren() {
        return this.compareTo(SAUS) >= 0;
    }

    public boolean pof() {
        return this == GLOEI;
    }

    /** Vertaalsleutel voor de naam van het niveau. */
    public String sleutel() {
        // The key uses the ordinal, so reordering the constants changes which translation each
        // level shows.
        return "gui.guhs.bouwkeet.niveau." + ordinal();
    }
}
