/*
 * Keeps a static registry of big stories and maps story lines to the world they belong to.
 * registreer replaces any story with the same id and records a world for each of its lines without
 * overriding a world already set. zetLijn and zetGroep set worlds directly. wereldVan looks a line
 * up on its own first and then through its group from Verhaallijnen. The concurrent collections
 * let registration and lookups run from different threads without extra locking.
 */
package nl.qualero.guhs.feature.guhpad;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.feature.verhaal.Verhaallijnen;

/**
 * De grote verhalen van de Guhpad: elk een keten van verhaallijnen in een wereld, met de
 * structuren waar het zich afspeelt. Daarnaast in welke wereld een lijn of groep lijnen hoort.
 */
public final class GroteVerhalen {

    /** De wereld waarin een verhaal speelt. */
    public enum Wereld { GUHEINDE }

    /**
     * Een groot verhaal: id, de wereld waar het speelt en die waar je erheen reist, een icoon
     * (item-id), zijn structuren en lijnen, of het te zien is, en wanneer een speler het af heeft.
     */
    public record GrootVerhaal(String id, Wereld wereld, Wereld reisWereld, String icoon,
            List<String> structuren, List<String> lijnen, BooleanSupplier zichtbaar,
            Predicate<ServerPlayer> af) {

        /** Heeft de speler dit verhaal af? */
        public boolean klaar(ServerPlayer p) {
            return af.test(p);
        }
    }

    /**
     * Copy-on-write suits a list that is written rarely and read often; each write copies the
     * whole array.
     */
    private static final List<GrootVerhaal> ALLE = new CopyOnWriteArrayList<>();
    private static final Map<String, Wereld> LIJNEN = new ConcurrentHashMap<>();
    private static final Map<String, Wereld> GROEPEN = new ConcurrentHashMap<>();

    private GroteVerhalen() {}

    /** Voegt een groot verhaal toe (een verhaal met hetzelfde id wordt vervangen) en geeft het terug. */
    public static GrootVerhaal registreer(GrootVerhaal v) {
        // Removing first and then adding means a re-registered story moves to the end of the
        // order.
        ALLE.removeIf(o -> o.id().equals(v.id()));
        ALLE.add(v);
        // putIfAbsent: a line already tied to a world, by zetLijn or an earlier story, keeps that
        // world, and the lines of a replaced story stay in the map.
        for (String l : v.lijnen()) LIJNEN.putIfAbsent(l, v.wereld());
        return v;
    }

    @Nullable
    public static GrootVerhaal van(String id) {
        // Returns the first match in registration order; ids are unique because registreer removes
        // duplicates.
        for (GrootVerhaal v : ALLE) if (v.id().equals(id)) return v;
        return null;
    }

    /** Alle grote verhalen, in de volgorde van registreren. */
    public static List<GrootVerhaal> alle() {
        // A snapshot copy, so callers cannot change the registry through it.
        return new ArrayList<>(ALLE);
    }

    /** Deze lijn hoort in deze wereld. */
    public static void zetLijn(String lijn, Wereld w) {
        // A plain put, which overrides whatever registreer recorded for this line.
        LIJNEN.put(lijn, w);
    }

    /** Elke lijn van deze groep hoort in deze wereld. */
    public static void zetGroep(String groep, Wereld w) {
        GROEPEN.put(groep, w);
    }

    /** De wereld van een lijn: zelf gezet, anders die van zijn groep; null als die niet bekend is. */
    @Nullable
    public static Wereld wereldVan(String lijn) {
        Wereld w = LIJNEN.get(lijn);
        if (w != null) return w;
        Verhaallijn l = Verhaallijnen.van(lijn);
        // Example: a line without its own entry, whose group was set with zetGroep, gets that
        // group's world; an unknown line, or a group with no world, gives null.
        return l == null ? null : GROEPEN.get(l.groep());
    }
}
