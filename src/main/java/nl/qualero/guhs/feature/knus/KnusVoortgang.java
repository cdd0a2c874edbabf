/*
 * Tracks each player's Knus progress on the server inside their saved quest data: lists of
 * discovered ids, named counters, and milestones tied to those counters. Collection and milestone
 * definitions sit in static maps keyed by id, and registering the same id again replaces the
 * earlier definition. hoogste is the only method that raises a counter. It pays out each milestone
 * once by recording the milestone's id in the "mijlpalen" list through ontdek.
 */
package nl.qualero.guhs.feature.knus;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.quest.GuhQuests;

/**
 * De voortgang van een speler in Knus: verzamelingen (welke dingen hij ontdekt heeft), tellers,
 * en mijlpalen die één keer een beloning geven zodra hun teller hoog genoeg is. Alles staat in
 * zijn opgeslagen quest-data onder {@link #KEY}.
 */
public final class KnusVoortgang {

    /**
     * Every list and the Tellers compound live together in one compound under this key, inside the
     * tag that GuhQuests.saved returns.
     */
    public static final String KEY = "guhs_knus";

    /** Een verzameling: op welk tabblad, welke dingen erin horen, en het icoon van elk ding. */
    public record Verzameling(String tab, String id, List<String> dingen, Function<String, ItemStack> icoon) {}

    /** Een mijlpaal: op welk tabblad, zijn teller, de drempel en de beloning. */
    public record Mijlpaal(String tab, String id, String teller, int drempel, Supplier<ItemStack> beloning) {}

    /**
     * Keyed by id alone, so the same id on two tabs overwrites the first definition.
     */
    private static final Map<String, Verzameling> VERZAMELINGEN = new ConcurrentHashMap<>();
    private static final Map<String, Mijlpaal> MIJLPALEN = new ConcurrentHashMap<>();

    private KnusVoortgang() {}

    public static void verzameling(String tab, String id, List<String> dingen, Function<String, ItemStack> icoon) {
        // List.copyOf takes an unmodifiable copy, so later changes to the caller's list do not
        // alter the definition. It also rejects null entries.
        VERZAMELINGEN.put(id, new Verzameling(tab, id, List.copyOf(dingen), icoon));
    }

    public static void mijlpaal(String tab, String id, String teller, int drempel, Supplier<ItemStack> beloning) {
        MIJLPALEN.put(id, new Mijlpaal(tab, id, teller, drempel, beloning));
    }

    private static CompoundTag data(ServerPlayer p) {
        CompoundTag q = GuhQuests.saved(p);
        // Puts an empty compound in place on first use, so every caller then gets the compound
        // stored under KEY.
        if (!q.contains(KEY)) q.put(KEY, new CompoundTag());
        return q.getCompoundOrEmpty(KEY);
    }

    /** De stand van een teller (0 als hij nog niet bestaat). */
    public static int teller(ServerPlayer p, String teller) {
        return data(p).getCompoundOrEmpty("Tellers").getIntOr(teller, 0);
    }

    /** Zet een teller op deze waarde als die hoger is, en geeft mijlpalen die nu bereikt zijn. */
    public static void hoogste(ServerPlayer p, String teller, int waarde) {
        CompoundTag d = data(p);
        CompoundTag tellers = d.getCompoundOrEmpty("Tellers");
        // Counters only rise. An equal or lower value returns before any milestone check, so a
        // counter at 5 given 3 stays at 5.
        if (waarde <= tellers.getIntOr(teller, 0)) return;
        tellers.putInt(teller, waarde);
        // Stored back because getCompoundOrEmpty hands out a new, unattached tag when Tellers is
        // missing. Without this line the first counter would be lost.
        d.put("Tellers", tellers);
        for (Mijlpaal m : MIJLPALEN.values()) {
            // ontdek returns true only the first time, so a milestone pays once. For example, with
            // a threshold of 10, raising the counter to 12 pays, and raising it later to 15 does
            // not.
            if (m.teller().equals(teller) && waarde >= m.drempel() && ontdek(p, "mijlpalen", m.id())) {
                ItemStack beloning = m.beloning().get();
                // Whatever does not fit into the inventory is dropped at the player rather than
                // lost.
                if (!p.getInventory().add(beloning)) p.drop(beloning, false);
                // The message key is built from the milestone id. For example, an id of eerste
                // gives gui.guhs.knus.mijlpaal.eerste.
                p.sendSystemMessage(Component.translatable("gui.guhs.knus.mijlpaal." + m.id()).withStyle(ChatFormatting.GOLD));
            }
        }
    }

    /** Heeft de speler dit ding van de verzameling ontdekt? */
    public static boolean heeft(ServerPlayer p, String verzameling, String id) {
        return ontdekt(p, verzameling).contains(id);
    }

    /** Ontdekt een ding; geeft true als het nieuw was. */
    public static boolean ontdek(ServerPlayer p, String verzameling, String id) {
        // Checking first ensures an id is never stored twice in the list.
        if (heeft(p, verzameling, id)) return false;
        CompoundTag d = data(p);
        ListTag l = d.getListOrEmpty(verzameling);
        l.add(StringTag.valueOf(id));
        // Stored back for the same reason as Tellers: a missing list comes back as a new empty
        // list that is not yet attached.
        d.put(verzameling, l);
        return true;
    }

    /** Alles wat de speler van deze verzameling ontdekt heeft, in volgorde van ontdekken. */
    public static Set<String> ontdekt(ServerPlayer p, String verzameling) {
        ListTag l = data(p).getListOrEmpty(verzameling);
        Set<String> uit = new LinkedHashSet<>();
        // The LinkedHashSet keeps discovery order and drops duplicates. An entry that is not a
        // string reads as an empty string.
        for (int i = 0; i < l.size(); i++) uit.add(l.getStringOr(i, ""));
        return uit;
    }
}
