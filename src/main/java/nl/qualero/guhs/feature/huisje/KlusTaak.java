package nl.qualero.guhs.feature.huisje;

/**
 * Een lopend klusje; {@link #tick} wordt elke tik aangeroepen en geeft {@code true} zodra het
 * klaar is.
 */
public interface KlusTaak {

    /** Eén tikje. {@code true} = klaar, {@code false} = nog bezig. */
    boolean tick();

    /** Opruimen als de taak wordt afgebroken. */
    default void stop() {
    }

    /** Het maximum aantal tikken dat de taak mag duren (een minuut). */
    default int maxTicks() {
        // At 20 ticks per second this is 1200 ticks, one minute.
        return 20 * 60;
    }
}
