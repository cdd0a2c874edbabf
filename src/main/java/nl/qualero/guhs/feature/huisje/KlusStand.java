/*
 * Result of Klus.stand for one huisje: a state, a reden key and an aantal. The three factories
 * only choose the Staat and pass reden and aantal through unchanged.
 */
package nl.qualero.guhs.feature.huisje;

/**
 * Hoe een klusje er bij een huisje voor staat: {@link Staat#JA} (er is nu iets te doen),
 * {@link Staat#STRAKS} (er komt iets, maar nog niet) of {@link Staat#NEE}; met een reden
 * (een sleutel voor de tekst) en een aantal.
 */
public record KlusStand(Staat staat, String reden, int aantal) {

    public enum Staat { JA, STRAKS, NEE }

    /** Er is nu iets te doen. */
    public static KlusStand ja(String reden, int aantal) {
        return new KlusStand(Staat.JA, reden, aantal);
    }

    /** Er komt iets te doen, maar nu nog niet. */
    public static KlusStand straks(String reden, int aantal) {
        return new KlusStand(Staat.STRAKS, reden, aantal);
    }

    /** Hier is niets te doen. */
    public static KlusStand nee(String reden, int aantal) {
        return new KlusStand(Staat.NEE, reden, aantal);
    }
}
