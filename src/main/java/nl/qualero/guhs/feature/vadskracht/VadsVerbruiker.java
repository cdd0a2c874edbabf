package nl.qualero.guhs.feature.vadskracht;

/** Vraagt vadskracht van het net en hoort of het stroom krijgt. */
public interface VadsVerbruiker extends VadsKnoop {
    /**
     * Zero or less shows as switched off in the readout, above zero as consumption.
     */
    int vadsVraag();

    void vadsStroom(boolean stroom);
}
