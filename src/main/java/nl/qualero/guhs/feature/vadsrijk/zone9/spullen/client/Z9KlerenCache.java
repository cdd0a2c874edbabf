package nl.qualero.guhs.feature.vadsrijk.zone9.spullen.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.vadsrijk.zone9.spullen.Z9Kleren;
import nl.qualero.guhs.feature.vadsrijk.zone9.spullen.Z9KlerenPayloads;

/** Client-kant: het uiterlijk per speler (gelezen door de kleren-laag) en de eigen kledingkast. */
public final class Z9KlerenCache {
    /**
     * Keyed by player UUID. Each tag is the last appearance the server sent for that player.
     */
    private static final Map<UUID, CompoundTag> UITERLIJK =
        new ConcurrentHashMap<>();
    /**
     * Shared fallback for every unknown player and for the empty cupboard, so it must never be
     * modified.
     */
    private static final CompoundTag LEEG = new CompoundTag();
    private static CompoundTag kast = LEEG;

    private Z9KlerenCache() {}

    /** Een rij in het kledingkast-tabblad. */
    public record Rij(Component naam, Component regel, boolean heb, boolean aan, Runnable klik) {}

    static void zet(UUID u, CompoundTag t) { UITERLIJK.put(u, t); }
    static void kast(CompoundTag t) { kast = t; }
    static void wis() { UITERLIJK.clear(); kast = LEEG; }

    static CompoundTag van(UUID u) { return UITERLIJK.getOrDefault(u, LEEG); }

    /** Of de speler dit stuk nu leent. */
    public static boolean leent(UUID u, String id) {
        String l = van(u).getStringOr("leen", "");
        // "leen" holds a comma-separated list of ids. The empty case is checked first because
        // splitting "" yields one empty element.
        return !l.isEmpty() && List.of(l.split(",")).contains(id);
    }

    /** Wat iemand op deze plek draagt; geleende stukken gaan voor de eigen keuze. */
    static String aan(UUID u, Z9Kleren.Plek plek) {
        CompoundTag t = van(u);
        // Loans are scanned in list order, and the first lent piece for this slot wins over the
        // stored choice.
        for (String id : t.getStringOr("leen", "").split(",")) {
            Z9Kleren.Stuk s = Z9Kleren.STUKKEN.get(id);
            if (s != null && s.plek() == plek) return id;
        }
        // The player's own choice is stored under the slot id.
        return t.getStringOr(plek.id(), "");
    }

    /** Het eerste geleende hoofdstuk, of leeg. */
    static String hoed(UUID u) {
        for (String id : van(u).getStringOr("leen", "").split(",")) {
            if (Z9Kleren.HOOFD.containsKey(id)) return id;
        }
        return "";
    }

    /**
     * "heeft" maps a piece id to true when it is owned. A missing entry means not owned.
     */
    private static boolean heb(String id) { return kast.getCompoundOrEmpty("heeft").getBooleanOr(id, false); }

    /** Het tabblad is zichtbaar als de kast open staat of als er minstens één stuk in bezit is. */
    public static boolean tabZichtbaar() {
        return kast.getBooleanOr("open", false) || Z9Kleren.STUKKEN.keySet().stream().anyMatch(Z9KlerenCache::heb);
    }

    /** De keuzerijen van de kast; rug-stukken krijgen geen rij. */
    public static List<Rij> rijen() {
        List<Rij> l = new ArrayList<>();
        var mc = Minecraft.getInstance();
        if (mc.player == null) return l;
        CompoundTag nu = van(mc.player.getUUID());
        for (Z9Kleren.Stuk s : Z9Kleren.STUKKEN.values()) {
            boolean heb = heb(s.id());
            // Pieces that are not owned only get a row while the cupboard is "open".
            if (s.plek() == Z9Kleren.Plek.RUG || !(heb || kast.getBooleanOr("open", false))) continue;
            // "aan" reflects only the stored choice. A lent piece does not mark its row as worn.
            boolean aan = nu.getStringOr(s.plek().id(), "").equals(s.id());
            // Owned pieces show the ".grap" line and others show ".bron".
            l.add(new Rij(Component.translatable(s.naamKey()), Component.translatable(s.naamKey() + (heb ? ".grap" : ".bron")), heb, aan,
                () -> ClientPacketDistributor.sendToServer(
                    new Z9KlerenPayloads.Kies(s.plek().id(), aan ? "" : s.id()))));
        }
        return l;
    }
}
