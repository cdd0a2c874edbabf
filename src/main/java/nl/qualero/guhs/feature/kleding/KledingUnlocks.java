/*
 * Keeps a player's unlocked clothing pieces as a list of string ids under one key in the data that
 * GuhQuests.saved returns. heeft, ontgrendel and wis all work on that one list, and ids copies it
 * into a new Java list on every call.
 */
package nl.qualero.guhs.feature.kleding;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.entity.player.Player;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.quest.GuhQuests;

/** Welke kledingstukken een speler heeft ontgrendeld — een lijst van id's in de opgeslagen spelerdata. */
public final class KledingUnlocks {

    /**
     * Key of the string list inside the saved player data; wis removes the whole entry.
     */
    public static final String KEY = "guhs_kleding";

    private KledingUnlocks() {}

    /**
     * Builds the full id list on each call, so every check walks all unlocked ids.
     */
    public static boolean heeft(Player player, GuhClothes stuk) {
        return ids(player).contains(stuk.id());
    }

    /** Ontgrendelt een stuk, zonder feest. Geeft false als de speler het al had. */
    public static boolean ontgrendel(Player player, GuhClothes stuk) {
        if (heeft(player, stuk)) return false;
        // When the key is missing, the returned list is not yet attached to the data, so it is
        // put back.
        ListTag lijst = GuhQuests.saved(player).getListOrEmpty(KEY);
        lijst.add(StringTag.valueOf(stuk.id()));
        GuhQuests.saved(player).put(KEY, lijst);
        return true;
    }

    /** Wist alle ontgrendelde kleding van de speler. */
    public static void wis(Player player) {
        GuhQuests.saved(player).remove(KEY);
    }

    public static List<String> ids(Player player) {
        ListTag lijst = GuhQuests.saved(player).getListOrEmpty(KEY);
        List<String> out = new ArrayList<>();
        // An entry that can't be read as a string takes the given default, so the result always
        // has as many entries as the stored list.
        for (int i = 0; i < lijst.size(); i++) out.add(lijst.getStringOr(i, ""));
        return out;
    }
}
