/*
 * Game tests for the Vadsrijk party system: invitations and leadership, saving and loading
 * parties, recruiting and expiring nep-spelers, and filling a dungeon queue with nep-spelers after
 * a wait. Parties, nep-spelers, queue filling and the test switches all live in static state
 * shared across the batch. Each test therefore sets the switches it needs, runs its assertions
 * inside try, and always resets everything through opruimen in finally, so one failing test cannot
 * leak a party or a nep-speler into the next. TestRij serves as the dungeon queue in the queue
 * tests, so the tests can read exactly which UUIDs were queued.
 */
package nl.qualero.guhs.feature.vadsrijk.party;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.hud.PartyFrames;
import nl.qualero.guhs.feature.vadsrijk.hud.UHudPayloads;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen;
import nl.qualero.guhs.feature.vadsrijk.kern.party.PartijenData;
import nl.qualero.guhs.feature.vadsrijk.party.nep.NepConfig;
import nl.qualero.guhs.feature.vadsrijk.party.nep.NepRol;
import nl.qualero.guhs.feature.vadsrijk.party.nep.NepSpeler;
import nl.qualero.guhs.feature.vadsrijk.party.nep.NepSpelers;
import nl.qualero.guhs.feature.vadsrijk.party.nep.NepVulling;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

public class VadsrijkPartyGameTests {

    /**
     * Every test here runs in this one batch, which is why opruimen must reset all shared state
     * before the next test starts.
     */
    private static final String BATCH = "vadsrijk_w_party";

    /** De test-wachtrij: noteert wat er in komt; geen dungeon is ooit bezet. */
    static final class TestRij implements DungeonWachtrij {
        /**
         * Maps dungeon name to queued UUIDs. Because it is insertion-ordered, rijVan returns the
         * first dungeon added when a player sits in several queues.
         */
        final Map<String, List<UUID>> rijen = new LinkedHashMap<>();
        /**
         * Holds only UUIDs added through voegNepToe. isNep answers from this set, so players
         * queued through partyInRij are never counted as nep.
         */
        final Set<UUID> nep = new HashSet<>();
        /**
         * Records which dungeon a player is inside. The tests fill this by hand, and dungeonVan
         * reads it.
         */
        final Map<UUID, String> binnen = new HashMap<>();

        @Override public List<String> dungeons() { return List.of("test"); }
        @Override public Component naam(String dungeon) { return Component.literal("Testgrot"); }
        /**
         * Appends the UUID of every given member without checking for duplicates, so queueing the
         * same group twice lists them twice. Returning null means success, so queueing never fails
         * here.
         */
        @Override public @Nullable Component partyInRij(ServerPlayer leider, List<ServerPlayer> leden, String dungeon) {
            List<UUID> r = rijen.computeIfAbsent(dungeon, d -> new ArrayList<>());
            for (ServerPlayer p : leden) r.add(p.getUUID());
            return null;
        }
        /**
         * Linear scan over all queues; returns null when the player is in none of them.
         */
        @Override public @Nullable String rijVan(UUID speler) {
            for (Map.Entry<String, List<UUID>> e : rijen.entrySet()) {
                if (e.getValue().contains(speler)) return e.getKey();
            }
            return null;
        }
        @Override public Map<String, List<UUID>> rijen() { return rijen; }
        /**
         * One real player plus three nep-spelers reaches this limit, which is why
         * rijGevuldNaWachten expects 3 added, and instellingUitGeenVulling expects 2 added for two
         * real players.
         */
        @Override public int groepMax() { return 4; }
        /**
         * Never reports a dungeon as occupied, so the filling tests cannot be held up by that
         * check.
         */
        @Override public boolean bezet(String dungeon) { return false; }
        @Override public boolean isNep(UUID id) { return nep.contains(id); }
        /**
         * Marks each nep member and appends it to the same queue list as real players, so queue
         * sizes count both kinds; it always reports success.
         */
        @Override public boolean voegNepToe(String dungeon, List<NepLid> l) {
            for (NepLid n : l) {
                nep.add(n.id());
                rijen.computeIfAbsent(dungeon, d -> new ArrayList<>()).add(n.id());
            }
            return true;
        }
        @Override public @Nullable String dungeonVan(UUID speler) { return binnen.get(speler); }
    }

    /**
     * For each player: leave any party and switch their nep-speler setting back on. Then remove
     * all nep-spelers, clear the filling state, restore the queue bridge and switch off every test
     * flag, including setting NepConfig.TEST back to null.
     */
    private static void opruimen(ServerPlayer... wie) {
        for (ServerPlayer p : wie) {
            Partijen.verlaat(p.getUUID());
            NepSpelers.zetStand(p.getUUID(), true);
        }
        NepSpelers.allemaalWeg(false);
        NepVulling.wisAlles();
        DungeonRijBrug.herstel();
        Wachtrijen.TEST = false;
        NepSpelers.TEST = false;
        NepConfig.TEST = null;
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void partyBewaardEnGeladen(GameTestHelper helper) {
        ServerPlayer a = GuhMockPlayer.of(helper);
        ServerPlayer b = GuhMockPlayer.of(helper);
        ServerPlayer c = GuhMockPlayer.of(helper);
        MinecraftServer s = helper.getLevel().getServer();
        try {
            // Invite then accept, once per member, so the join order is a, b, c.
            Partijen.nodigUit(a, b); Partijen.accepteer(b);
            Partijen.nodigUit(a, c); Partijen.accepteer(c);
            // Results are message keys, so the checks look only at the ending of the key.
            helper.assertTrue(Partijen.maakLeider(a, b.getUUID()).endsWith("nieuwe_leider"),
                "a hands the lead to b");
            // One party holding three members must produce exactly one entry in the "partijen"
            // list.
            CompoundTag tag = Partijen.naarTag();
            helper.assertTrue(tag.getListOrEmpty("partijen").size() == 1, "one party in the tag");
            // de SavedData-momentopname staat op elke wijziging nu ook al klaar
            helper.assertTrue(PartijenData.snapshot().toString().equals(tag.toString()),
                "the SavedData snapshot is refreshed at every change");
            // simuleer een herstart: alles weg, uit de tag terug
            Partijen.wisAlles();
            // After wisAlles no lookup finds a party, just as in a server without loaded data.
            helper.assertTrue(Partijen.party(a) == null, "cleared (as after a restart)");
            Partijen.uitTag(tag);
            Partijen.Party p = Partijen.party(a);
            // Identity comparison: all three members must resolve to one and the same restored
            // Party object, not to three equal copies.
            helper.assertTrue(p != null && p == Partijen.party(b) && p == Partijen.party(c),
                "the party is back with all three");
            helper.assertTrue(p.leider.equals(b.getUUID()), "b is still the leader");
            helper.assertTrue(b.getGameProfile().name().equals(p.namen.get(b.getUUID())),
                "the names are saved (for offline members)");
            // Copied into a list so that List.equals compares order element by element against a,
            // b, c.
            helper.assertTrue(new ArrayList<>(p.leden).equals(List.of(a.getUUID(), b.getUUID(), c.getUUID())),
                "join order kept");
            // b logt uit -> blijft lid, b -> a
            Partijen.uitgelogd(s, b.getUUID());
            // A member who logs out keeps their place, but leadership moves on; here it passes
            // from b to a.
            helper.assertTrue(Partijen.party(b) == p && p.leider.equals(a.getUUID()),
                "b stays a member, a leads now");
        } finally {
            opruimen(a, b, c);
        }
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void uitnodigenAccepterenWeigeren(GameTestHelper helper) {
        ServerPlayer a = GuhMockPlayer.of(helper);
        ServerPlayer b = GuhMockPlayer.of(helper);
        try {
            Wachtrijen.TEST = true; // alle leden tellen mee, ook buiten Vadsrijk
            // Opens a pending invitation for b, keyed by b's UUID and pointing at a.
            helper.assertTrue(Partijen.nodigUit(a, b).endsWith("uitgenodigd"), "a invites b");
            helper.assertTrue(a.getUUID().equals(Partijen.uitnodigingVan(b.getUUID())),
                "the invitation is open");
            // b's tab meldt de uitnodiging
            CompoundTag st = PartyDienst.staat(b);
            // The tab state carries the inviter's name under "uitnodiging"; the empty default
            // makes the check fail when the key is absent.
            helper.assertTrue(st.getStringOr("uitnodiging", "").equals(a.getGameProfile().name()),
                "b's tab shows the invitation");
            // Declining removes the invitation and creates no party for either player, so a later
            // accept reports that there is nothing to accept.
            helper.assertTrue(Partijen.weiger(b).endsWith("geweigerd"), "b declines");
            helper.assertTrue(Partijen.uitnodigingVan(b.getUUID()) == null
                && Partijen.party(a) == null && Partijen.party(b) == null,
                "declined: nothing");
            helper.assertTrue(Partijen.accepteer(b).endsWith("geen_uitnodiging"),
                "nothing left to accept");
            // een nieuwe uitnodiging mag gewoon erna
            Partijen.nodigUit(a, b);
            // An earlier decline does not block a new invitation; accepting this one creates the
            // party with a as leader.
            helper.assertTrue(Partijen.accepteer(b).endsWith("erbij"), "b accepts the second invitation");
            helper.assertTrue(Partijen.zelfdeParty(a, b) && Partijen.party(a).leider.equals(a.getUUID()),
                "same party, a leads");
            // de tab van a toont beiden, b als 'samen'
            CompoundTag sa = PartyDienst.staat(a);
            // "leider" defaults to false, so a missing key counts as not leader.
            helper.assertTrue(sa.getListOrEmpty("leden").size() == 2 && sa.getBooleanOr("leider", false),
                "a's tab: two members, a is leader");
            // Stays false unless b's entry, matched by UUID string, is found with "samen" set;
            // when several entries match, the last one decides.
            boolean bGezien = false;
            for (Tag x : sa.getListOrEmpty("spelers")) {
                if (x instanceof CompoundTag t && t.getStringOr("id", "").equals(b.getUUID().toString())) {
                    bGezien = t.getBooleanOr("samen", false);
                }
            }
            helper.assertTrue(bGezien, "b is listed as 'samen' in a's player list");
        } finally {
            opruimen(a, b);
        }
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void leiderEnVerwijderen(GameTestHelper helper) {
        ServerPlayer a = GuhMockPlayer.of(helper);
        ServerPlayer b = GuhMockPlayer.of(helper);
        ServerPlayer c = GuhMockPlayer.of(helper);
        try {
            Partijen.nodigUit(a, b); Partijen.accepteer(b);
            Partijen.nodigUit(a, c); Partijen.accepteer(c);
            // b heeft geen macht
            helper.assertTrue(Partijen.verwijder(b, c.getUUID()).endsWith("niet_leider"),
                "b is no leader: cannot remove");
            helper.assertTrue(Partijen.maakLeider(b, a.getUUID()).endsWith("niet_leider"),
                "b cannot take the lead");
            // Handing over the lead changes party.leider, so the same actions are allowed for b
            // afterwards.
            helper.assertTrue(Partijen.maakLeider(a, b.getUUID()).endsWith("nieuwe_leider")
                && Partijen.party(a).leider.equals(b.getUUID()), "a -> b leader");
            // de leider zet c eruit
            helper.assertTrue(Partijen.verwijder(b, c.getUUID()).endsWith("verwijderd")
                && Partijen.party(c) == null, "b removes c");
            helper.assertTrue(Partijen.zelfdeParty(a, b), "a and b stay");
            // handmatig verlaten: een party van twee valt uiteen
            Partijen.verlaat(a.getUUID());
            // With only b left after a leaves, the party ends and b has no party.
            helper.assertTrue(Partijen.party(b) == null, "a left: a party of one ends");
        } finally {
            opruimen(a, b, c);
        }
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void nepSpelerMeeEnWeg(GameTestHelper helper) {
        ServerPlayer a = GuhMockPlayer.of(helper);
        MinecraftServer s = helper.getLevel().getServer();
        try {
            NepSpelers.TEST = true;
            NepConfig.TEST = true;
            // The nep-speler appears two blocks along x from a.
            Vec3 plek = a.position().add(2, 0, 0);
            NepSpeler n = NepSpelers.spawn(helper.getLevel(), plek, NepRol.HELER, 10, "xX_Testsloper_Xx", null);
            // A freshly spawned nep-speler is wild, meaning it has no party yet, and it is
            // registered with NepSpelers.
            helper.assertTrue(n.wild() && NepSpelers.bekend(n), "a wild nep-speler");
            // Kom je mee? -> ja
            helper.assertTrue(NepSpelers.rekruteer(a, n).endsWith(".mee"), "Kom je mee? -> yes");
            // The recruited nep-speler sits in npcs, not in leden, so the party still counts one
            // member.
            Partijen.Party p = Partijen.party(a);
            helper.assertTrue(p != null && p.npcs.contains(n.getUUID()) && p.leden.size() == 1,
                "a's party: a + the nep-speler");
            long nu = s.overworld().getGameTime();
            // n.tot is the game time at which the companion leaves, so the time left must lie
            // between MEE_MIN and MEE_MAX.
            helper.assertTrue(n.tot - nu >= NepSpelers.MEE_MIN && n.tot - nu <= NepSpelers.MEE_MAX,
                "for 20-30 minutes");
            // de frames van a tonen hem, met [NPC]
            List<UHudPayloads.Frame> f = PartyFrames.frames(a);
            // Frame names carry the "[NPC] " prefix, and the spec is the role key, here the healer
            // role's.
            helper.assertTrue(f.size() == 1 && f.get(0).naam().startsWith("[NPC] ")
                && f.get(0).spec().equals(NepRol.HELER.key()), "a frame with [NPC]");
            // de lijst toont hem ook
            CompoundTag st = PartyDienst.staat(a);
            helper.assertTrue(st.getListOrEmpty("leden").stream()
                .anyMatch(x -> x instanceof CompoundTag t && t.getBooleanOr("npc", false)),
                "the tab shows it");
            // al mee: nog eens rekruteren kan niet
            NepSpeler ander = NepSpelers.spawn(helper.getLevel(), plek, NepRol.TANK, 10, null, null);
            // A nep-speler that already has an owner answers "bezet". The second one, ander, is
            // spawned beforehand without a name for the checks that follow.
            helper.assertTrue(NepSpelers.rekruteer(a, n).endsWith("bezet"),
                "already a companion: cannot recruit again");
            // instelling uit: niet rekruteren, geen frames
            NepSpelers.zetStand(a.getUUID(), false);
            // With a's own setting off, recruiting is refused and a's frames leave out
            // nep-spelers.
            helper.assertTrue(NepSpelers.rekruteer(a, ander).endsWith("zelf_uit"),
                "setting off: cannot recruit");
            helper.assertTrue(PartyFrames.frames(a).isEmpty(), "setting off: no nep frames");
            // Switched back on so that the expiry check and the later recruit of ander run with
            // the setting on.
            NepSpelers.zetStand(a.getUUID(), true);
            // na de tijd: weg, en uit de party
            NepSpelers.onderhoud(s, n.tot + 1);
            // Maintenance at any time past n.tot removes the entity and unregisters it.
            helper.assertTrue(!NepSpelers.bekend(n) && n.isRemoved(), "time up: gone");
            // With the only companion gone, a party of a alone ends.
            helper.assertTrue(Partijen.party(a) == null, "the party of a + nep ended");
            // de andere nep-speler mee, en de leider verwijdert hem
            NepSpelers.rekruteer(a, ander);
            // The leader removes a nep-speler with the same call used for players; this also
            // unregisters it.
            helper.assertTrue(Partijen.verwijder(a, ander.getUUID()).endsWith("verwijderd")
                && !NepSpelers.bekend(ander), "removed by the leader: gone");
        } finally {
            opruimen(a);
        }
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void rijGevuldNaWachten(GameTestHelper helper) {
        ServerPlayer a = GuhMockPlayer.of(helper);
        MinecraftServer s = helper.getLevel().getServer();
        try {
            NepSpelers.TEST = true;
            NepConfig.TEST = true;
            TestRij rij = new TestRij();
            // Queue calls in this test now go to the TestRij, so its lists can be inspected.
            Wachtrijen.DUNGEON = rij;
            Wachtrijen.TEST = true; // alle leden tellen mee, ook buiten Vadsrijk
            // a zet zich alleen in de rij
            helper.assertTrue(Wachtrijen.dungeon(a, "test") == null
                && "test".equals(rij.rijVan(a.getUUID())), "the leader (solo) queues");
            // Times are passed to tick directly instead of read from the world, so the test
            // controls the wait exactly.
            long t0 = 1000;
            // The test expects the wait to count from this first tick: nothing at t0 + VUL_TICKS -
            // 1, and three added at t0 + VUL_TICKS.
            helper.assertTrue(NepVulling.tick(s, t0, false) == 0, "just queued: no filling");
            // net onder een minuut: nog niet gevuld
            helper.assertTrue(NepVulling.tick(s, t0 + NepVulling.VUL_TICKS - 1, false) == 0,
                "59 s: still waiting for real players");
            int n = NepVulling.tick(s, t0 + NepVulling.VUL_TICKS, false);
            // One real player plus three nep-spelers reaches the group maximum of 4 in the queue.
            helper.assertTrue(n == 3 && rij.rijen.get("test").size() == 4,
                "after 1 minute: 3 nep-spelers fill the queue: " + n);
            // niet nog eens vullen
            helper.assertTrue(NepVulling.tick(s, t0 + NepVulling.VUL_TICKS + 20, false) == 0, "full: no more");
            // eerst een tank en een healer, naast de klasse van a
            Set<NepRol> rollen = new HashSet<>();
            // Only queue entries that NepVulling knows as a filler member are collected; a's own
            // UUID is skipped.
            List<UUID> nepIds = new ArrayList<>();
            for (UUID id : rij.rijen.get("test")) {
                if (NepVulling.lid(id) != null) {
                    rollen.add(NepVulling.lid(id).rol());
                    nepIds.add(id);
                }
            }
            // a's class may already cover tank or healer, so the roles of that class are added
            // before the check.
            String k = Spelers.data(a).klasse;
            for (NepRol r : NepRol.values()) {
                if (r.klasse.equals(k)) rollen.add(r);
            }
            helper.assertTrue(rollen.contains(NepRol.TANK) && rollen.contains(NepRol.HELER),
                "a tank and a healer first (with a's class): " + rollen);
            // binnen in de dungeon: drie metgezellen met a
            rij.binnen.put(a.getUUID(), "test");
            // Companions are spawned only for the filler ids collected above, and a is given as
            // the real player inside.
            List<NepSpeler> mee = NepVulling.binnen("test", List.of(a), nepIds);
            // Each companion belongs to a and is tied to the "test" dungeon.
            helper.assertTrue(mee.size() == 3
                && mee.stream().allMatch(x -> a.getUUID().equals(x.eigenaar) && "test".equals(x.dungeon)),
                "3 companions with a");
            // ze staan in de frames van a
            helper.assertTrue(PartyFrames.frames(a).size() == 3, "they are in a's frames");
            // maar ze worden geen lid van een party van a
            helper.assertTrue(Partijen.party(a) == null, "fillers do not join a's party");
            // a is in de dungeon: ze blijven
            NepSpelers.onderhoud(s, t0 + 2000);
            // While dungeonVan still reports a inside "test", maintenance keeps the companions.
            helper.assertTrue(mee.stream().allMatch(NepSpelers::bekend), "a is inside: they stay");
            // a verlaat de dungeon: ze gaan weg
            rij.binnen.remove(a.getUUID());
            // Ten maintenance passes, 20 ticks apart, give removal room to take more than one pass
            // after a leaves.
            for (int i = 0; i < 10; i++) NepSpelers.onderhoud(s, t0 + 2000 + i * 20);
            helper.assertTrue(mee.stream().noneMatch(NepSpelers::bekend), "a left the dungeon: gg, they are gone");
        } finally {
            opruimen(a);
        }
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void instellingUitGeenVulling(GameTestHelper helper) {
        ServerPlayer a = GuhMockPlayer.of(helper);
        ServerPlayer b = GuhMockPlayer.of(helper);
        MinecraftServer s = helper.getLevel().getServer();
        try {
            NepSpelers.TEST = true;
            NepConfig.TEST = true;
            TestRij rij = new TestRij();
            Wachtrijen.DUNGEON = rij;
            // Both players are put straight into the queue list, without going through Wachtrijen.
            rij.rijen.put("test", new ArrayList<>(List.of(a.getUUID(), b.getUUID())));
            NepSpelers.zetStand(b.getUUID(), false);
            // instelling van b uit: géén nep in deze rij
            NepVulling.tick(s, 0, false);
            // Even three full waits later, nothing is added while any queued player has
            // nep-spelers off, and the queue keeps its two entries.
            helper.assertTrue(NepVulling.tick(s, NepVulling.VUL_TICKS * 3L, false) == 0
                && rij.rijen.get("test").size() == 2, "b has nep-spelers off: never fills a queue b is in");
            NepSpelers.zetStand(b.getUUID(), true);
            // serverinstelling uit: óók niks
            NepConfig.TEST = false;
            // With the server setting off, filling is refused even though both players have it on.
            helper.assertTrue(NepVulling.tick(s, NepVulling.VUL_TICKS * 4L, false) == 0,
                "server off: no filling either");
            NepConfig.TEST = true;
            // Two real players out of a maximum of 4 leave two places, so two nep-spelers are
            // added.
            helper.assertTrue(NepVulling.tick(s, NepVulling.VUL_TICKS * 5L, false) == 2,
                "both on, server on: 2 fill the 2 empty spots");
        } finally {
            opruimen(a, b);
        }
        helper.succeed();
    }
}
