package nl.qualero.guhs.feature.vadskracht;

/** Volgt of het net stroom heeft. */
public interface VadsKijker extends VadsKnoop {
    /**
     * Only told whether the net has power; it asks nothing of the net.
     */
    void vadsStroom(boolean stroom);
}
