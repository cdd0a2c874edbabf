package nl.qualero.guhs.feature.vadsrijk.menu.client;

import javax.annotation.Nullable;

/** Een vlak dat met een eigen menu-zoom getekend kan worden. */
public interface Geschaald {
    /** Zoomfactor waarmee dit vlak getekend wordt. */
    float menuSchaal();

    /**
     * Het werkelijke beeldvlak van dit vlak, of null als er geen apart
     * vlak is.
     */
    @Nullable
    default int[] echtVlak() { return null; }
}
