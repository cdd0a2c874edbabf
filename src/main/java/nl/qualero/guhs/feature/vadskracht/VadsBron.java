package nl.qualero.guhs.feature.vadskracht;

import javax.annotation.Nullable;

/** Een knoop die vadskracht aan het net geeft. */
public interface VadsBron extends VadsKnoop {

    /** Wat deze bron aan vadskracht geeft. */
    int vadsAanbod();

    /** De soort bron, of null. */
    @Nullable BronSoort vadsSoort();

    /** Hoort of deze bron in het net meetelt. */
    default void vadsTelt(boolean teltMee) {}
}
