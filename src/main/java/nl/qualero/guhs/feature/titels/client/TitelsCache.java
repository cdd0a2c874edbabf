/*
 * An empty client entry point: init does nothing, because the server builds the titled name.
 */
package nl.qualero.guhs.feature.titels.client;

/**
 * Clientkant van de titels. De titel komt mee in de naam van de speler, dus de client hoeft niets
 * bij te houden; {@link nl.qualero.guhs.feature.FeaturesClient} roept dit aan zoals elke module.
 */
public final class TitelsCache {

    /**
     * A private constructor, so only the static method is used.
     */
    private TitelsCache() {}

    /** Nothing to set up: the server formats the name. */
    public static void init() {
    }
}
