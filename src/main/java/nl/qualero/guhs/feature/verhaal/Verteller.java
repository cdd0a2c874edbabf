/*
 * Shows each player a narrator card line by line, once per card, and then runs an optional
 * follow-up. toon checks the card, marks it as seen and queues it per player in LOOPT. The server
 * tick then sends one chat line every REGEL_TICKS ticks and, after the last line, removes the
 * entry and calls the follow-up. The seen-flags live in a compound in the player's persistent
 * data, so they outlast the running state in LOOPT. stop, or the player leaving the player list,
 * drops a card without its follow-up.
 */
package nl.qualero.guhs.feature.verhaal;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * De verteller: een kaart met een paar regels die het verhaal inleidt voor een deel begint. Elke
 * kaart hoort bij een {@link Verhaallijn}; haar regels zijn {@code gui.guhs.verhaal.kaart.<id>.regel.<n>}
 * ({@code n} vanaf 0). Een speler ziet een kaart één keer, tot {@link #vergeet}.
 */
public final class Verteller {
    /** Onder deze sleutel in de spelerdata: de kaarten die de speler zag. */
    public static final String GEZIEN = "guhs_verteller_gezien";
    /** Tikken tussen twee regels. */
    public static final int REGEL_TICKS = 40;

    /** Een vertellerskaart: zoveel regels, bij deze lijn. */
    public record Kaart(String id, int regels, String lijn) {
        /** De vertaalsleutel van regel {@code n}. */
        public String regelKey(int n) {
            // For id "intro" and n 2 this gives "gui.guhs.verhaal.kaart.intro.regel.2".
            return "gui.guhs.verhaal.kaart." + id + ".regel." + n;
        }
    }

    /**
     * Per-player run state: the card, the optional follow-up, and how many ticks it has run.
     */
    private static final class Loopt {
        final Kaart kaart;
        @Nullable final Consumer<ServerPlayer> daarna;
        /**
         * Counts server ticks since the card started; tik reads it and then increments it.
         */
        int tik;

        Loopt(Kaart kaart, @Nullable Consumer<ServerPlayer> daarna) {
            this.kaart = kaart;
            this.daarna = daarna;
        }
    }

    /**
     * Cards by id, filled by registreer.
     */
    private static final Map<String, Kaart> KAARTEN = new ConcurrentHashMap<>();
    /**
     * At most one running card per player UUID; toon refuses a second one.
     */
    private static final Map<UUID, Loopt> LOOPT = new ConcurrentHashMap<>();

    private Verteller() {
    }

    /** Meldt een kaart aan (een latere met hetzelfde id vervangt hem). */
    public static Kaart registreer(String id, int regels, String lijn) {
        Kaart k = new Kaart(id, regels, lijn);
        KAARTEN.put(id, k);
        return k;
    }

    /** De kaart met dit id, of null. */
    @Nullable
    public static Kaart van(String id) {
        return KAARTEN.get(id);
    }

    /** Zag de speler deze kaart al? */
    public static boolean gezien(ServerPlayer p, String id) {
        // A missing compound or key counts as not seen.
        return p.getPersistentData().getCompoundOrEmpty(GEZIEN).getBooleanOr(id, false);
    }

    /** Vergeet dat de speler deze kaart zag, zodat hij weer komt. */
    public static void vergeet(ServerPlayer p, String id) {
        // The compound is written back under GEZIEN so the removal is stored even if the player
        // had no compound yet.
        CompoundTag g = p.getPersistentData().getCompoundOrEmpty(GEZIEN);
        g.remove(id);
        p.getPersistentData().put(GEZIEN, g);
    }

    /**
     * Toont de kaart aan de speler, regel na regel; daarna komt {@code daarna}. False (en geen
     * {@code daarna}) als de kaart onbekend of al gezien is, of als er voor hem al een kaart of
     * scène loopt. De kaart telt als gezien zodra hij begint.
     */
    public static boolean toon(ServerPlayer p, String id, @Nullable Consumer<ServerPlayer> daarna) {
        Kaart k = KAARTEN.get(id);
        // A card only starts when it is registered, unseen, and no card or Cutscenes scene is
        // running for this player. Otherwise nothing is marked and daarna never runs.
        if (k == null || gezien(p, id) || LOOPT.containsKey(p.getUUID()) || Cutscenes.bezig(p)) return false;
        // The card is marked seen before its first line. A card cut off by logging out therefore
        // stays seen until vergeet.
        CompoundTag g = p.getPersistentData().getCompoundOrEmpty(GEZIEN);
        g.putBoolean(id, true);
        p.getPersistentData().put(GEZIEN, g);
        LOOPT.put(p.getUUID(), new Loopt(k, daarna));
        return true;
    }

    /** Loopt er een kaart voor deze speler? */
    public static boolean bezig(ServerPlayer p) {
        return LOOPT.containsKey(p.getUUID());
    }

    /** Stopt de kaart van de speler zonder vervolg (bij uitloggen). */
    static void stop(ServerPlayer p) {
        LOOPT.remove(p.getUUID());
    }

    /** Eén servertik: de volgende regel op zijn tijd, en na de laatste het vervolg. */
    static void tik(MinecraftServer server) {
        // Removing entries while iterating is allowed on a ConcurrentHashMap.
        for (Map.Entry<UUID, Loopt> e : LOOPT.entrySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            Loopt l = e.getValue();
            // A player no longer on the server loses the card without the follow-up.
            if (p == null) {
                LOOPT.remove(e.getKey());
                continue;
            }
            // With regels 3, lines go out at t 0, 40 and 80. At t 120 (3 × 40) the card ends, so
            // the last line also stays 40 ticks before daarna.
            int t = l.tik++;
            if (t % REGEL_TICKS == 0 && t / REGEL_TICKS < l.kaart.regels()) {
                p.sendSystemMessage(Component.translatable(l.kaart.regelKey(t / REGEL_TICKS))
                        .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC));
            }
            // With regels 0 the card ends on its first tick and shows no line.
            if (t >= l.kaart.regels() * REGEL_TICKS) {
                LOOPT.remove(e.getKey());
                // The entry is removed before daarna runs, so the follow-up may start a new card
                // for the same player.
                if (l.daarna != null) l.daarna.accept(p);
            }
        }
    }
}
