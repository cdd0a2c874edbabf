package nl.qualero.guhs.feature.bouwhulp.keet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * De tabs van het keetscherm. Elke tab registreert zich hier, schrijft zijn eigen pagina
 * en handelt zijn eigen acties af.
 *
 * <p>Een tab heeft een {@link Tab#id() id}, een plek in de volgorde en een
 * {@link Tab#vanaf() niveau} waarvanaf hij werkt.
 */
public final class BouwkeetTabs {

    // Ids van de vaste tabs.
    public static final String VORMEN = "vormen";
    public static final String DAKEN = "daken";
    public static final String BLAUWDRUKKEN = "blauwdrukken";
    public static final String BOUWGUHS = "bouwguhs";
    public static final String MATERIAAL = "materiaal";
    public static final String NIVEAU = "niveau";

    /** Eén tab van het keetscherm. */
    public interface Tab {

        /** Het id; gaat ook mee in de pakketten. */
        String id();

        /** Plek in de volgorde van de tabs, laagste eerst. */
        int volgorde();

        /** Het werkniveau waarvanaf acties in deze tab mogen. */
        default BouwNiveau vanaf() {
            // HANDWERK is the fallback working level, so such a tab also works without power.
            return BouwNiveau.HANDWERK;
        }

        /** Schrijft de pagina van deze tab in {@code t}. */
        void schrijf(ServerPlayer p, ServerLevel level, BouwkeetBlockEntity keet, CompoundTag t);

        /** Voert een actie in deze tab uit; standaard niets. */
        default void doe(ServerPlayer p, ServerLevel level, BouwkeetBlockEntity keet, int actie, int waarde, String tekst) { }
    }

    /**
     * Keeps registration order. Because lijst sorts stably, tabs with equal volgorde stay in that
     * order.
     */
    private static final Map<String, Tab> TABS = new LinkedHashMap<>();

    /** Voegt een tab toe; een tab met hetzelfde id wordt vervangen. */
    public static synchronized void registreer(Tab tab) {
        // Replacing an id keeps its original position in the map.
        TABS.put(tab.id(), tab);
    }

    /** Alle tabs, gesorteerd op volgorde. */
    public static synchronized List<Tab> lijst() {
        // A fresh copy, so callers iterate without the lock and cannot change the registry.
        List<Tab> l = new ArrayList<>(TABS.values());
        l.sort(Comparator.comparingInt(Tab::volgorde));
        return l;
    }

    /** De tab met dit id, of null. */
    @Nullable
    public static synchronized Tab get(String id) {
        // Null for unknown ids; both callers skip it.
        return TABS.get(id);
    }

    private BouwkeetTabs() { }
}
