/*
 * Tracks which minigame each player is in and keeps players in a game at full health and food.
 * Each game registers a predicate under an id; playing asks them in registration order and the
 * first match wins, and refuse uses that to turn a player away from a second game. startKeeping
 * marks a player and fills them up at once, and every later keep call refills them until forget or
 * logging out removes the mark.
 */
package nl.qualero.guhs.feature;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import nl.qualero.guhs.quest.GuhQuests;

/**
 * De minigames samen: wie speelt welk spel, zodat een speler maar aan één spel tegelijk meedoet.
 * Tijdens een spel wordt de speler "bewaard": hij blijft heel en verzadigd. Wat een spel uitdeelt
 * gaat via {@link #give} de inventaris in, of valt voor zijn voeten als die vol is.
 */
public final class Minigames {

    /** Per spel: speelt deze speler het? */
    private static final Map<String, Predicate<ServerPlayer>> GAMES = new LinkedHashMap<>();
    /** De spelers die nu bewaard worden. */
    private static final Set<UUID> KEEPING = ConcurrentHashMap.newKeySet();

    private Minigames() {}

    /** Meldt een spel aan, met hoe je ziet of een speler het speelt. */
    public static synchronized void registerGame(String id, Predicate<ServerPlayer> isPlaying) {
        // Registering an id again replaces its predicate but keeps its original place in the
        // order.
        GAMES.put(id, isPlaying);
    }

    /** Het spel dat deze speler nu speelt, of null. */
    @Nullable
    public static synchronized String playing(ServerPlayer p) {
        // If several predicates match, the game registered earliest is reported.
        for (Map.Entry<String, Predicate<ServerPlayer>> e : GAMES.entrySet()) {
            if (e.getValue().test(p)) return e.getKey();
        }
        return null;
    }

    /** Speelt deze speler een ander spel dan {@code game}? */
    public static boolean busyElsewhere(ServerPlayer p, String game) {
        String nu = playing(p);
        // A player who is in no game, or in this same game, is not busy elsewhere.
        return nu != null && !nu.equals(game);
    }

    /**
     * Weigert de {@code npc} deze speler omdat hij al een ander spel speelt? Dan zegt de npc dat,
     * en geeft dit {@code true}.
     */
    public static boolean refuse(ServerPlayer p, Entity npc, String game) {
        if (!busyElsewhere(p, game)) return false;
        GuhQuests.say(p, npc, "quest.guhs.minigame.bezig");
        return true;
    }

    /** Vanaf nu wordt de speler bewaard, tot {@link #forget}. */
    public static void startKeeping(ServerPlayer p) {
        KEEPING.add(p.getUUID());
        // The player is filled up right away, so they start the game at full health and food.
        keep(p);
    }

    /** Houdt een bewaarde speler heel en verzadigd. */
    public static void keep(ServerPlayer p) {
        // Does nothing for players who are not marked, so it can be called for any player.
        if (!KEEPING.contains(p.getUUID())) return;
        p.setHealth(p.getMaxHealth());
        // 20 is a full food bar.
        p.getFoodData().setFoodLevel(20);
        p.getFoodData().setSaturation(5.0F);
    }

    /** De speler wordt niet meer bewaard. */
    public static void forget(ServerPlayer p) {
        KEEPING.remove(p.getUUID());
    }

    /** Geeft de speler iets: in de inventaris, of voor zijn voeten als die vol is. */
    public static void give(ServerPlayer p, ItemStack stack) {
        if (stack.isEmpty()) return;
        // A copy is handed over so the caller's stack is left unchanged.
        ItemStack s = stack.copy();
        // add can take part of the copy; only the part that did not fit is dropped.
        if (!p.getInventory().add(s) && !s.isEmpty()) {
            p.drop(s, false);
        }
    }

    /** Wie uitlogt wordt niet meer bewaard. */
    public static void register() {
        // The mark is cleared on logout, so a player who rejoins is kept again only after
        // startKeeping is called.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> KEEPING.remove(e.getEntity().getUUID()));
    }
}
