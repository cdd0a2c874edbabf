package nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern;

/**
 * Waarom een lopende handeling stopt.
 */
public enum Z9Stop {
    /** De tijd is om of het einde is bereikt. */
    KLAAR,
    /** Zelf gestopt, of opnieuw gestart. */
    ZELF,
    /** De voorwaarde viel weg. */
    WEG,
    /** Je logde uit. */
    UITGELOGD,
    FLAUW,
    DIMENSIE,
    PERSONAGE,
    /** Er begon een scène. */
    SCENE,
    /** De server stopt. */
    SERVER,
    /** Er ging iets mis. */
    FOUT;

    /** Moet de speler weer teruggezet worden? */
    public boolean terugzetten() {
        // True for KLAAR, ZELF, FOUT, UITGELOGD and SERVER. False for every other reason,
        // including WEG and SCENE.
        return this == KLAAR || this == ZELF || this == FOUT || this == UITGELOGD || this == SERVER;
    }
}
