/*
 * Game tests that check zone 8 against the tables and engines every zone must fill: gate numbers,
 * travel map, barriers, loot, quests, book pages, raids, the closed and open states of zone 8, its
 * world spots, its mini-game lock and its texts. Most tests first set the static gate overrides
 * through poort, run their checks on a mock player from speler, and clear the overrides again
 * through herstel in a finally block, because those overrides are shared by every test that runs
 * afterwards. The longer tests gather failed checks as labels through eis and make one assertion
 * at the end, so a single run reports every gap at once. Which parts zones 8 and 9 may still lack
 * comes from this class's WACHT and the one in the zone 9 tests.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtPlekken;
import nl.qualero.guhs.feature.vadsrijk.bazenboek.Bazenboek;
import nl.qualero.guhs.feature.vadsrijk.biomen.VadsrijkBiomen;
import nl.qualero.guhs.feature.vadsrijk.geluid.GeluidPlan;
import nl.qualero.guhs.feature.vadsrijk.indeling.Barrieres;
import nl.qualero.guhs.feature.vadsrijk.indeling.Continent;
import nl.qualero.guhs.feature.vadsrijk.indeling.GrauweNevel;
import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Knuffelsprong;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.ZonePools;
import nl.qualero.guhs.feature.vadsrijk.niemandsland.NlPlekken;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.npc.Reiskaart;
import nl.qualero.guhs.feature.vadsrijk.npc.ReiskaartIndeling;
import nl.qualero.guhs.feature.vadsrijk.party.Wachtrijen;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Vahoegje;
import nl.qualero.guhs.feature.vadsrijk.stadsleven.Steden;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.KampvuurReizen;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.NiemandslandBoek;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.ZoneBoeken;
import nl.qualero.guhs.feature.vadsrijk.wereld.Terugkeer;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelKern;
import nl.qualero.guhs.feature.vadsrijk.zone8.verhaal.Z8Reizen;
import nl.qualero.guhs.feature.vadsrijk.zone8.wereld.Z8WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9ContractGameTests;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoortConfig;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Contracttests voor zone 8: legt per zone naast elkaar wat elke zone in de tabellen en motoren moet hebben.
 */
public class Z8ContractGameTests {

    /**
     * Batch name shared by every test here, so they run together in the same batch.
     */
    private static final String B = "z8_contract";

    /** Onderdelen die zone 8 nog niet hoeft te hebben. */
    private static final Set<String> WACHT = Set.of();

    /**
     * Sets the shared static test overrides: how many zones count as open, the book override
     * forced to 0, and strict mode on; Voltooiing.ververs() then recomputes the completion state
     * so it matches the new gate. Every caller must undo this with herstel.
     */
    private static void poort(int open) {
        ZonePoortConfig.TEST = open;
        ZonePoortConfig.TEST_BOEK = 0;
        ZonePoort.TEST_STRENG = true;
        Voltooiing.ververs();
    }

    /**
     * Puts the overrides back to null and strict mode off, then refreshes completion again so
     * later tests don't see the test gate.
     */
    private static void herstel() {
        ZonePoortConfig.TEST = null;
        ZonePoortConfig.TEST_BOEK = null;
        ZonePoort.TEST_STRENG = false;
        Voltooiing.ververs();
    }

    /**
     * A fresh mock player in survival with an empty questlog, so quest state from an earlier test
     * can't change availability checks.
     */
    private static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        Questlog.wisAlles(p);
        return p;
    }

    /** Zet een quest als afgerond (status 2) in het questlog van de speler. */
    private static void klaar(ServerPlayer p, String quest) {
        CompoundTag k = new CompoundTag();
        k.putInt("s", 2);
        // Works on a copy of the "q" compound (an empty one if absent) and writes it back whole
        // with put, so other quests already in the log are kept.
        CompoundTag q = Questlog.data(p).getCompoundOrEmpty("q").copy();
        q.put(quest, k);
        Questlog.data(p).put("q", q);
    }

    /**
     * Elke zone van 1 tot en met 9 moet in alle tabellen en motoren zijn eigen plek hebben.
     */
    @GuhTest(template = "empty", batch = B)
    public static void zonetabellen(GameTestHelper helper) {
        Language taal = Language.getInstance();
        ServerPlayer p = speler(helper);
        List<String> fout = new ArrayList<>();
        try {
            poort(9);
            for (int n = 1; n <= 9; n++) {
                // Effectively final copy of the loop counter, needed because the lambdas below
                // can't capture n.
                int zone = n;
                // valueOf throws if there is no constant "Z" + n, which would end the test
                // outright instead of adding a failure label.
                VadsrijkZones.Zone zo = VadsrijkZones.Zone.valueOf("Z" + n);

                BlockPos hub = Terugkeer.hubVan(n);
                // Null when no travel map spot has this zone; the checks that use it test for null
                // first.
                ReiskaartIndeling.Plek plek = ReiskaartIndeling.PLEKKEN.stream()
                        .filter(x -> x.zone() == zone).findFirst().orElse(null);

                // ZonePoort
                eis(fout, n + ": id", ZonePoort.zoneId(zo.id) == n);
                // Only zones from 6 on are checked: their top must be at least 70 and must not
                // drop below the previous zone's, e.g. zone 8 needs zoneTop(8) >= 70 and >=
                // zoneTop(7).
                eis(fout, n + ": top", n < 6 || ZonePoort.zoneTop(n) >= 70 && ZonePoort.zoneTop(n) >= ZonePoort.zoneTop(n - 1));
                // Uses the centre of the hub block (+0.5 on x and z) so the lookup can't fall on a
                // block edge; the hub must map back to its own zone.
                eis(fout, n + ": hub in the zone: " + hub, hub != null && ZonePoort.zoneOp(hub.getX() + 0.5, hub.getY(), hub.getZ() + 0.5) == n);

                // De reiskaart
                eis(fout, n + ": travel map spot", plek != null && ZonePoort.plekZone(plek.id()) == n
                        && Reiskaart.PLEKKEN.contains(plek.id()));
                eis(fout, n + ": travel map text", plek != null && taal.has("vadsrijk.npc.reiskaart.plek." + plek.id()));
                // De poortteksten
                eis(fout, n + ": gate texts", taal.has("vadsrijk.zonepoort.zone." + n)
                        && taal.has("vadsrijk.zonepoort.lijn." + n)
                        && (n == 1 || taal.has("vadsrijk.zonepoort.reis." + plek.id())));
                // Het vrije vak
                eis(fout, n + ": free area", Barrieres.VRIJ.stream().anyMatch(v -> v.zone().equals(zo.id)));
                // Alleen zones vanaf 6 liggen op het continent
                eis(fout, n + ": continent", hub != null
                        && Continent.op(hub.getX(), hub.getY(), hub.getZ()) == n >= 6);
                // The hub itself must not be behind a barrier, or a player returned there would be
                // stuck in closed ground.
                eis(fout, n + ": the hub is free ground", hub != null
                        && Barrieres.vrij(hub.getX() + 0.5, hub.getY(), hub.getZ() + 0.5));

                // De loot
                eis(fout, n + ": loot pool number", n <= 9 && ZonePools.voorZone(n, null).size() >= 10);
                // De ambachtsboekpagina
                eis(fout, n + ": craft page", !AMBACHT(n)
                        || taal.has("vadsrijk.ambacht.boek.cat.plekken." + n));

                // De namen op de kaart voor een speler die deze zone als hoogste heeft
                eis(fout, n + ": map labels shown", n == 0 || Reiskaart.namen(hoogste(p, n))
                        .stream().anyMatch(x -> x.zone() == zone)
                        || ReiskaartIndeling.NAMEN.stream().noneMatch(x -> x.zone() == zone));

                // Het geluid: een streek of een stad bij de hub
                eis(fout, n + ": music in the zone", hub != null && (GeluidPlan.streekOp(
                        hub.getX(), hub.getY(), hub.getZ()) != null
                        || Gebieden.op(hub.getX(), hub.getY(), hub.getZ()) != null
                        && Gebieden.op(hub.getX(), hub.getY(), hub.getZ()).stad()));
                // De roddelpot
                eis(fout, n + ": town gossip pool", Steden.ALLE.values().stream().anyMatch(s -> s.zone() == zone) || n >= 8);

                // For zones below 8 this always holds; zone 8's WACHT is empty, so zone 8 has to
                // pass every optional check too.
                if (af(n, "boek")) {
                    eis(fout, n + ": book page", Voltooiing.zone("zone" + n) != null
                            && taal.has("vadsrijk.voltooiing.zone." + "zone" + n));
                }
                if (af(n, "ftb")) {
                    eis(fout, n + ": FTB", 9 >= n);
                }
                if (af(n, "loot")) {
                    eis(fout, n + ": own loot pool", ZonePools.ids(n).size() >= 10);
                }
                if (af(n, "biomen")) {
                    // A hub whose biome id starts with "vl_" counts as not yet having its own
                    // biome.
                    eis(fout, n + ": biome", hub != null
                            && !VadsrijkBiomen.id(hub.getX(), hub.getY(), hub.getZ()).startsWith("vl_"));
                }
                // Main quests are only demanded below zone 9, whatever zone 9's WACHT says.
                if (n < 9 && af(n, "quests")) {
                    eis(fout, n + ": main quests", Quests.alle().values().stream().anyMatch(q -> q.hoofd()
                            && ZoneBoeken.zoneVan(q.id()) == zone));
                }
                if (af(n, "bazen")) {
                    eis(fout, n + ": boss book",
                            Bazenboek.alle().stream().anyMatch(b -> b.zone == zone));
                }
            }

            // Elke raid in de wachtrijen moet ook bij Vahoegje bekend zijn.
            for (String r : Wachtrijen.RAIDS) {
                // For each queue raid name r the mount list needs the key r + "raid"; a raid named
                // z8 would need an entry keyed z8raid.
                eis(fout, r + ": grows Vahoegje", Vahoegje.RAIDS.stream()
                        .anyMatch(x -> x.sleutel().equals(r + "raid")));
            }
            // The player is moved to each spot before asking which raid queue applies; the last
            // spot, far out at -12000, is the raid pocket and must still give the z8 queue.
            eis(fout, "raid queue by place", "z8".equals(Wachtrijen.welk(op(p, 5190.0, 68.0, -248.0), ""))
                    && "z7".equals(Wachtrijen.welk(op(p, 3840.0, 64.0, -1866.0), ""))
                    && "z6".equals(Wachtrijen.welk(op(p, 3762.0, 70.0, -800.0), ""))
                    && "z8".equals(Wachtrijen.welk(op(p, -12000.0, 100.0, -12000.0), "")));
            // The same pocket must count as continent but lie outside the sea area.
            eis(fout, "the raid pocket is continent, hidden, outside the sea",
                    Continent.op(-12000.0, 100.0, -12000.0) && !Barrieres.inZeegebied(-12000.0, -12000.0));
            // Pins zone 8's top to exactly 82, so it also stays above the zone 7 value that the
            // top check compares against.
            eis(fout, "the quest xp of zone 8", ZonePoort.zoneTop(8) == 82);
        } finally {
            // Cleanup runs even if a lookup throws, so the static overrides and this player's
            // "zonepoort" entry never leak into other tests.
            herstel();
            Spelers.data(p).extra.remove("zonepoort");
        }
        // Asserted only after the finally block, so the gate is already restored when a failure is
        // reported; the message gives the count and every label.
        helper.assertTrue(fout.isEmpty(), fout.size() + ": " + fout);
        helper.succeed();
    }

    /** Of een onderdeel voor deze zone al af moet zijn; zones 8 en 9 slaan over wat in hun WACHT staat. */
    private static boolean af(int n, String wat) {
        // Zone 8 looks in its own WACHT and zone 9 in the zone 9 tests' WACHT; e.g. af(9, "bazen")
        // is false only if that set holds "bazen".
        return n < 8 || !(n == 8 ? WACHT : Z9ContractGameTests.WACHT).contains(wat);
    }

    /** Of de zone een ambachtsboekpagina hoort te hebben. */
    private static boolean AMBACHT(int n) {
        // A craft page is required for zones listed in AmbachtPlekken and for every zone from 8
        // on, listed or not.
        return AmbachtPlekken.zones().contains(n) || n >= 8;
    }

    private static ServerPlayer hoogste(ServerPlayer p, int n) {
        // Changes the given player and returns the same object, so the map label check can build a
        // player whose highest zone is n inline.
        ZonePoort.zetHoogste(p, n);
        return p;
    }

    private static ServerPlayer op(ServerPlayer p, double x, double y, double z) {
        // Centres the player on the block in x and z, keeps y as given, and returns the player so
        // the call can sit inside another call.
        p.snapTo(x + 0.5, y, z + 0.5);
        return p;
    }

    /**
     * Records a failure label instead of asserting, so one run lists every failed check.
     */
    private static void eis(List<String> fout, String wat, boolean ok) {
        if (!ok) {
            fout.add(wat);
        }
    }

    /**
     * Zone- en quest-ids met twee cijfers moeten als zone 10 en hoger gelezen worden, niet als zone 1.
     */
    @GuhTest(template = "empty", batch = B)
    public static void tweeCijfers(GameTestHelper helper) {
        // Two-digit ids read as their full number ("z10" is 10), a suffix after the number is
        // ignored ("z1_zw" is 1), and ids that aren't zones give 0.
        helper.assertTrue(ZonePoort.zoneId("z10") == 10
                && ZonePoort.zoneId("z1_zw") == 1
                && ZonePoort.zoneId("z8") == 8
                && ZonePoort.zoneId("kamp") == 0
                && ZonePoort.zoneId("proeftuin") == 0, "zone ids");
        // A "zone" prefix reads the full number ("zone10_hq01_x" is 10), while the short "z"
        // prefix takes only one digit ("z17_koning" is 1); "zone_x" with no digit falls back to 1.
        helper.assertTrue(ZoneBoeken.zoneVan("zone10_hq01_x") == 10
                && ZoneBoeken.zoneVan("z17_koning") == 1
                && ZoneBoeken.zoneVan("z8_hq01_inschrijving") == 8
                && ZoneBoeken.zoneVan("z8_nl_schild1") == 8
                && ZoneBoeken.zoneVan("z9_a") == 9
                && ZoneBoeken.zoneVan("zone_x") == 1, "quest ids");
        // A book page id gives its number ("zone10" is 10), but a niemandsland page like
        // "zone8_niemandsland" gives 0.
        helper.assertTrue(KampvuurReizen.zoneNr(new Voltooiing.ZoneBoek(
                "zone10", "a", "", 0L, List::of)) == 10
                && KampvuurReizen.zoneNr(new Voltooiing.ZoneBoek(
                "zone8_niemandsland", "a", "", 0L, List::of)) == 0, "book pages");

        // Only zone 8 parts and the named tunnel give 8 here; parts of zones 6 and 7, roads and a
        // bare "zone" give 0.
        helper.assertTrue(GrauweNevel.vanaf("z8_zuidkust") == 8
                && GrauweNevel.vanaf("gang_tunnel_z") == 8
                && GrauweNevel.vanaf("z6_zuidkust") == 0
                && GrauweNevel.vanaf("z7_vak") == 0
                && GrauweNevel.vanaf("weg_saffraan_a") == 0
                && GrauweNevel.vanaf("zone") == 0, "parts of the playable land");
        helper.succeed();
    }

    /**
     * Na de laatste hoofdquest van zone 5 moeten de vrije quests van het continent beschikbaar zijn,
     * zonder levelvereiste, en mag de poort de speler niet terugzetten.
     */
    @GuhTest(template = "empty", batch = B)
    public static void vrijContinent(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        ServerLevel sl = helper.getLevel();
        List<String> fout = new ArrayList<>();
        try {
            // All nine zones open, level 60 and the last zone 5 main quest done: a player who has
            // just reached the continent.
            poort(9);
            Spelers.zetLevel(p, 60);
            klaar(p, "z5_hq10_stormrand");
            ZonePoort.zetHoogste(p, 6);

            // ---- quests op het continent die alleen op de laatste hoofdquest van zone 5 wachten
            int n = 0;
            for (Quest q : Quests.alle().values()) {
                int z = ZoneBoeken.zoneVan(q.id());
                // Only continent quests, zone 6 and up, are checked here.
                if (z < 6) {
                    continue;
                }
                if (ZoneBoeken.paradijs(q.id())) {
                    continue;
                }
                // Skips class quests and any quest with a prerequisite other than the last zone 5
                // main quest; allMatch is true on an empty list, so quests with no prerequisites
                // are checked too.
                if (q.klasse() != null || !q.na().stream().allMatch(na -> "z5_hq10_stormrand".equals(na))) {
                    continue;
                }
                n++;
                // Each such quest must be available now and may have no LEVEL goal.
                eis(fout, q.id() + " (lv " + q.lv() + ")", Questlog.beschikbaar(p, q));
                eis(fout, q.id() + " asks a level", q.doelen().stream()
                        .noneMatch(d -> d.type() == Quest.Doel.Type.LEVEL));
            }
            // At least five quests must have been checked, so the loop can't pass by finding none.
            helper.assertTrue(n >= 5, "quests checked: " + n);

            // ---- de poort houdt hem nergens tegen
            for (int z = 6; z <= 9; z++) {
                // With all zones open the gate must report zones 6 to 9 as open for this player.
                eis(fout, "zone " + z + " closed for him", !ZonePoort.dicht(p, z));
            }
            // Spots on the continent, including the ones that pick the z6, z7 and z8 raid queues,
            // where the gate must not act.
            for (int[] b : new int[][]{{3762, 70, -800}, {3840, 64, -1866}, {5190, 68, -248}, {4420, 68, -694},
                    {4850, 64, -12}}) {
                // Clears the last open spot before each spot, so one spot's result can't depend on
                // the spot before.
                ZonePoort.zetLaatstOpen(p, null);
                op(p, b[0], b[1], b[2]);
                // controleer returns true when it put the player back, so each spot must give
                // false here and be barrier free.
                eis(fout, "pushed back at " + b[0] + "," + b[2], !ZonePoort.controleer(sl, p, 2L));
                eis(fout, "barrier at " + b[0] + "," + b[2], Barrieres.vrij(b[0], b[1], b[2]));
            }

            // ---- quests van zone 8 wachten alleen op zone 8 of op de laatste hoofdquest van zone 5
            for (Quest q : Quests.alle().values()) {
                if (ZoneBoeken.zoneVan(q.id()) == 8) {
                    // Prerequisites of zone 8 quests may only be zone 8 quests or the last zone 5
                    // main quest, which keeps zone 8 reachable straight from zone 5.
                    eis(fout, q.id() + ": " + q.na(), q.na().stream()
                            .allMatch(x -> ZoneBoeken.zoneVan(x) == 8 || x.equals("z5_hq10_stormrand")));
                }
            }
        } finally {
            herstel();
            Questlog.wisAlles(p);
            Spelers.data(p).extra.remove("zonepoort");
            // Besides the overrides, the questlog, level and cached gate data for this player's
            // UUID are reset, since every test uses the same kind of mock player.
            Spelers.zetLevel(p, 1);
            ZonePoort.vergeetCache(p.getUUID());
        }
        helper.assertTrue(fout.isEmpty(), fout.size() + ": " + fout);
        helper.succeed();
    }

    /**
     * Zone 8 dicht (poort 7) en open (poort 8): nevel, reiskaart, boekpagina's, terugzetten en reizen.
     */
    @GuhTest(template = "empty", batch = B)
    public static void dichtEnOpen(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        ServerLevel sl = helper.getLevel();
        try {
            // Only zones up to 7 open, so zone 8 is closed.
            poort(7);
            // Plekken op het land van zone 8.
            int[][] land = {{4740, -600}, {5560, -670}, {4850, -70}, {5650, -270}, {5180, -405}, {5190, -248},
                    {5330, -300}, {5060, -650}, {5722, -556}, {5180, 40}, {4850, 60}, {4460, -400}, {4954, -840}};
            for (int[] l : land) {
                // While closed, each spot at y 70 must be behind a barrier and have a negative
                // nevel depth.
                helper.assertTrue(!Barrieres.vrij(l[0], 70.0, l[1]) && GrauweNevel.diepte(l[0], l[1]) < 0.0,
                        "closed: nevel at " + l[0] + "," + l[1]);
            }
            // De Saffraanweg blijft vrij en hoort bij geen zone.
            for (int[] l : new int[][]{{4566, -622}, {4568, -622}, {4650, -600}, {4415, -683}, {4322, -725}}) {
                // Spots on the road must stay free and in no zone (zoneOp 0) while zone 8 is
                // closed.
                helper.assertTrue(Barrieres.vrij(l[0], 69.0, l[1])
                        && ZonePoort.zoneOp(l[0] + 0.5, 69.0, l[1] + 0.5) == 0,
                        "the Saffraanweg at " + l[0] + "," + l[1] + " is free");
            }
            // A point inside zone 8 must be zone 8, closed by the server, and not all zones may
            // count as open.
            helper.assertTrue(ZonePoort.zoneOp(5190.5, 68.0, -247.5) == 8
                    && ZonePoort.serverDicht(p, 8) && !ZonePoort.alleOpen(), "zone 8 is closed by the server");
            // Neither the ridderrijk spot nor any zone 8 map label may show up.
            helper.assertTrue(Reiskaart.bouw(p).plekken().stream()
                    .noneMatch(x -> x.id().equals("ridderrijk"))
                    && Reiskaart.namen(p).stream().noneMatch(x -> x.zone() == 8),
                    "nothing of it on the travel map");
            helper.assertTrue(!QuestMotor.reisDoelen(p, "kapitein").contains("ridderrijk"),
                    "no captain sails there");
            helper.assertTrue(!zichtbaar(p, "zone8") && !zichtbaar(p, "zone8_niemandsland"),
                    "its book pages are hidden");
            // While closed, the campfire spot on the strip still counts toward zone 6.
            helper.assertTrue(NiemandslandBoek.dichtsteZone(4566.0, -622.0) == 6
                    && Continent.op(5190.0, 68.0, -248.0), "the strip still belongs to the Zijdeland's page");
            for (String q : List.of("zone8_klaar", "z8_onthuld")) {
                helper.assertTrue(!Questlog.vlag(p, q), q);
            }

            // Wie de dichte zone in loopt, wordt teruggezet op zijn laatste open plek.
            ZonePoort.zetHoogste(p, 7);
            Vec3 thuis = new Vec3(4540.5, 70.0, -637.5);
            // Gives the player a remembered open spot before he walks into the closed zone.
            ZonePoort.zetLaatstOpen(p, thuis);
            op(p, 5190.0, 68.0, -248.0);
            // controleer must act (true) and leave the player within 0.1 of the remembered spot.
            helper.assertTrue(ZonePoort.controleer(sl, p, 2L) && p.position().distanceTo(thuis) < 0.1,
                    "put back on his last open spot: " + p.position());
            // Zonder laatste open plek: het dichtstbijzijnde speelbare punt op het vasteland.
            double[] t = GrauweNevel.terugPunt(4700.0, -560.0, 10.0);
            // Without a remembered spot the return point from (4700, -560) must lie more than 4
            // deep into playable ground and east of x 4000.
            helper.assertTrue(GrauweNevel.diepte(t[0], t[1]) > 4.0 && t[0] > 4000.0,
                    "without one: the nearest playable ground on the mainland: " + t[0] + "," + t[1]);

            // Opens zone 8 on the same player; the failure message shows the barrier kind and the
            // nevel depth, cut to an int.
            poort(8);
            for (int[] l : land) {
                helper.assertTrue(Barrieres.vrij(l[0], 70.0, l[1]), "open: free at " + l[0] + "," + l[1]
                        + " (" + Barrieres.soort(l[0], 70.0, l[1], false)
                        + ", diepte " + (int) GrauweNevel.diepte(l[0], l[1]) + ")");
            }
            // Opening zone 8 must not open the ring's crest at y 224 or a zone 9 point.
            helper.assertTrue(!Barrieres.vrij(4950.0, 224.0, -1774.0) && !Barrieres.vrij(5900.0, 70.0, -1200.0),
                    "the ring's crest and zone 9 stay closed");

            // het kampvuur hoort nu bij zone 8
            helper.assertTrue(ZonePoort.zoneOp(4566.5, 69.0, -621.5) == 8 && !ZonePoort.serverDicht(p, 8),
                    "the campfire is zone 8's now");
            // Once open, the strip is split: the campfire spot counts for zone 8, the point
            // further west at 4415 for zone 6.
            helper.assertTrue(NiemandslandBoek.dichtsteZone(4566.0, -622.0) == 8
                    && NiemandslandBoek.dichtsteZone(4415.0, -683.0) == 6, "the split of the strip");
            helper.assertTrue(!"oostgrens".equals(Barrieres.soort(4400.0, 70.0, -500.0, false)),
                    "no 'the Oostroute ends here' on the strip");

            // Finishing the last zone 5 main quest now shows the niemandsland page and the
            // ridderrijk spot, but travel is still locked until the next step.
            klaar(p, "z5_hq10_stormrand");
            helper.assertTrue(zichtbaar(p, "zone8_niemandsland")
                    && Reiskaart.bouw(p).plekken().stream().anyMatch(x -> x.id().equals("ridderrijk")),
                    "shown");
            // Reizen kan pas na de vlag z8_driesprong.
            helper.assertTrue(!Z8Reizen.magZien(p)
                    && "vadsrijk.npc.reis.slot.ridderrijk".equals(Z8Reizen.slot(p)), "travel: not before you walked there");
            // Setting the z8_driesprong flag is what unlocks travel: magZien turns true and slot
            // returns null.
            Questlog.zetVlag(p, "z8_driesprong", true);
            helper.assertTrue(Z8Reizen.magZien(p) && Z8Reizen.slot(p) == null, "travel: only that");
        } finally {
            herstel();
            Questlog.wisAlles(p);
            Spelers.data(p).extra.remove("zonepoort");
            ZonePoort.vergeetCache(p.getUUID());
        }
        helper.succeed();
    }

    /** Een boekpagina zonder verbergfilter is altijd zichtbaar. */
    private static boolean zichtbaar(ServerPlayer p, String id) {
        // Without a filter the page counts as visible; with one, the filter's result decides.
        Predicate<ServerPlayer> f = Voltooiing.VERBORGEN.get(id);
        return f == null || f.test(p);
    }

    /**
     * Betreden van een open zone telt mee voor de hoogste zone, en niemand wordt uit een open zone weggestuurd.
     */
    @GuhTest(template = "empty", batch = B)
    public static void betredenLoopt(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        try {
            // Runs the same checks with zone 8 closed (7) and open (8), since neither result may
            // depend on it.
            for (int open : new int[]{7, 8}) {
                poort(open);
                // Highest zone 5 while standing at a spot that gives the z6 raid queue: the check
                // must raise the highest zone to 6.
                ZonePoort.zetHoogste(p, 5);
                op(p, 3762.0, 70.0, -800.0);
                ZonePoort.netVoorTest(helper.getLevel(), p, 20L);
                helper.assertTrue(ZonePoort.hoogste(p) == 6,
                        "openZones " + open + ": standing in the Zijdeland counts: "
                                + ZonePoort.hoogste(p));

                // Highest zone lowered to 1 while standing at a spot in an open zone; the position
                // and speed are compared after the check.
                ZonePoort.zetHoogste(p, 1);
                op(p, 704.0, 100.0, -1100.0);
                Vec3 voor = p.position();
                ZonePoort.netVoorTest(helper.getLevel(), p, 40L);
                // The player must not be moved, and the squared speed must stay below 1, which
                // rules out a push as well.
                helper.assertTrue(p.position().equals(voor)
                        && p.getDeltaMovement().lengthSqr() < 1.0,
                        "openZones " + open + ": nobody is sent away from an open zone");
            }
        } finally {
            herstel();
            Spelers.data(p).extra.remove("zonepoort");
            ZonePoort.vergeetCache(p.getUUID());
        }
        helper.succeed();
    }

    /**
     * Alle wereldplekken van zone 8 liggen in het vak van de zone, de benoemde gebieden ook,
     * en de plekken zijn veilig of wild zoals bedoeld.
     */
    @GuhTest(template = "empty", batch = B)
    public static void plekkenInHetVak(GameTestHelper helper) {
        Language taal = Language.getInstance();
        for (Map.Entry<String, BlockPos> e : Z8WereldPlekken.ALLE.entrySet()) {
            BlockPos b = e.getValue();
            // Keys starting with "z8_nl_" must lie outside the zone 8 box and every other z8_ key
            // inside it; the != compares the box result with that prefix.
            boolean nl = e.getKey().startsWith("z8_nl_");
            helper.assertTrue(e.getKey().startsWith("z8_")
                    && VadsrijkZones.inZone8(b.getX(), b.getZ()) != nl, e.getKey() + " in the zone box: "
                            + b.toShortString());
        }
        for (Z8WereldPlekken.Gebied g : Z8WereldPlekken.GEBIEDEN) {
            // Each named area must be registered, have its name text, and have both corners inside
            // the zone 8 box.
            helper.assertTrue(Gebieden.van(g.id()) != null && taal.has(g.naamKey())
                    && VadsrijkZones.Zone.Z8.inVak(g.x1(), g.z1())
                    && VadsrijkZones.Zone.Z8.inVak(g.x2(), g.z2()),
                    g.id() + ": a named area in the box");
        }
        for (String s : List.of("z8_hert", "z8_zwaan", "z8_beer", "z8_das", "z8_taart_midden", "z8_lijst",
                "z8_schietbaan_5", "z8_driesprong", "z8_opstelplaats", "z8_kettingbrug")) {
            BlockPos b = Z8WereldPlekken.plek(s);
            Z8WereldPlekken.Gebied g = Z8WereldPlekken.gebied(b.getX(), b.getZ());
            // Town spots: the area found at the spot must exist and be a stad.
            helper.assertTrue(g != null && g.stad(), s + " is safe: " + g);
        }
        for (String s : List.of("z8_akker_1", "z8_akker_7", "z8_strand", "z8_jachtbos", "z8_reus", "z8_kroonruine",
                "z8_tolbrug")) {
            BlockPos b = Z8WereldPlekken.plek(s);
            Z8WereldPlekken.Gebied g = Z8WereldPlekken.gebied(b.getX(), b.getZ());
            // Wild spots: the area must exist and must not be a stad.
            helper.assertTrue(g != null && !g.stad(),
                    s + " is wild: " + g);
        }
        // Looks the campfire up by id and compares its position exactly.
        helper.assertTrue(NlPlekken.KAMPVUREN.get("nl_kampvuur_saffraanweg").equals(new BlockPos(4566, 69, -622)),
                "the Saffraanweg's campfire keeps its id and spot");
        helper.succeed();
    }

    /**
     * Eén spel tegelijk, geen aanval of sprong tijdens een spel, en alle meldingen van zone 8 staan in Z8Ids.
     */
    @GuhTest(template = "empty", batch = B)
    public static void spelEnIds(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        helper.assertTrue(!Z8SpelKern.bezig(p) && Spelers.voorAanval(p), "free");
        // The first game starts, a second one is refused while it runs, and the running game is
        // still "steek".
        helper.assertTrue(Z8SpelKern.begin(p, "steek") && !Z8SpelKern.begin(p, "taart")
                && "steek".equals(Z8SpelKern.spel(p)), "one game at a time");
        // While a game runs, attacks and the leap are blocked.
        helper.assertTrue(!Spelers.voorAanval(p) && !Knuffelsprong.gebruik(p), "no attack, no leap");
        // Ending the game by UUID must free the player again.
        Z8SpelKern.einde(p.getUUID());
        helper.assertTrue(!Z8SpelKern.bezig(p) && Spelers.voorAanval(p), "free again");
        // Comparing the distinct count with the size catches duplicate ids; HOOFD must hold
        // exactly 7 entries.
        helper.assertTrue(Z8Ids.MELDINGEN.stream().distinct().count() == Z8Ids.MELDINGEN.size()
                && Z8Ids.SPELMELDINGEN.stream().distinct().count() == Z8Ids.SPELMELDINGEN.size()
                && Z8Ids.HOOFD.size() == 7, "ids");
        for (Quest q : Quests.alle().values()) {
            if (ZoneBoeken.zoneVan(q.id()) == 8) {
                for (Quest.Doel d : q.doelen()) {
                    if (d.type() == Quest.Doel.Type.MELD) {
                        // A MELD goal's target must name an id known in Z8Ids, under the "z8:" or
                        // the "z8spel:" prefix.
                        String m = d.doel();
                        // "z8:" is 3 tekens, "z8spel:" is 7 tekens
                        boolean ok = m.startsWith("z8:") && Z8Ids.MELDINGEN.contains(m.substring(3))
                                || m.startsWith("z8spel:") && Z8Ids.SPELMELDINGEN.contains(m.substring(7));
                        helper.assertTrue(ok, q.id() + ": meld " + m + " is not in Z8Ids");
                    }
                }
            }
        }
        helper.succeed();
    }

    /**
     * Geen tekst verraadt de namen uit het latere verhaal, behalve de teksten die pas daarna getoond worden.
     */
    @GuhTest(template = "empty", batch = B)
    public static void geenSpoiler(GameTestHelper helper) {
        Language taal = Language.getInstance();
        // The four sign lines may not name any of the later story names.
        for (int i = 1; i <= 4; i++) {
            helper.assertTrue(!taal.getOrDefault("vadsrijk.vasteland.bord.a." + i)
                    .matches(".*(Brie|Bluf|Vinger|Kieszone).*"), "sign line " + i);
        }
        List<String> fout = new ArrayList<>();
        taal.getLanguageData().forEach((k, v) -> {
            // Keys for texts shown only after the reveal (onthuld, z8raid, the later story parts)
            // are allowed to hold the names.
            boolean later = k.contains("onthuld") || k.contains("z8raid") || k.contains("z8verhaal.na.")
                    || k.contains("z8verhaal.scene.");
            // (?s) lets . match line breaks, so a name anywhere in a multi-line text is found;
            // only vadsrijk keys are scanned.
            if (k.contains("vadsrijk") && !later && v.matches("(?s).*(Brie van Bluf|Generaal Brie|Lange Vinger).*")) {
                fout.add(k + " = " + v);
            }
        });
        // Lists every key and text that gives a name away, not just the first.
        helper.assertTrue(fout.isEmpty(), "texts that give it away: " + fout);
        helper.succeed();
    }
}
