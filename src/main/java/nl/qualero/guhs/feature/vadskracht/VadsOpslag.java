package nl.qualero.guhs.feature.vadskracht;

/** Slaat vadskracht op. */
public interface VadsOpslag extends VadsKnoop {

    /** Hoeveel er nu in zit. */
    long vadsInhoud();

    /**
     * On the storage block itself, the readout shows vadsInhoud out of this value.
     */
    public long vadsMax();

    long vadsLaad(long vul);

    long vadsOntlaad(long nodig);
}
