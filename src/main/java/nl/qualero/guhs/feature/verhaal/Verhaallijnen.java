/*
 * Keeps every registered Verhaallijn in one map keyed by its id, for lookup by id, by group, or by
 * what a player follows. The player's choice is stored only as an id string in their persistent
 * data. That id is turned back into a line through the same map, so a line must be registered
 * before it can be found.
 */
package nl.qualero.guhs.feature.verhaal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

/** Alle geregistreerde {@link Verhaallijn verhaallijnen}, op id en per groep. */
public final class Verhaallijnen {
    /** Onder deze sleutel in de spelerdata: het id van de lijn die de speler volgt. */
    public static final String GEVOLGD = "guhs_verhaal_gevolgd";

    /**
     * Concurrent map, so lookups are allowed while lines are being registered. A later
     * registration with the same id replaces the earlier line.
     */
    private static final Map<String, Verhaallijn> ALLE = new ConcurrentHashMap<>();

    private Verhaallijnen() {
    }

    static void registreer(Verhaallijn l) {
        ALLE.put(l.id(), l);
    }

    /** De lijn met dit id, of null. */
    @Nullable
    public static Verhaallijn van(String id) {
        return ALLE.get(id);
    }

    /** Alle lijnen. */
    public static Collection<Verhaallijn> alle() {
        // Returns an unmodifiable snapshot, so later registrations do not show up in a list
        // already handed out.
        return List.copyOf(ALLE.values());
    }

    /** De lijnen van een groep. */
    public static List<Verhaallijn> vanGroep(String groep) {
        // Builds a fresh list on each call, in the map's iteration order. An unknown group gives
        // an empty list.
        List<Verhaallijn> uit = new ArrayList<>();
        for (Verhaallijn l : ALLE.values()) if (l.groep().equals(groep)) uit.add(l);
        return uit;
    }

    /** De lijn die de speler volgt, of null. */
    @Nullable
    public static Verhaallijn gevolgd(ServerPlayer p) {
        // An empty or missing id means the player follows nothing. An id with no registered line
        // also gives null, through van.
        String id = p.getPersistentData().getStringOr(GEVOLGD, "");
        return id.isEmpty() ? null : van(id);
    }
}
