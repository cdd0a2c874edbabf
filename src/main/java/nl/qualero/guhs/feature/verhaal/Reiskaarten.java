/*
 * Keeps one process-wide registry of journey maps keyed by id, in a static concurrent map, so any
 * thread may register or look up.
 */
package nl.qualero.guhs.feature.verhaal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/** Alle geregistreerde {@link Reiskaart reiskaarten}, op id. */
public final class Reiskaarten {
    private static final Map<String, Reiskaart> ALLE = new ConcurrentHashMap<>();

    private Reiskaarten() {
    }

    /** Meldt een kaart aan (een latere met hetzelfde id vervangt hem). */
    public static Reiskaart registreer(Reiskaart kaart) {
        ALLE.put(kaart.id(), kaart);
        // Returning the same instance lets a caller register and assign in one expression.
        return kaart;
    }

    /** De kaart met dit id, of null. */
    @Nullable
    public static Reiskaart van(String id) {
        // ConcurrentHashMap throws on a null id rather than returning null.
        return ALLE.get(id);
    }
}
