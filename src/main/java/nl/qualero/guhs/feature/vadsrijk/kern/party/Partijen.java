/*
 * Keeps every party in static in-memory maps keyed by player UUID, with all members of a party
 * sharing one Party instance, plus a separate map of pending invitations from invitee to inviter.
 * The invite, accept, leave, kick, leadership and NPC methods change these maps and then call
 * veranderd. veranderd rewrites the saved tag through PartijenData.bewaar and then tells the
 * VERANDERD listeners. ruim breaks up a party once it has no members left, or one member and no
 * NPCs, and reports each dropped NPC on NPC_WEG. naarTag and uitTag turn the state into NBT and
 * back, but only parties with at least two members and no NPCs are stored.
 */
package nl.qualero.guhs.feature.vadsrijk.kern.party;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

/**
 * Partijen: kleine groepen spelers (en NPC's) met een leider, uitnodigingen en opslag.
 */
public final class Partijen {

    /**
     * Caps grootte(), which counts players and NPCs together, so a party of four players and one
     * NPC is already full.
     */
    public static final int MAX = 5;

    public static final class Party {

        /**
         * The constructor, verlaat, maakLeider, uitgelogd and uitTag each set this to a UUID taken
         * from leden.
         */
        public UUID leider;
        /**
         * Insertion order matters: verlaat promotes the earliest remaining member, and uitgelogd
         * promotes the first member who is online.
         */
        public final Set<UUID> leden = new LinkedHashSet<>();
        /** Aan de party gekoppelde NPC's. */
        public final Set<UUID> npcs = new LinkedHashSet<>();
        /** Profielnamen van de leden. */
        public final Map<UUID, String> namen = new HashMap<>();

        /**
         * The leader is a member from the start, so a new party has grootte() 1.
         */
        Party(UUID leider) {
            this.leider = leider;
            this.leden.add(leider);
        }

        /**
         * Totale grootte van de groep (leden + NPC's).
         */
        public int grootte() {
            return leden.size() + npcs.size();
        }

        public boolean vol() {
            return grootte() >= MAX;
        }
    }

    /**
     * Each member maps to the same Party instance, so zelfdeParty can compare with ==. NPC UUIDs
     * are never keys here, so partyVanNpc has to scan.
     */
    private static final Map<UUID, Party> VAN = new HashMap<>();
    /**
     * Holds at most one pending invite per invitee, so a newer invitation replaces the older
     * inviter.
     */
    private static final Map<UUID, UUID> UITNODIGINGEN = new HashMap<>(); // genodigde -> uitnodiger

    /** Luisteraars voor party-wijzigingen (null als een party uiteengevallen is). */
    public static final List<Consumer<Party>> VERANDERD = new CopyOnWriteArrayList<>();
    /** Luisteraars die horen dat een NPC aan de party onttrokken is. */
    public static final List<Consumer<UUID>> NPC_WEG = new CopyOnWriteArrayList<>();

    private Partijen() {}

    // -------- opvragen --------

    public static @Nullable Party party(ServerPlayer p) {
        return VAN.get(p.getUUID());
    }

    public static @Nullable Party partyVan(UUID id) {
        return VAN.get(id);
    }

    public static boolean zelfdeParty(ServerPlayer a, ServerPlayer b) {
        Party pa = VAN.get(a.getUUID());
        // The null check stops two players who are both without a party from counting as the same
        // party.
        return pa != null && pa == VAN.get(b.getUUID());
    }

    public static List<Party> alle() {
        // VAN.values() yields a party once per member. The set removes these repeats by identity,
        // so a three-member party appears once.
        return new ArrayList<>(new LinkedHashSet<>(VAN.values()));
    }

    /**
     * De speler zelf plus de leden van zijn party die online, in dezelfde wereld, in de
     * Vadsrijk en binnen {@code afstand} blokken zijn. Iemand zonder party krijgt
     * alleen zichzelf terug.
     */
    public static List<ServerPlayer> ledenInBuurt(ServerPlayer p, double afstand) {
        List<ServerPlayer> uit = new ArrayList<>();
        Party party = VAN.get(p.getUUID());
        if (party == null) {
            uit.add(p);
            return uit;
        }
        for (UUID id : party.leden) {
            ServerPlayer l = p.level().getServer().getPlayerList().getPlayer(id);
            if (l == null) continue;
            // The caller is always kept, even outside the Vadsrijk. Other members must share the
            // caller's level, be in the Vadsrijk and be no farther than afstand.
            if (l != p && (l.level() != p.level()
                    || !Vadsrijk.in(l)
                    || l.distanceTo(p) > afstand)) continue;
            uit.add(l);
        }
        return uit;
    }

    /**
     * Online leden van iemands party op de server, ongeacht wereld of afstand.
     */
    public static List<ServerPlayer> leden(ServerPlayer p) {
        Party party = VAN.get(p.getUUID());
        List<ServerPlayer> uit = new ArrayList<>();
        if (party == null) return uit;
        for (UUID id : party.leden) {
            ServerPlayer l = p.level().getServer().getPlayerList().getPlayer(id);
            if (l != null) uit.add(l);
        }
        return uit;
    }

    /** Wie iemand uitgenodigd heeft. */
    public static @Nullable UUID uitnodigingVan(UUID id) {
        return UITNODIGINGEN.get(id);
    }

    // -------- uitnodigen --------

    public static String nodigUit(ServerPlayer van, ServerPlayer naar) {
        if (van == naar) return "vadsrijk.kern.party.zelf";
        Party p = VAN.get(van.getUUID());
        // An inviter without a party can still invite, because accept creates the party. Fullness
        // is checked again at accept, since the party can fill up in between.
        if (p != null && p.vol()) return "vadsrijk.kern.party.vol";
        if (VAN.containsKey(naar.getUUID())) return "vadsrijk.kern.party.al_in_party";
        UITNODIGINGEN.put(naar.getUUID(), van.getUUID());
        return "vadsrijk.kern.party.uitgenodigd";
    }

    public static String accepteer(ServerPlayer p) {
        // The invitation is removed first, so it is used up even when accepting then fails because
        // p joined another party or the party is full.
        UUID van = UITNODIGINGEN.remove(p.getUUID());
        if (van == null) return "vadsrijk.kern.party.geen_uitnodiging";
        if (VAN.containsKey(p.getUUID())) return "vadsrijk.kern.party.al_in_party";
        // This is the party the inviter is in now, which need not be one they lead.
        Party party = VAN.get(van);
        if (party != null && party.vol()) return "vadsrijk.kern.party.vol";
        // The inviter becomes leader of a new party. Their name is stored only if they are online,
        // otherwise namen() later shows "?".
        if (party == null) {
            party = new Party(van);
            VAN.put(van, party);
            ServerPlayer v = p.level().getServer().getPlayerList().getPlayer(van);
            if (v != null) party.namen.put(van, v.getGameProfile().name());
        }
        party.leden.add(p.getUUID());
        party.namen.put(p.getUUID(), p.getGameProfile().name());
        VAN.put(p.getUUID(), party);
        veranderd(party);
        return "vadsrijk.kern.party.erbij";
    }

    public static String weiger(ServerPlayer p) {
        UUID van = UITNODIGINGEN.remove(p.getUUID());
        return van == null ? "vadsrijk.kern.party.geen_uitnodiging" : "vadsrijk.kern.party.geweigerd";
    }

    // -------- verlaten / beheren --------

    /** Verlaat de party; een lege of eenlinge party zonder NPC's valt uiteen. Oude leider -> nieuwe leider. */
    public static void verlaat(UUID id) {
        // The player is removed from VAN and from pending invites before the null check, so this
        // also clears a stale invite for someone without a party.
        Party party = VAN.remove(id);
        UITNODIGINGEN.remove(id);
        if (party == null) return;
        party.leden.remove(id);
        // Example: members A (leader), B, C; A leaves, so B becomes leader because B is first in
        // join order.
        if (party.leider.equals(id) && !party.leden.isEmpty())
            party.leider = party.leden.iterator().next();
        ruim(party);
    }

    /** Een lid verwijderen (alleen door de leider). */
    public static String verwijder(ServerPlayer leider, UUID wie) {
        Party party = VAN.get(leider.getUUID());
        if (party == null) return "vadsrijk.kern.party.geen_party";
        if (!party.leider.equals(leider.getUUID())) return "vadsrijk.kern.party.niet_leider";
        if (wie.equals(leider.getUUID())) return "vadsrijk.kern.party.zelf_weg";
        // NPCs are checked before players, so a leader can kick either one with the same command.
        if (party.npcs.contains(wie)) { // een party-gekoppelde NPC, geen speler
            verwijderNpc(wie);
            return "vadsrijk.kern.party.verwijderd";
        }
        if (!party.leden.contains(wie)) return "vadsrijk.kern.party.geen_lid";
        verlaat(wie);
        return "vadsrijk.kern.party.verwijderd";
    }

    /** Het leiderschap overdragen (alleen door de leider). */
    public static String maakLeider(ServerPlayer leider, UUID wie) {
        Party party = VAN.get(leider.getUUID());
        if (party == null) return "vadsrijk.kern.party.geen_party";
        if (!party.leider.equals(leider.getUUID())) return "vadsrijk.kern.party.niet_leider";
        // Handing leadership to yourself counts as "not a member" and changes nothing.
        if (!party.leden.contains(wie) || wie.equals(leider.getUUID())) return "vadsrijk.kern.party.geen_lid";
        party.leider = wie;
        veranderd(party);
        return "vadsrijk.kern.party.nieuwe_leider";
    }

    /** Iemand logt uit: de uitnodiging vervalt; is hij leider, dan gaat het leiderschap
     *  naar een ander online lid. */
    public static void uitgelogd(MinecraftServer server, UUID id) {
        // Only the invite addressed to this player is dropped. Invites they sent to others stay
        // pending.
        UITNODIGINGEN.remove(id);
        Party party = VAN.get(id);
        // Players who are not leader stay in the party while offline.
        if (party == null || !party.leider.equals(id)) return;
        // de leider logt uit → overdracht aan een ander online lid
        for (UUID l : party.leden) {
            if (!l.equals(id) && server.getPlayerList().getPlayer(l) != null) {
                party.leider = l;
                veranderd(party);
                return;
            }
        }
    }

    // -------- NPC's --------

    public static Party maakParty(ServerPlayer p) {
        // Returns the existing party unchanged if there is one. A newly made one-member party is
        // neither saved nor reported here.
        Party party = VAN.get(p.getUUID());
        if (party == null) {
            party = new Party(p.getUUID());
            party.namen.put(p.getUUID(), p.getGameProfile().name());
            VAN.put(p.getUUID(), party);
        }
        return party;
    }

    /** @return foutmelding, of de vertaalsleutel bij succes ("vadsrijk.kern.party.erbij"). */
    public static String voegNpcToe(ServerPlayer p, UUID npc) {
        Party party = VAN.get(p.getUUID());
        // Checked before maakParty, because a freshly made party of one can never be full.
        if (party != null && party.vol()) return "vadsrijk.kern.party.vol";
        party = maakParty(p);
        // Adding an NPC that is already in the set changes nothing, but veranderd still saves and
        // notifies.
        party.npcs.add(npc);
        veranderd(party);
        return "vadsrijk.kern.party.erbij";
    }

    public static @Nullable Party partyVanNpc(UUID npc) {
        // VAN.values() visits a party once per member, so the same party may be checked more than
        // once before a match is found.
        for (Party p : VAN.values()) if (p.npcs.contains(npc)) return p;
        return null;
    }

    /** NPC uit zijn party halen. */
    public static void verwijderNpc(UUID npc) {
        Party party = partyVanNpc(npc);
        if (party == null) return;
        party.npcs.remove(npc);
        // Listeners hear about this NPC before ruim, and ruim may then report the remaining NPCs
        // if the party breaks up.
        NPC_WEG.forEach(c -> c.accept(npc));
        ruim(party);
    }

    private static void ruim(Party party) {
        // Example: a lone leader with one NPC removes it, which leaves 1 member and 0 NPCs, so the
        // party breaks up. With the NPC still present it stays.
        if (party.leden.isEmpty() || (party.leden.size() == 1 && party.npcs.isEmpty())) {
            // een lege of eenlinge party valt uiteen; ook de NPC's gaan eruit
            for (UUID l : party.leden) VAN.remove(l);
            party.leden.clear();
            // The set is copied so the listener loop runs over a list that survives the clear.
            List<UUID> npcs = new ArrayList<>(party.npcs);
            party.npcs.clear();
            for (UUID n : npcs) NPC_WEG.forEach(c -> c.accept(n));
            // VERANDERD listeners receive null to signal that a party was broken up.
            veranderd(null);
        } else {
            veranderd(party);
        }
    }

    private static void veranderd(@Nullable Party party) {
        // Saving comes before the listeners. If no PartijenData is loaded, bewaar does nothing and
        // only the listeners run.
        PartijenData.bewaar();
        VERANDERD.forEach(c -> c.accept(party));
    }

    // -------- persistentie --------

    public static void wisAlles() {
        // Listeners are not notified and nothing is saved.
        VAN.clear();
        UITNODIGINGEN.clear();
    }

    /** De huidige stand: elke party met minstens twee leden. */
    public static CompoundTag naarTag() {
        CompoundTag t = new CompoundTag();
        ListTag lijst = new ListTag();
        for (Party p : alle()) {
            // One-player parties, for example a player with NPCs, are not written, and NPC sets
            // are never stored.
            if (p.leden.size() < 2) continue;
            CompoundTag pt = new CompoundTag();
            pt.store("leider", UUIDUtil.CODEC, p.leider);
            ListTag leden = new ListTag();
            CompoundTag namen = new CompoundTag();
            for (UUID id : p.leden) {
                leden.add(UUIDUtil.CODEC.encodeStart(
                        NbtOps.INSTANCE, id).getOrThrow());
                String n = p.namen.get(id);
                // Members without a known name are left out. namen() shows "?" for them.
                if (n != null) namen.putString(id.toString(), n);
            }
            pt.put("leden", leden);
            pt.put("namen", namen);
            lijst.add(pt);
        }
        t.put("partijen", lijst);
        return t;
    }

    /** Laad de partijen uit de tag. */
    public static void uitTag(CompoundTag t) {
        wisAlles();
        for (Tag x : t.getListOrEmpty("partijen")) {
            if (!(x instanceof CompoundTag pt)) continue;
            UUID leider = pt.read("leider", UUIDUtil.CODEC).orElse(null);
            List<UUID> leden = new ArrayList<>();
            for (Tag l : pt.getListOrEmpty("leden")) {
                UUIDUtil.CODEC.parse(
                        NbtOps.INSTANCE, l).result().ifPresent(id -> {
                    // A UUID already placed in an earlier party from the tag, or repeated in this
                    // list, is skipped, so each player ends up in at most one party.
                    if (!VAN.containsKey(id) && !leden.contains(id)) leden.add(id);
                });
            }
            if (leden.size() < 2) continue; // een eenling is geen party
            // A missing or non-member leader falls back to the first listed member.
            if (leider == null || !leden.contains(leider)) leider = leden.get(0);
            Party p = new Party(leider);
            // Clears the entry the constructor added, so member order follows the saved list
            // instead of putting the leader first.
            p.leden.clear();
            for (UUID id : leden) {
                p.leden.add(id);
                VAN.put(id, p);
            }
            CompoundTag namen = pt.getCompoundOrEmpty("namen");
            // Each valid UUID key in the names tag is copied, including ones that are not in
            // leden.
            for (String k : namen.keySet()) {
                try {
                    p.namen.put(UUID.fromString(k), namen.getStringOr(k, "?"));
                } catch (IllegalArgumentException ignored) {
                    // ongeldige UUID — overslaan
                }
            }
        }
    }

    public static Map<UUID, String> namen(Party p) {
        Map<UUID, String> m = new LinkedHashMap<>();
        // Entries follow join order, and "?" stands in for any member without a stored name.
        for (UUID id : p.leden) m.put(id, p.namen.getOrDefault(id, "?"));
        return m;
    }
}
