package nl.qualero.guhs.feature.guhpixel.among.model;

/**
 * Eén gebeurtenis in een ronde. Wat {@link #a}, {@link #b} en {@link #c}
 * betekenen verschilt per soort.
 */
public record Gebeurtenis(Soort soort, int a, int b, int c) {
    public enum Soort {
        DUW,
        GEMELD,
        KNOP,
        VERGADERING,
        UITSPRAAK,
        STEM,
        STEMMEN,
        UITSLAG,
        VERDER,
        SABOTAGE,
        SABOTAGE_KLAAR,
        ALARM_PANEEL,
        TAAK,
        LUIK,
        UIT,
        EINDE
    }
}
