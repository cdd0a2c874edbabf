/*
 * Lists every kind of techmachine; each TechBlockEntity subclass names its own kind through
 * soort().
 */
package nl.qualero.guhs.feature.techmachine;

/** Welke techmachine een {@link TechBlockEntity} is. */
public enum MachineSoort {
    SPINMACHINE,
    VERFBAD,
    KNUFFELRECYCLER,
    SCHEERSTAL,
    BOUWBLOKKEN_FABRIEK,
    KLEURMOLEN,
    REGENBOOGPERS,
    VADSMOLEN,
    KNUTSELMACHINE,
    PLANTAGEBAK
}
