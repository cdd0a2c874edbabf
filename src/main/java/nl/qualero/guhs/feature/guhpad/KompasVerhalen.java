/*
 * Answers whether a structure name belongs to any big story by going through every story from
 * GroteVerhalen.alle() and checking its structures, returning false when none match.
 */
package nl.qualero.guhs.feature.guhpad;

/** Het kompas en de grote verhalen: welke structuren plekken van een groot verhaal zijn. */
public final class KompasVerhalen {

    private KompasVerhalen() {}

    /** Is deze structuur een plek van een groot verhaal? */
    public static boolean isPlek(String structuur) {
        for (GroteVerhalen.GrootVerhaal v : GroteVerhalen.alle()) {
            if (v.structuren().contains(structuur)) return true;
        }
        return false;
    }
}
