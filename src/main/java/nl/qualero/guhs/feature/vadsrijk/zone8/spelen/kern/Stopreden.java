package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern;

import java.util.Locale;

/** Waarom een potje eindigde. */
public enum Stopreden {
    /**
     * Only KLAAR, ZELF, FOUT, UITGELOGD and SERVER put the player back. sleutel() builds the key
     * from the lowercased name.
     */
    KLAAR,
    WEGGELOPEN,
    UITGELOGD,
    FLAUW,
    TELEPORT,
    DIMENSIE, SCENE, PERSONAGE, SERVER,
    ZELF,
    FOUT;

    /** Of de speler bij deze reden wordt teruggezet. */
    public boolean terugzetten() { return this == KLAAR || this == ZELF || this == FOUT || this == UITGELOGD || this == SERVER; }

    /** De vertaalsleutel voor deze reden. */
    public String sleutel() { return "vadsrijk.z8spelen.stop." + name().toLowerCase(Locale.ROOT); }
}
