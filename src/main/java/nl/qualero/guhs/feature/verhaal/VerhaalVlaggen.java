/*
 * Bit masks for bits 19 to 23 of an int flag field shared with other facets; set a facet with |
 * and test it with &.
 */
package nl.qualero.guhs.feature.verhaal;

/** Facet-bits op het gedeelde vlaggenveld. */
public final class VerhaalVlaggen {
    public static final int ZWEEFT = 1 << 19;

    public static final int KLIMT = 1 << 20;

    public static final int SNUFFELT = 1 << 21;

    public static final int GLANS = 1 << 22;

    public static final int VERHAAL_NPC = 1 << 23;

    private VerhaalVlaggen() {
    }
}
