package nl.qualero.guhs.feature.einde2.biomeguhs;

/**
 * <p>Vlaggen van de biome-Guhs.</p>
 */
public final class E2Vlaggen {

    /**
     * <p>Hij doet een truc.</p>
     */
    public static final int TRUC = Integer.MIN_VALUE;

    /**
     * TRUC uses only the sign bit, so any int holding it is negative.
     */
    private E2Vlaggen() {}
}
