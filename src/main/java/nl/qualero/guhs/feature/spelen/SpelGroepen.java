/*
 * Keeps a map of game groups in memory, keyed by id and filled through groep, which other code
 * looks up with van. It also records, per player, which groups and structures they have visited.
 * Visits are stored as string lists in the player's quest data under two fixed keys. voegToe goes
 * through bevat first, so each id appears at most once in a list.
 */
package nl.qualero.guhs.feature.spelen;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.bio.Bio;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * De spelgroepen van het spelmenu: per groep zijn tijdperk, icoon, structuur, spelleider en de
 * scoreborden van zijn spellen; en welke groepen en structuren een speler al bezocht heeft.
 */
public final class SpelGroepen {

    /** Waar een groep bij hoort in het menu. */
    public enum Tijdperk { GROTE_GUHSPELEN, GUHPIXEL }

    /** Een spelgroep; {@code structuur} kan null zijn als de groep geen eigen gebouw heeft. */
    public record Groep(String id, Tijdperk tijdperk, Supplier<ItemStack> icoon, @Nullable String structuur,
            GuhNpcEntity.Kind npc, List<String> spellen) {}

    /** Bezochte groepen in de quest-data. */
    public static final String BEZOCHT = "guhs_spelgroepen_bezocht";
    /** Bezochte structuren in de quest-data. */
    public static final String STRUCTUREN = "guhs_spelgroepen_structuren";

    /**
     * A concurrent map, so registering and looking up groups can happen from different threads
     * without external locking.
     */
    private static final Map<String, Groep> GROEPEN = new ConcurrentHashMap<>();

    private SpelGroepen() {}

    /** Meldt een groep aan (een groep met hetzelfde id wordt vervangen). */
    public static void groep(Groep g) {
        // A later call with the same id overwrites the earlier group, with no warning.
        GROEPEN.put(g.id(), g);
    }

    @Nullable
    public static Groep van(String id) {
        // Returns null for an id that was never registered, so callers must check.
        return GROEPEN.get(id);
    }

    /** Het icoon guhs:{@code id}, of {@code standIn} als de mod dat voorwerp niet heeft. */
    public static Supplier<ItemStack> icoon(String id, Item standIn) {
        // The supplier resolves the item each time it is called and builds a new stack, so every
        // caller gets its own ItemStack.
        return () -> new ItemStack(Bio.item(id, standIn));
    }

    /** De speler bezocht deze groep. */
    public static void bezoek(ServerPlayer p, String groep) {
        // Recording the same group twice is a no-op because of the check in voegToe.
        voegToe(p, BEZOCHT, groep);
    }

    /** De speler bezocht deze structuur. */
    public static void bezoekStructuur(ServerPlayer p, String structuur) {
        voegToe(p, STRUCTUREN, structuur);
    }

    public static boolean structuurBezocht(ServerPlayer p, String structuur) {
        return bevat(p, STRUCTUREN, structuur);
    }

    private static boolean bevat(ServerPlayer p, String key, String id) {
        // A missing key reads as an empty list, so a player who visited nothing gets false.
        ListTag l = GuhQuests.saved(p).getListOrEmpty(key);
        // Linear scan over the stored strings. An entry that is not a string reads as the default
        // value and is compared as that.
        for (int i = 0; i < l.size(); i++) if (id.equals(l.getStringOr(i, ""))) return true;
        return false;
    }

    private static void voegToe(ServerPlayer p, String key, String id) {
        // Skipping duplicates keeps each list a set of ids even when a visit is reported every
        // tick.
        if (bevat(p, key, id)) return;
        ListTag l = GuhQuests.saved(p).getListOrEmpty(key);
        l.add(StringTag.valueOf(id));
        // The list is written back under the key so it is stored even when the player had no list
        // there before.
        GuhQuests.saved(p).put(key, l);
    }
}
