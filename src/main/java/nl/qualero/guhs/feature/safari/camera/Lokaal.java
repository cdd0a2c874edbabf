package nl.qualero.guhs.feature.safari.camera;

import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * De lokale speler, geleverd via een instelbare bron.
 */
public final class Lokaal {
    /** Bron van de lokale speler; standaard geen. */
    public static volatile Supplier<UUID> bron = () -> null;

    /** De lokale speler, als die bekend is. */
    @Nullable
    public static UUID speler() { return bron.get(); }

    /**
     * This class only holds static state. speler() returns null until bron is replaced.
     */
    private Lokaal() {}
}
