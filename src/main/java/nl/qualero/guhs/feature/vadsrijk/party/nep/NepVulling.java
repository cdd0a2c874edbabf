package nl.qualero.guhs.feature.vadsrijk.party.nep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen;
import nl.qualero.guhs.feature.vadsrijk.party.DungeonWachtrij;
import nl.qualero.guhs.feature.vadsrijk.party.Wachtrijen;

/** Vult dungeon-wachtrijen met nep-spelers: staat de groep echte spelers in een rij lang genoeg
 * ongewijzigd, dan komen er nep-leden bij - eerst een tank, dan een heler, de rest schade. */
public final class NepVulling {
    /** Hoe lang (in ticks) de echte spelers in een rij ongewijzigd moeten staan voor er opgevuld wordt. */
    public static int VUL_TICKS = 1200;

    private NepVulling() {}

    /**
     * Per queue key, the set of real players seen last time. SINDS holds the game time at which
     * that set last changed.
     */
    private static final Map<String, Set<UUID>> ECHT = new HashMap<>();
    private static final Map<String, Long> SINDS = new HashMap<>();

    /** De nep-leden die in een rij staan, nog niet binnengehaald. */
    static final Map<UUID, DungeonWachtrij.NepLid> WACHTEND = new LinkedHashMap<>();

    public static void tick(MinecraftServer server) {
        // Runs once every 20 server ticks, so a queue fills up to 19 ticks after VUL_TICKS has
        // passed.
        if (server.getTickCount() % 20 != 0) return;
        tick(server, server.overworld().getGameTime(), false);
    }

    /** Houdt per rij bij sinds wanneer de echte spelers gelijk staan en vult op wat lang genoeg wacht.
     * {@code nuVullen} slaat de wachttijd over. Geeft het aantal toegevoegde nep-leden terug. */
    public static int tick(MinecraftServer server, long nu, boolean nuVullen) {
        DungeonWachtrij rij = Wachtrijen.DUNGEON;
        if (rij == null) return 0;
        int erbij = 0;
        Map<String, List<UUID>> rijen = rij.rijen();
        // Forget queues that no longer exist, so both maps only hold keys of current queues.
        ECHT.keySet().retainAll(rijen.keySet());
        SINDS.keySet().retainAll(rijen.keySet());
        for (Map.Entry<String, List<UUID>> e : rijen.entrySet()) {
            String d = e.getKey();
            Set<UUID> echt = new HashSet<>();
            for (UUID id : e.getValue()) if (!rij.isNep(id)) echt.add(id);
            // A queue with no real players never fills and loses its timer.
            if (echt.isEmpty()) { ECHT.remove(d); SINDS.remove(d); continue; }
            // Any real player joining or leaving restarts the wait. Order within the queue does
            // not matter.
            if (!echt.equals(ECHT.get(d))) { ECHT.put(d, echt); SINDS.put(d, nu); }
            // Example: with VUL_TICKS 1200 and SINDS 5000, the queue still waits at time 6180 and
            // fills from 6200.
            if (!nuVullen && nu - SINDS.getOrDefault(d, nu) < VUL_TICKS) continue;
            // The full member list is passed, fake members included, so they take up places.
            erbij += vul(server, rij, d, e.getValue(), echt);
        }
        // Nep-leden die in geen enkele rij meer staan, vallen uit de wachtlijst.
        Map<String, List<UUID>> nuRijen = rij.rijen();
        // Uses a fresh read of the queues, so fake members added in this tick are kept.
        WACHTEND.keySet().removeIf(wachtendId -> nuRijen.values().stream().noneMatch(l -> l.contains(wachtendId)));
        return erbij;
    }

    /** Vult een rij met nep-leden tot de groepsgrootte. */
    static int vul(MinecraftServer server, DungeonWachtrij rij, String d, List<UUID> ids, Set<UUID> echt) {
        // If the queue is busy, the config is off, or any real player may not see fake players,
        // nothing is added.
        if (rij.bezet(d) || !mag(echt)) return 0;
        // De npc's in de party's van de echte spelers nemen ook een plek in.
        int npcs = 0;
        Set<Partijen.Party> gezien = new HashSet<>();
        for (UUID id : echt) {
            Partijen.Party p = Partijen.partyVan(id);
            if (p != null && gezien.add(p)) npcs += p.npcs.size();
        }
        // Example: a group maximum of 5, three queued members and one party npc leave one open
        // place. Zero or less adds nothing.
        int open = rij.groepMax() - ids.size() - npcs;
        if (open <= 0) return 0;
        Set<NepRol> er = new HashSet<>();
        for (UUID id : ids) {
            // Rollen die al gedekt zijn: door wachtende nep-leden of door de klasse van een speler.
            DungeonWachtrij.NepLid l = WACHTEND.get(id);
            // Offline real players cover no role, so their role may be handed out again.
            if (l != null) er.add(l.rol());
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null) {
                String k = Spelers.data(p).klasse;
                for (NepRol r : NepRol.values()) if (r.klasse.equals(k)) er.add(r);
            }
        }
        RandomSource r = server.overworld().getRandom();
        // Geen naam dubbel met bestaande of wachtende nep-spelers.
        Set<String> bezet = new HashSet<>();
        for (NepSpeler n : NepSpelers.alle()) bezet.add(n.naam());
        for (DungeonWachtrij.NepLid l : WACHTEND.values()) bezet.add(l.naam());
        List<DungeonWachtrij.NepLid> nieuw = new ArrayList<>();
        for (int i = 0; i < open; i++) {
            // Each chosen role counts as covered. With nothing covered, three places become tank,
            // healer and damage.
            NepRol rol = !er.contains(NepRol.TANK) ? NepRol.TANK
                : !er.contains(NepRol.HELER) ? NepRol.HELER : NepRol.SCHADE;
            er.add(rol);
            String naam = NepNamen.naam(r, bezet);
            // Also keeps names unique within this batch.
            bezet.add(naam);
            nieuw.add(new DungeonWachtrij.NepLid(UUID.randomUUID(), naam, rol));
        }
        // Members are only tracked once the queue accepts them. A refused batch leaves no trace.
        if (!rij.voegNepToe(d, nieuw)) return 0;
        for (DungeonWachtrij.NepLid l : nieuw) WACHTEND.put(l.id(), l);
        for (UUID id : echt) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null) p.sendSystemMessage(Component.translatable("vadsrijk.party.nep.gevuld",
                nieuw.size(), rij.naam(d)).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        return nieuw.size();
    }

    /** Of opvullen mag: nep-spelers staan aan en elke echte speler mag ze zien. */
    public static boolean mag(Set<UUID> echt) {
        // With an empty set only the config decides.
        if (!NepConfig.aan()) return false;
        for (UUID id : echt) if (!NepSpelers.magZien(id)) return false;
        return true;
    }

    @Nullable public static DungeonWachtrij.NepLid lid(UUID id) { return WACHTEND.get(id); }

    public static List<NepSpeler> binnen(String dungeon, List<ServerPlayer> wie, List<UUID> nep) {
        List<NepSpeler> uit = new ArrayList<>();
        // With no players nothing is removed, so the members stay waiting.
        if (wie.isEmpty()) return uit;
        // Only spawned members advance the turn: three members and two players go to the first,
        // second, then first player again.
        int i = 0;
        for (UUID id : nep) {
            // Each member leaves the waiting list even when nothing spawns for it, because the
            // config is off or the player is in no server level.
            DungeonWachtrij.NepLid l = WACHTEND.remove(id);
            if (l == null) continue;
            if (!NepConfig.aan()) continue;
            // De nep-leden verschijnen om de beurt naast een van de echte spelers.
            ServerPlayer p = wie.get(i++ % wie.size());
            if (!(p.level() instanceof ServerLevel sl)) continue;
            // At most one block off in x and z, at the player's height.
            Vec3 pos = p.position().add(sl.getRandom().nextDouble() * 2 - 1, 0, sl.getRandom().nextDouble() * 2 - 1);
            NepSpeler n = NepSpelers.spawn(sl, pos, l.rol(), Spelers.level(p), l.naam(), l.id());
            n.eigenaar = p.getUUID();
            n.dungeon = dungeon;
            for (ServerPlayer w : wie) n.groep.add(w.getUUID());
            NepSpelers.zeg(n, NepNamen.zeg("vullen", sl.getRandom()));
            uit.add(n);
        }
        return uit;
    }

    /** Wist alle bijgehouden rijen en wachtende nep-leden. */
    public static void wisAlles() {
        ECHT.clear();
        SINDS.clear();
        WACHTEND.clear();
    }
}
