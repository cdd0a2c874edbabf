package nl.qualero.guhs.feature.guhpixel;

/** Waarom een speler een sessie verlaat. */
public enum Vertrek {
    /** Hij is klaar met spelen. */
    KLAAR,
    /** De sessie stopt. */
    GESTOPT,
    /** Hij ging de wereld van de arena uit. */
    WEG,
    /** Hij logde uit. */
    UITGELOGD
}
