package nl.qualero.guhs.feature.guhwinter.npc;

import java.util.Locale;

/**
 * De fase van de Guhwinter-NPCs.
 */
public enum NpcFase {
    SINT,
    KERST,
    OUDJAAR,
    WEG;

    /** De naam in kleine letters. */
    public String id() {
        // Locale.ROOT keeps the result locale-independent: OUDJAAR gives "oudjaar".
        return name().toLowerCase(Locale.ROOT);
    }
}
