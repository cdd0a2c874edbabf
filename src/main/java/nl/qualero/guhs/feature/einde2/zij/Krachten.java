package nl.qualero.guhs.feature.einde2.zij;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.einde2.Einde2Ids;

import org.slf4j.Logger;

/** De krachten en hun afkoeling. Specifieke krachten haken via [NA_GEBRUIK] in. */
public final class Krachten {

    private Krachten() {}

    /** Eén kracht. [kan] bepaalt of die nu beschikbaar is rond de speler. */
    public record Kracht(
            String id,
            Einde2Ids.Element element,
            /** Icoon-id voor de client. */
            String icoon,
            /** Hoe lang 'm na elk gebruik rust (ticks). */
            int afkoelTicks,
            /** True als de speler op deze plek gebruik mag maken. */
            BiPredicate<ServerPlayer, BlockPos> kan,
            /** Wat er gebeurt bij gebruik. */
            BiConsumer<ServerPlayer, Vec3> gebruik) {}

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Insertion order is registration order, so alle() and the list sent to clients follow it.
     * Every access holds the lock, because LinkedHashMap is not thread-safe.
     */
    private static final Map<String, Kracht> ALLE = new LinkedHashMap<>();
    /** Krachten-specifieke reacties na elk gebruik. */
    public static final List<BiConsumer<ServerPlayer, Kracht>> NA_GEBRUIK = new CopyOnWriteArrayList<>();

    /** Afkoeling-tot-tick per speler per kracht. */
    private static final Map<UUID, Map<String, Long>> KLAAR_OP = new ConcurrentHashMap<>();

    public static void registreer(Kracht k) {
        synchronized (ALLE) {
            if (ALLE.containsKey(k.id())) throw new IllegalStateException("The power " + k.id() + " is registered twice");
            ALLE.put(k.id(), k);
        }
    }

    @Nullable
    public static Kracht van(String id) {
        synchronized (ALLE) { return ALLE.get(id); }
    }

    public static List<Kracht> alle() {
        // The copy lets callers iterate, and run each kan test, outside the lock.
        synchronized (ALLE) { return List.copyOf(ALLE.values()); }
    }

    /** De krachten die nu beschikbaar zijn voor deze speler (afkoeling vind je via [afkoeling]). */
    public static List<Kracht> beschikbaar(ServerPlayer p) {
        List<Kracht> uit = new ArrayList<>();
        BlockPos voeten = p.blockPosition();
        for (Kracht k : alle()) {
            if (k.kan().test(p, voeten)) uit.add(k);
        }
        return uit;
    }

    /** Resterend afkoel-aantal (ticks) voor deze speler — 0 als de kracht gereed is. */
    public static int afkoeling(ServerPlayer p, String id) {
        Long klaar = KLAAR_OP.getOrDefault(p.getUUID(), Map.of()).get(id);
        long nu = p.level().getGameTime();
        // Example: ready at 1100, now 1000 gives 100. Very distant ends are capped at
        // Integer.MAX_VALUE.
        return klaar == null || klaar <= nu ? 0 : (int) Math.min(Integer.MAX_VALUE, klaar - nu);
    }

    /**
     * Gebruik een kracht op de locatie van de speler. Controleert beschikbaarheid + afkoeling,
     * zet de afkoeling, en voert het effect uit. True als 'ie gebruikt is.
     */
    public static boolean gebruik(ServerPlayer p, String id) {
        Kracht k = van(id);
        // Availability is checked again at use time, at the player's current feet position.
        if (k == null || !k.kan().test(p, p.blockPosition())) return false;
        if (afkoeling(p, id) > 0) return false;

        // The cooldown is stored before the effect runs, so a nested use from the effect or a
        // listener already sees it. A negative afkoelTicks becomes 0, which leaves the power ready
        // again in the same tick.
        Map<String, Long> perSpeler = KLAAR_OP.computeIfAbsent(p.getUUID(), u -> new ConcurrentHashMap<>());
        perSpeler.put(id, p.level().getGameTime() + Math.max(0, k.afkoelTicks()));

        k.gebruik().accept(p, p.position());
        for (BiConsumer<ServerPlayer, Kracht> l : NA_GEBRUIK) {
            // A failing listener is logged and the remaining listeners still run. An exception
            // from the effect itself is not caught here.
            try { l.accept(p, k); } catch (RuntimeException ex) {
                LOGGER.warn("Guhs einde2: a listener of the power {} failed", k.id(), ex);
            }
        }
        // This runs after the listeners, so the stand also reflects changes they made, for example
        // through klaar.
        KrachtPayloads.gebruikt(p); // meteen de nieuwe (nu afkoelende) stand teruggeven
        return true;
    }

    /** Maak de kracht meteen gereed door de afkoeling te wissen. */
    public static void klaar(ServerPlayer p, String id) {
        // This does not send a new stand to the client.
        Map<String, Long> m = KLAAR_OP.get(p.getUUID());
        if (m != null) m.remove(id);
    }

    /** Vergeet iedere afkoeling van een speler. */
    public static void vergeet(UUID speler) { KLAAR_OP.remove(speler); }
}
