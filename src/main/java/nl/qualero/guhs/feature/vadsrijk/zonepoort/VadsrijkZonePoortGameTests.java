/*
 * Gametests that drive the zone gate through its public hooks and assert what players see: airship
 * lines, travel NPC slots, the travel map, quest availability, the quest tracker, NPC talk lines,
 * dungeon locks, the per-player level cap with its XP bank, campfire wake-up spots and full quest
 * robot runs. The gate settings are static and shared, so poort() sets the server gate, book
 * requirement and strict mode, and every test puts them back with herstel() in a finally block.
 * Each test builds its player with speler() or a bare mock player, arranges quests, flags, levels
 * and the highest zone, then checks returned translation keys or components, mostly with heeft().
 * Several tests call ZonePoort.vergeetCache after changing quest, flag or zone state and before
 * asserting again.
 */
package nl.qualero.guhs.feature.vadsrijk.zonepoort;

import com.mojang.logging.LogUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtVerhaal;
import nl.qualero.guhs.feature.vadsrijk.dungeon.Dungeon;
import nl.qualero.guhs.feature.vadsrijk.dungeon.Dungeons;
import nl.qualero.guhs.feature.vadsrijk.kern.Flauwvallen;
import nl.qualero.guhs.feature.vadsrijk.kern.Kampvuren;
import nl.qualero.guhs.feature.vadsrijk.kern.Levels;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.luchtschip.Lijnen;
import nl.qualero.guhs.feature.vadsrijk.luchtschip.Poorten;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcPayloads;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestStap;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.npc.Reiskaart;
import nl.qualero.guhs.feature.vadsrijk.questrobot.QuestRobot;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.ZoneBoeken;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Gametests voor de zonepoort: schepen, reizen, quests, plafond, kampvuren, dungeons en de robot.
 */
public class VadsrijkZonePoortGameTests {

    /**
     * Batch shared by most tests here; the campfire and robot tests name their own batches and so
     * are grouped apart from this one.
     */
    private static final String BATCH = "vadsrijk_zonepoort";
    /**
     * Per-player requirement key for zone 2. toegangPerSpeler expects reisSlot and airship line A
     * to return exactly this key once the zone-1 story is done but the book condition is not met,
     * and expects args() for it to give nine values.
     */
    private static final String EIS2 = "vadsrijk.zonepoort.eis.2";

    /**
     * Survival matters because the creative checks in these tests pass the gate, and the wiped
     * quest log means no completed quest or flag opens a zone unless the test sets it.
     */
    private static ServerPlayer speler(GameTestHelper h) {
        ServerPlayer p = GuhMockPlayer.of(h);
        p.setGameMode(GameType.SURVIVAL);
        Questlog.wisAlles(p);
        return p;
    }

    /** Server -> gate N, boekeis 0, streng (ook in de testomgeving). */
    private static void poort(int open) {
        // All three are static, so they hold for every later check until herstel() runs;
        // toegangPerSpeler overrides TEST_BOEK right after calling this, and some tests change
        // TEST on the fly.
        ZonePoortConfig.TEST = open;
        ZonePoortConfig.TEST_BOEK = 0;
        ZonePoort.TEST_STRENG = true;
    }

    /** Alle ambachtketens van zones t/m n voltooien. */
    private static void ambachtKlaar(ServerPlayer p, int n) {
        // Only chains whose zone is at most n are finished: with n = 1 the zone-1 chains are
        // completed and zone-2 chains stay untouched. Each quest id is resolved through Quests.van
        // before it is marked done.
        for (AmbachtVerhaal.Keten k : AmbachtVerhaal.KETENS) {
            if (k.zone() <= n) {
                for (String id : k.quests()) Questlog.voltooi(p, Quests.van(id));
            }
        }
        // The per-UUID cache is dropped after the completions so the next gate query for this
        // player is worked out from the new quest state.
        ZonePoort.vergeetCache(p.getUUID());
    }

    private static void herstel() {
        // Undoes poort(): both overrides back to null and strict mode off. It sits in every test's
        // finally block, so it also runs when an assertion throws.
        ZonePoortConfig.TEST = null;
        ZonePoortConfig.TEST_BOEK = null;
        ZonePoort.TEST_STRENG = false;
    }

    /** Zit de sleutel ergens in dit component (ook in argumenten en siblings)? */
    static boolean heeft(Component c, String key) {
        // Depth-first search. A translatable component matches on its own key, then each argument
        // that is itself a Component is searched recursively; numbers, strings and other plain
        // arguments are ignored. Siblings are searched for every kind of contents, so a literal
        // text with a translatable sibling can still match. Example: a component keyed "x" whose
        // second argument is a component keyed "y" gives true for heeft(c, "y").
        if (c.getContents() instanceof TranslatableContents t) {
            if (t.getKey().equals(key)) return true;
            for (Object a : t.getArgs())
                if (a instanceof Component ac && heeft(ac, key)) return true;
        }
        for (Component s : c.getSiblings()) if (heeft(s, key)) return true;
        return false;
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void schipEnReisDicht(GameTestHelper h) {
        // Setup: gate 1, level 20, zone-1 story flag and zone-1 craft chains done. The gate-6
        // check below shows this setup is enough for Kandijkom once the server gate rises, so the
        // 'soon' answers here come from the gate.
        ServerPlayer p = speler(h);
        try {
            poort(1);
            Spelers.zetLevel(p, 20);
            Questlog.zetVlag(p, "zone1_klaar", true);
            ambachtKlaar(p, 1);

            Lijnen.Lijn a = Lijnen.vanId("z1_z2");
            // The boolean picks the direction: true is outward toward the higher zone and yields
            // zone 2's 'soon' key, false is the way back, which a later check expects never to be
            // a gate key.
            String slot = Poorten.dicht(p, a, true);
            h.assertTrue("vadsrijk.zonepoort.lijn.2".equals(slot), "line A to zone 2: closed (soon): " + slot);
            // uitleg turns the slot key into the pier or board text; heeft finds the key even when
            // it is nested as an argument.
            h.assertTrue(heeft(Poorten.uitleg(p, a, slot), "vadsrijk.zonepoort.lijn.2"),
                    "the pier/board explanation says the ship sails soon");

            // Terug is nooit een poort.
            h.assertTrue(!ZonePoort.isPoortSlot(Poorten.dicht(p, a, false)),
                    "the way back (zone 2 -> zone 1) is never gated");
            h.assertTrue(!ZonePoort.isPoortSlot(Poorten.dicht(p, Lijnen.vanId("kamp_z1"), true)),
                    "line 0 (camp -> zone 1) stays open");
            // reisSlot gives a per-destination key when the travel NPC or bell refuses a trip and
            // null when the destination is open, which the gate-6 checks rely on.
            h.assertTrue("vadsrijk.zonepoort.reis.kandijkom".equals(QuestMotor.reisSlot(p, "kandijkom")),
                    "travel NPC / bell: Kandijkom soon");
            // zwamzoet must not return a gate key at all, whatever else it returns.
            h.assertTrue(!ZonePoort.isPoortSlot(QuestMotor.reisSlot(p, "zwamzoet")),
                    "De Haven stays a normal destination");
            // De reiskaart toont dichte zones grijs, met de reden erbij.
            for (String plek : new String[]{"kandijkom", "schemerwortel", "lampionkust", "hoogvads", "zijdeland"}) {
                // staat 3 is the grey state on the travel map and reden carries the key that
                // explains it; all five later destinations share the same map key at gate 1.
                NpcPayloads.ReisPlek rp = Reiskaart.plek(p, plek);
                h.assertTrue(rp.staat() == 3 && "vadsrijk.zonepoort.kaart".equals(rp.reden()),
                        plek + ": grey 'binnenkort' on the travel map");
            }

            // Test-gate 6: alles open, lijn A is weer een gewone lijn.
            ZonePoortConfig.TEST = 6;
            // Raising the static gate takes effect at once, with no cache reset between, for
            // lines, travel slots and the map alike.
            h.assertTrue(!ZonePoort.isPoortSlot(Poorten.dicht(p, a, true)), "gate 6: line A is a normal line again");
            h.assertTrue(QuestMotor.reisSlot(p, "kandijkom") == null,
                    "gate 6, zone 1 done, lv 20: Kandijkom open");
            h.assertTrue(Reiskaart.plek(p, "kandijkom").staat() != 3, "gate 6: Kandijkom on the map");
            // Test-gate 2: Kandijkom open, De Schemerwortel nog 'binnenkort'.
            ZonePoortConfig.TEST = 2;
            // Gate 2 splits the destinations: Kandijkom in zone 2 opens while De Schemerwortel,
            // one zone further, still returns its own 'soon' key.
            h.assertTrue(QuestMotor.reisSlot(p, "kandijkom") == null
                            && "vadsrijk.zonepoort.reis.schemerwortel".equals(QuestMotor.reisSlot(p, "schemerwortel")),
                    "gate 2: Kandijkom open, De Schemerwortel soon");

            // Creative gaat door de poort.
            ZonePoortConfig.TEST = 1;
            // TEST goes back to 1 so the pass cannot come from an open gate, and strict mode,
            // switched on by poort(), is turned off because the creative pass is only expected
            // without it.
            ZonePoort.TEST_STRENG = false;
            p.setGameMode(GameType.CREATIVE);
            // In creative the line check returns null outright, not merely some non-gate key.
            h.assertTrue(Poorten.dicht(p, a, true) == null
                            && !ZonePoort.isPoortSlot(QuestMotor.reisSlot(p, "kandijkom")),
                    "creative: through the gate");
        } finally {
            // The quest log is wiped again because this player had zone-1 flags and chains
            // completed.
            herstel();
            Questlog.wisAlles(p);
        }
        h.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void eindeZone1(GameTestHelper h) {
        ServerPlayer p = speler(h);
        try {
            poort(1);
            // Alle hoofdquests van zone 1.
            for (Quest q : Quests.alle().values()) {
                // zoneVan maps a quest id to its zone, so only zone-1 main quests are finished
                // here.
                if (q.hoofd() && ZoneBoeken.zoneVan(q.id()) == 1) Questlog.voltooi(p, q);
            }
            Questlog.zetVlag(p, "zone1_klaar", true);
            Spelers.zetLevel(p, 20);

            Quest z2 = Quests.van("z2_hq01_splinterpieken");
            h.assertTrue(z2 != null, "zone 2's first main quest exists");
            // At gate 1 the quest is refused without its state being touched; status 0 is checked
            // further down.
            h.assertTrue(!Questlog.beschikbaar(p, z2), "gate 1: zone 2's first quest is never offered");

            // De tracker en de kapitein zeggen dat het schip binnenkort vaart.
            QuestStap s = QuestStap.hoofdlijn(p);
            // hoofdlijn gives the tracker's next main step; with zone 2 gated it is expected to be
            // a 'to be continued' step with no target (doel null) instead of the zone-2 quest.
            h.assertTrue(s != null && heeft(s.titel(), "vadsrijk.zonepoort.volg.titel")
                            && heeft(s.wat(), "vadsrijk.zonepoort.volg.wat") && s.doel() == null,
                    "tracker: 'Wordt vervolgd: het schip naar zone 2 vaart binnenkort'");
            // binnenkortRegel takes an NPC id and returns the 'ship sails soon' line for that NPC,
            // or null when the NPC keeps its own talk.
            Praat.Regel regel = ZonePoort.binnenkortRegel(p, null, z2.gever());
            h.assertTrue(regel != null && regel.tekstKey().equals("vadsrijk.zonepoort.schip"),
                    "its giver (the captain) says the ship sails soon");
            // The second half lets the check pass when zone 2's giver is itself grootmeester,
            // since that NPC would then rightly get the 'soon' line.
            h.assertTrue(ZonePoort.binnenkortRegel(p, null, "grootmeester") == null || z2.gever().equals("grootmeester"),
                    "other NPCs keep their own talk");

            // De state van de quest zelf blijft onaangeroerd.
            h.assertTrue(Questlog.status(p, z2.id()) == 0, "no quest state was touched");

            // Test-gate 6: niets meer tegen.
            ZonePoortConfig.TEST = 6;
            // Only the server gate changed, so availability of the first zone-2 quest turns on the
            // gate alone in this setup.
            h.assertTrue(Questlog.beschikbaar(p, z2), "gate 6: zone 2's first quest is offered");
            QuestStap t = QuestStap.hoofdlijn(p);
            // The tracker now points at the real quest id and no longer carries the 'to be
            // continued' title.
            h.assertTrue(t != null && t.quest().equals(z2.id())
                            && !heeft(t.titel(), "vadsrijk.zonepoort.volg.titel"),
                    "gate 6: the tracker shows the real next quest");
            h.assertTrue(ZonePoort.binnenkortRegel(p, null, z2.gever()) == null,
                    "gate 6: the captain has no 'soon' line");
        } finally {
            herstel();
            Questlog.wisAlles(p);
        }
        h.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void eindeZone3Poort3(GameTestHelper h) {
        ServerPlayer p = speler(h);
        try {
            poort(3);
            // Alle hoofdquests van zones 1 t/m 3.
            for (Quest q : Quests.alle().values()) {
                // Main quests of zones 1 to 3 inclusive; zone 4 and above stay unplayed.
                if (q.hoofd() && ZoneBoeken.zoneVan(q.id()) >= 1 && ZoneBoeken.zoneVan(q.id()) <= 3) {
                    Questlog.voltooi(p, q);
                }
            }
            for (String v : new String[]{"zone1_klaar", "zone2_klaar", "zone3_klaar"}) {
                Questlog.zetVlag(p, v, true);
            }
            Spelers.zetLevel(p, 50);
            // Worked cap: highest zone 3, whose top level is 50, plus 2 gives 52; plafondPerSpeler
            // checks the same value from the highest zone directly.
            h.assertTrue(ZonePoort.hoogste(p) == 3 && ZonePoort.plafond(p) == 52,
                    "zones 1-3 played: the per-player cap is zone 3's top 50 + 2 = 52: " + ZonePoort.hoogste(p) + " / "
                            + ZonePoort.plafond(p));

            // Lijnen A en B open, lijn C naar zone 4 nog dicht.
            h.assertTrue(!ZonePoort.isPoortSlot(Poorten.dicht(p, Lijnen.vanId("z1_z2"), true)),
                    "gate 3: line A to zone 2 open");
            h.assertTrue(!ZonePoort.isPoortSlot(Poorten.dicht(p, Lijnen.vanId("z2_z3"), true)),
                    "gate 3: line B to zone 3 open");
            // Line C to zone 4 is the first closed line at gate 3; the lijn.N key names the target
            // zone, here lijn.4.
            String c = Poorten.dicht(p, Lijnen.vanId("z3_z4"), true);
            h.assertTrue("vadsrijk.zonepoort.lijn.4".equals(c), "gate 3: line C to zone 4 sails soon: " + c);
            h.assertTrue(!ZonePoort.isPoortSlot(Poorten.dicht(p, Lijnen.vanId("z3_z4"), false)),
                    "gate 3: the way back from zone 4 is never gated");

            h.assertTrue(QuestMotor.reisSlot(p, "kandijkom") == null
                            && QuestMotor.reisSlot(p, "schemerwortel") == null,
                    "gate 3: Kandijkom and De Schemerwortel are normal destinations: "
                            + QuestMotor.reisSlot(p, "kandijkom") + " / " + QuestMotor.reisSlot(p, "schemerwortel"));
            h.assertTrue("vadsrijk.zonepoort.reis.lampionkust".equals(QuestMotor.reisSlot(p, "lampionkust")),
                    "gate 3: Lampionkust soon");
            // reisDoelen still lists a locked destination, so the zone-3 captain can show
            // Lampionkust as 'soon' rather than hiding it.
            h.assertTrue(QuestMotor.reisDoelen(p, "z3_kapitein").contains("lampionkust"),
                    "the zone-3 captain shows Lampionkust (locked, soon)");
            h.assertTrue(Reiskaart.plek(p, "schemerwortel").staat() != 3,
                    "gate 3: De Schemerwortel on the travel map");
            for (String plek : new String[]{"lampionkust", "hoogvads", "zijdeland"}) {
                NpcPayloads.ReisPlek rp = Reiskaart.plek(p, plek);
                h.assertTrue(rp.staat() == 3 && "vadsrijk.zonepoort.kaart".equals(rp.reden()),
                        plek + ": grey 'binnenkort' on the travel map");
            }
            // dicht(p, zone) is checked on both sides of the gate: zone 4 closed, zones 2 and 3
            // open.
            h.assertTrue(ZonePoort.dicht(p, 4) && !ZonePoort.dicht(p, 3) && !ZonePoort.dicht(p, 2),
                    "gate 3: zone 4 closed, 2 and 3 open");

            Quest z4 = Quests.van("z4_hq01_lampionkust");
            h.assertTrue(z4 != null && ZoneBoeken.zoneVan(z4.id()) == 4, "zone 4's first main quest exists");
            h.assertTrue(!Questlog.beschikbaar(p, z4), "gate 3: zone 4's first quest is never offered");
            QuestStap s = QuestStap.hoofdlijn(p);
            // For zone 4 the tracker's what-text carries the zone-specific key zone.4 instead of
            // the generic volg.wat seen for zone 2 in eindeZone1.
            h.assertTrue(s != null && heeft(s.titel(), "vadsrijk.zonepoort.volg.titel")
                            && heeft(s.wat(), "vadsrijk.zonepoort.zone.4") && s.doel() == null,
                    "tracker: 'Wordt vervolgd: het schip naar De Lampionkust vaart binnenkort'");
            Praat.Regel gever = ZonePoort.binnenkortRegel(p, null, z4.gever());
            h.assertTrue(gever != null && gever.tekstKey().equals("vadsrijk.zonepoort.schip"),
                    "its giver (" + z4.gever() + ") says the ship sails soon");
            // Both the zone-4 quest giver and the captain whose ship leads to the closed zone get
            // the 'soon' line; captains of lines that are already open get null.
            Praat.Regel kapitein = ZonePoort.binnenkortRegel(p, null, "z3_kapitein");
            h.assertTrue(kapitein != null && kapitein.tekstKey().equals("vadsrijk.zonepoort.schip"),
                    "the captain of the ship to zone 4 says it sails soon");
            h.assertTrue(ZonePoort.binnenkortRegel(p, null, "z2_kapitein") == null
                            && ZonePoort.binnenkortRegel(p, null, "luchtschipper") == null,
                    "the other captains keep their own talk");
            h.assertTrue(Questlog.status(p, z4.id()) == 0, "no quest state was touched");

            // Alleen dungeons boven zone 3 zijn dicht.
            for (Dungeon d : Dungeons.alle()) {
                // dungeonDicht returns a component when closed and null when open; every dungeon
                // must be closed exactly when its zone is above the gate of 3.
                boolean dicht = ZonePoort.dungeonDicht(p, d.id()) != null;
                h.assertTrue(dicht == d.zone() > 3,
                        d.id() + " (zone " + d.zone() + "): " + (dicht ? "closed" : "open"));
            }

            // Alleen zone 1 gespeeld: zone 2 is bij gate 3 gewoon open.
            Questlog.wisAlles(p);
            // Same gate 3, but with only zone 1 played: zone 2 must now open normally, so the gate
            // holds back no zone at or below it.
            for (Quest q : Quests.alle().values()) {
                if (q.hoofd() && ZoneBoeken.zoneVan(q.id()) == 1) Questlog.voltooi(p, q);
            }
            Questlog.zetVlag(p, "zone1_klaar", true);
            Spelers.zetLevel(p, 20);
            Quest z2 = Quests.van("z2_hq01_splinterpieken");
            h.assertTrue(Questlog.beschikbaar(p, z2), "gate 3: zone 2's first quest is offered");
            h.assertTrue(ZonePoort.binnenkortRegel(p, null, z2.gever()) == null,
                    "gate 3: the zone-1 captain has no 'soon' line");
            QuestStap t = QuestStap.hoofdlijn(p);
            h.assertTrue(t != null && t.quest().equals(z2.id())
                            && !heeft(t.titel(), "vadsrijk.zonepoort.volg.titel"),
                    "gate 3: the tracker shows the real zone-2 quest");
        } finally {
            herstel();
            Questlog.wisAlles(p);
            // The level is reset too, because this test raised it to 50 and then 20.
            Spelers.zetLevel(p, 1);
        }
        h.succeed();
    }

    /** Het levelplafond is per speler en hangt af van de hoogste bereikte zone. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void plafondPerSpeler(GameTestHelper h) {
        ServerPlayer p = speler(h);
        try {
            poort(3);

            // Indexed by the highest zone: 1 → 22, 2 → 32, 3 → 52, 4 → 58, 5 → 62, 6 → 0. Index 0
            // is never read because the loop starts at 1; the 0 for zone 6 goes with zachtPlafond,
            // where highest zone 6 leaves the player off the cap.
            int[] verwacht = {22, 22, 32, 52, 58, 62, 0};
            for (int z = 1; z <= 6; z++) {
                // zetHoogste sets the stored highest zone directly, without any quest, and plafond
                // follows it on the next call.
                ZonePoort.zetHoogste(p, z);
                h.assertTrue(ZonePoort.plafond(p) == verwacht[z],
                        "highest zone " + z + ": cap " + verwacht[z] + ", got " + ZonePoort.plafond(p));
            }
            // De servergate verandert het plafond van de speler niet.
            ZonePoort.zetHoogste(p, 1);
            // The cap follows the player's highest zone, not the server gate: highest zone 1 gives
            // 22 both at gate 1 and at gate 6.
            poort(1);
            h.assertTrue(ZonePoort.plafond(p) == 22, "never in zone 2: 22, also with the server gate at 1");
            poort(6);
            h.assertTrue(ZonePoort.plafond(p) == 22,
                    "never in zone 2: 22, also with every zone open on the server");

            Questlog.zetVlag(p, "zone1_klaar", true);
            ambachtKlaar(p, 1);
            ZonePoort.vergeetCache(p.getUUID());
            // In zone 2 gelopen.
            p.snapTo(704.5, 100.0, -1100.5);
            // These coordinates lie in zone 2 (see the lookups in vangnet); with gate 3 and zone-1
            // story and craft chains done, controleer raises the highest zone to 2, so the cap
            // becomes 32.
            ZonePoort.controleer(h.getLevel(), p, 4L);
            h.assertTrue(ZonePoort.hoogste(p) == 2 && ZonePoort.plafond(p) == 32,
                    "entered zone 2: cap 32: " + ZonePoort.hoogste(p));

            // Een voltooide zone-3-quest telt als zone 3 bereikt.
            Quest z3 = Quests.van("z3_hq01_boom");
            // Finishing a zone-3 main quest raises the highest zone to 3 without the player ever
            // standing there.
            Questlog.voltooi(p, z3);
            h.assertTrue(ZonePoort.hoogste(p) == 3 && ZonePoort.plafond(p) == 52,
                    "a finished zone-3 quest: cap 52");

            // Veel XP: het level stopt bij het plafond.
            ZonePoort.zetHoogste(p, 1);
            // Back to highest zone 1 at level 21; 50,000,000 XP is far more than one level, yet
            // both generic and class level must stop at 22 and opPlafond reports the cap.
            Spelers.zetLevel(p, 21);
            SpelerData d = Spelers.data(p);
            Spelers.geefXp(p, 50_000_000L, "test", d.klasse);
            h.assertTrue(d.level() == 22 && d.level(d.klasse) == 22 && ZonePoort.opPlafond(p, d),
                    "the level stops at 22: " + d.level() + " / " + d.level(d.klasse));
        } finally {
            herstel();
            Questlog.wisAlles(p);
            // The stored "zonepoort" data holds this test's highest zone and access values, so it
            // is removed along with the log, the level and the in-memory entry for the UUID.
            nl.qualero.guhs.feature.vadsrijk.kern.Spelers.data(p).extra.remove("zonepoort");
            Spelers.zetLevel(p, 1);
            ZonePoort.vergeet(p.getUUID());
        }
        h.succeed();
    }

    /**
     * Toegang per speler: eerst het verhaal van de vorige zone, dan het boekpercentage.
     * Eenmaal verleende toegang blijft bewaard.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void toegangPerSpeler(GameTestHelper h) {
        ServerPlayer p = speler(h);
        try {
            poort(3);
            ZonePoortConfig.TEST_BOEK = 100;   // boekeis op 100 %
            // Highest zone 1, so nothing is carried over from an earlier zone and zone 2 depends
            // only on the story and the book.
            ZonePoort.zetHoogste(p, 1);

            // dicht answers for the player, serverDicht for the server gate alone: at gate 3 the
            // server allows zone 2 while this player is kept out.
            h.assertTrue(ZonePoort.dicht(p, 2) && !ZonePoort.serverDicht(p, 2),
                    "zone 2: open on the server, closed for this player");
            // Reis-NPC: het verhaal als eerste reden.
            String r = QuestMotor.reisSlot(p, "kandijkom");
            // With neither condition met the travel NPC names the story first, not EIS2.
            h.assertTrue("vadsrijk.npc.reis.slot.kandijkom_verhaal".equals(r),
                    "travel NPC: the story reason first: " + r);
            // isEis marks per-player requirement keys, and these also count as gate keys wherever
            // isPoortSlot is checked.
            h.assertTrue(ZonePoort.isEis(EIS2) && ZonePoort.isPoortSlot(EIS2),
                    "an 'eis' gate key");
            Object[] a = ZonePoort.args(p, EIS2);
            // args gives nine values; the checks here and further down read position 1 as the
            // story condition and position 3 as the book condition, each marked with a cross or a
            // tick.
            h.assertTrue(a.length == 9 && a[1].toString().contains("\u2718") && a[3].toString().contains("\u2718"),
                    "both conditions marked \u2718");

            // Verhaal van zone 1 klaar, het boek nog niet: nog steeds dicht.
            for (Quest q : Quests.alle().values())
                if (q.hoofd() && ZoneBoeken.zoneVan(q.id()) == 1) Questlog.voltooi(p, q);
            Questlog.zetVlag(p, "zone1_klaar", true);
            Spelers.zetLevel(p, 20);
            ZonePoort.vergeetCache(p.getUUID());
            // The story of zone 1 is now done, while boekProcent for zone 1 stays below the 100
            // set in TEST_BOEK.
            h.assertTrue(ZonePoort.verhaalKlaar(p, 1) && !ZonePoort.boekOk(p, 1),
                    "story done, book " + ZonePoort.boekProcent(p, 1) + " % < 100 %");
            // Once the story is done the reason switches from the story key to EIS2, and airship
            // line A returns the same key outward.
            h.assertTrue(EIS2.equals(QuestMotor.reisSlot(p, "kandijkom")),
                    "still closed for the book");
            h.assertTrue(EIS2.equals(Poorten.dicht(p, Lijnen.vanId("z1_z2"), true)),
                    "airship line A: the per-player key");
            h.assertTrue(!ZonePoort.isPoortSlot(Poorten.dicht(p, Lijnen.vanId("z1_z2"), false)),
                    "the way back is never gated");
            Object[] b = ZonePoort.args(p, EIS2);
            h.assertTrue(b[1].toString().contains("\u2714") && b[3].toString().contains("\u2718"),
                    "story \u2714, book \u2718");

            Quest z2 = Quests.van("z2_hq01_splinterpieken");
            h.assertTrue(!Questlog.beschikbaar(p, z2), "zone 2's first quest is not offered yet");
            QuestStap s = QuestStap.hoofdlijn(p);
            // The tracker shows an explore step rather than 'to be continued', because the missing
            // condition is the player's own book progress.
            h.assertTrue(s != null && heeft(s.titel(), "vadsrijk.zonepoort.verken.titel")
                            && heeft(s.wat(), "vadsrijk.zonepoort.verken.wat"),
                    "tracker: 'Volgende: verken De Knuffelzwammen tot 100 %'");
            Praat.Regel regel = ZonePoort.binnenkortRegel(p, null, z2.gever());
            // The captain uses the requirement line with progress instead of the 'ship sails soon'
            // line.
            h.assertTrue(regel != null && regel.tekstKey().equals("vadsrijk.zonepoort.eis"),
                    "the captain says both conditions with progress");
            NpcPayloads.ReisPlek rp = Reiskaart.plek(p, "kandijkom");
            // The map reason becomes eis.kaart instead of the plain kaart key used when the server
            // gate is closed.
            h.assertTrue(rp.staat() == 3 && "vadsrijk.zonepoort.eis.kaart".equals(rp.reden()),
                    "travel map: the book % line: " + rp.reden());

            // Boekeis gehaald: de poort gaat open.
            h.assertTrue(Spelers.data(p).extra("zonepoort").getIntOr("toegang", 0) < 2, "no access stored yet");
            // A stored toegang value below 2 means no access is recorded yet; dropping the book
            // requirement to 0 and clearing the cache is then enough to open zone 2.
            ZonePoortConfig.TEST_BOEK = 0;
            ZonePoort.vergeetCache(p.getUUID());
            h.assertTrue(!ZonePoort.dicht(p, 2) && QuestMotor.reisSlot(p, "kandijkom") == null,
                    "both conditions met: zone 2 open");
            h.assertTrue(Questlog.beschikbaar(p, z2), "zone 2's first quest is offered");
            // meldToegang stores the access and the announced value, both expected at 2 or more
            // afterwards.
            ZonePoort.meldToegang(p);
            h.assertTrue(Spelers.data(p).extra("zonepoort").getIntOr("toegang", 0) >= 2
                            && Spelers.data(p).extra("zonepoort").getIntOr("toegang_gemeld", 0) >= 2,
                    "access stored + 'De weg naar ... is open!' sent");
            // Ook als de boekeis weer hoger staat, blijft het open.
            ZonePoortConfig.TEST_BOEK = 100;
            // With access stored, raising the book requirement back to 100 leaves zone 2 open, so
            // the stored value and not the current percentage decides here.
            ZonePoort.vergeetCache(p.getUUID());
            h.assertTrue(!ZonePoort.dicht(p, 2),
                    "once granted it stays granted (even when the book requirement goes up)");
            // Wie al in een hogere zone was, houdt die zones open.
            Questlog.wisAlles(p);
            // Removing the log and the stored "zonepoort" data returns the player to a fresh
            // state; setting the highest zone to 3 next must then open zones 2 and 3 without any
            // quest.
            nl.qualero.guhs.feature.vadsrijk.kern.Spelers.data(p).extra.remove("zonepoort");
            ZonePoort.zetHoogste(p, 1);
            ZonePoort.vergeetCache(p.getUUID());
            h.assertTrue(ZonePoort.dicht(p, 2), "fresh: closed");
            ZonePoort.zetHoogste(p, 3);
            ZonePoort.vergeetCache(p.getUUID());
            h.assertTrue(!ZonePoort.dicht(p, 2) && !ZonePoort.dicht(p, 3),
                    "been in zone 3 already: zones 2 and 3 stay open (grandfathered)");
            nl.qualero.guhs.feature.vadsrijk.kern.Spelers.data(p).extra.remove("zonepoort");
            ZonePoort.zetHoogste(p, 1);

            // De bypass van de questrobot telt als boekpercentage.
            Questlog.zetVlag(p, "zone1_klaar", true);
            ambachtKlaar(p, 1);
            // BOEK_VRIJ is a static set of UUIDs whose membership satisfies the book condition; it
            // is removed again here and in finally because the set outlives the test.
            ZonePoort.BOEK_VRIJ.add(p.getUUID());
            ZonePoort.vergeetCache(p.getUUID());
            h.assertTrue(!ZonePoort.dicht(p, 2), "the quest robot's bypass counts as the book %");
            ZonePoort.BOEK_VRIJ.remove(p.getUUID());
            nl.qualero.guhs.feature.vadsrijk.kern.Spelers.data(p).extra.remove("zonepoort");
            ZonePoort.zetHoogste(p, 1);
            ZonePoort.vergeetCache(p.getUUID());

            // Creative gaat door de poort.
            ZonePoort.TEST_STRENG = false;
            // Strict mode is off again before creative, as in schipEnReisDicht.
            p.setGameMode(GameType.CREATIVE);
            h.assertTrue(!ZonePoort.dicht(p, 2)
                            && QuestMotor.reisSlot(p, "kandijkom") == null,
                    "creative: through the gate");
        } finally {
            herstel();
            // BOEK_VRIJ is cleared again here in case an assertion threw before the earlier
            // removal.
            ZonePoort.BOEK_VRIJ.remove(p.getUUID());
            Questlog.wisAlles(p);
            nl.qualero.guhs.feature.vadsrijk.kern.Spelers.data(p).extra.remove("zonepoort");
            Spelers.zetLevel(p, 1);
            ZonePoort.vergeet(p.getUUID());
        }
        h.succeed();
    }

    /** Na flauwvallen word je wakker bij het dichtstbijzijnde aangestoken kampvuur. */
    @GuhTest(template = "empty", batch = "vadsrijk_zonepoort_vuur")
    public static void flauwDichtstbijKampvuur(GameTestHelper h) {
        ServerPlayer p = speler(h);
        ServerLevel sl = h.getLevel();
        SpelerData d = Spelers.data(p);
        // The checkpoint is saved so finally can put it back, since this test sets it to null and
        // lets campfires overwrite it.
        BlockPos oudCp = d.checkpoint;
        try {
            // Gate 6 and highest zone 6, so no campfire can be skipped for lying in a closed zone.
            poort(6);
            ZonePoort.zetHoogste(p, 6);
            // Twee kampvuren, 64 blokken uit elkaar.
            BlockPos a = h.absolutePos(new BlockPos(1, 2, 1));
            // B is 64 blocks east of A, far enough that the nearest fire is clear from either
            // side.
            BlockPos b = a.east(64);
            for (BlockPos v : new BlockPos[]{a, b}) {
                // Stenen vloer met lucht erboven rond elk vuur.
                for (int dx = -3; dx <= 3; dx++) {
                    for (int dz = -3; dz <= 3; dz++) {
                        // A 7 by 7 stone floor under each fire with two layers of air above it
                        // gives a clear spot around the fire.
                        sl.setBlockAndUpdate(v.offset(dx, -1, dz), Blocks.STONE.defaultBlockState());
                        sl.setBlockAndUpdate(v.offset(dx, 0, dz), Blocks.AIR.defaultBlockState());
                        sl.setBlockAndUpdate(v.offset(dx, 1, dz), Blocks.AIR.defaultBlockState());
                    }
                }
                // Each fire is placed unlit; lighting goes through Kampvuren.steekAan.
                sl.setBlockAndUpdate(v, Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, false));
            }
            // The remembered fires and the checkpoint are cleared so only the two fires lit below
            // count.
            Spelers.data(p).extra.remove("voltooiing");
            d.checkpoint = null;
            // Each fire is lit while standing two blocks south of it, A first, then B, so B is the
            // last lit.
            p.snapTo(a.getX() + 0.5, a.getY(), a.getZ() + 2.5);
            Kampvuren.steekAan(p, a);
            p.snapTo(b.getX() + 0.5, b.getY(), b.getZ() + 2.5);
            Kampvuren.steekAan(p, b);
            BlockPos cp = d.checkpoint;
            // distSqr at most 9 means within 3 blocks; the checkpoint follows the last lit fire,
            // B.
            h.assertTrue(cp != null && cp.distSqr(b) <= 9, "the checkpoint is at the last clicked campfire: " + cp);
            h.assertTrue(Voltooiing.vuren(p).size() >= 2, "both campfires are remembered");

            // Five blocks east of A and about 59 from B: waarWakker must choose the nearest lit
            // fire A, not the checkpoint at B.
            p.snapTo(a.getX() + 5.5, a.getY(), a.getZ() + 0.5);
            BlockPos w = Flauwvallen.waarWakker(p);
            h.assertTrue(w.distSqr(a) <= 9, "fainting next to A wakes you at A (the nearest), not at B (the last clicked): " + w + " A=" + a);
            // Four blocks west of B and about 60 from A, so the nearest fire is B, which equals
            // the checkpoint.
            p.snapTo(b.getX() - 4.5, b.getY(), b.getZ() + 0.5);
            h.assertTrue(Flauwvallen.waarWakker(p).equals(cp), "fainting next to B wakes you at B");
            // Een weggebroken vuur telt niet meer mee.
            sl.setBlockAndUpdate(a, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
            p.snapTo(a.getX() + 5.5, a.getY(), a.getZ() + 0.5);
            h.assertTrue(Flauwvallen.waarWakker(p).equals(cp), "a removed campfire is skipped: back to B");
            // Clearing both leaves no lit fire, for the fallback check that follows.
            Spelers.data(p).extra.remove("voltooiing");
            d.checkpoint = null;

            // Geen aangestoken vuur: de standaardplek.
            h.assertTrue(Kampvuren.dichtstbij(p, p.position()) == null
                            && Flauwvallen.waarWakker(p).equals(Flauwvallen.standaard(p)),
                    "no campfire lit: the old rule");
        } finally {
            herstel();
            // The original checkpoint and the fire list are restored even when an assertion fails.
            d.checkpoint = oudCp;
            Spelers.data(p).extra.remove("voltooiing");
        }
        h.succeed();
    }

    @GuhTest(template = "empty", batch = "vadsrijk_zonepoort_vuur")
    public static void flauwKampvuurDichteZone(GameTestHelper h) {
        ServerPlayer p = speler(h);
        SpelerData d = Spelers.data(p);
        BlockPos oudCp = d.checkpoint;
        try {
            Spelers.data(p).extra.remove("voltooiing");
            // z1 lies in zone 1 and z3 in zone 3, as the lookup below confirms.
            BlockPos z1 = new BlockPos(0, 70, 0);
            BlockPos z3 = new BlockPos(1404, 150, -576);
            h.assertTrue(ZonePoort.zoneOp(0.5, 70.0, 0.5) == 1
                            && ZonePoort.zoneOp(1404.5, 150.0, -575.5) == 3,
                    "zone lookup");
            // Checkpoint in zone 1, aangestoken vuur in zone 3.
            d.checkpoint = z1;
            // The zone-3 position is remembered as a lit fire before poort(1) is set, so the gate
            // is only applied when dichtstbij looks the fires up.
            Voltooiing.kampvuur(p, z3);
            poort(1);
            // The query point is 6 blocks from the zone-3 fire and far from z1; with zone 3 closed
            // at gate 1 the fire is skipped and the zone-1 checkpoint is returned.
            BlockPos w = Kampvuren.dichtstbij(p, new Vec3(1404, 150, -570));
            h.assertTrue(z1.equals(w), "gate 1: the zone-3 campfire is skipped, the zone-1 checkpoint wins: " + w);
        } finally {
            herstel();
            d.checkpoint = oudCp;
            Spelers.data(p).extra.remove("voltooiing");
        }
        h.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void dungeonsDicht(GameTestHelper h) {
        ServerPlayer p = speler(h);
        try {
            poort(1);
            // Counters for the final check that both open and closed dungeons were actually seen.
            int dicht = 0;
            int open = 0;
            for (nl.qualero.guhs.feature.vadsrijk.dungeon.Dungeon d
                    : nl.qualero.guhs.feature.vadsrijk.dungeon.Dungeons.alle()) {
                Component w = ZonePoort.dungeonDicht(p, d.id());
                // At gate 1 dungeons of zone 1 or below must be open; every other one must return
                // a component containing the dungeon key.
                if (d.zone() <= 1) {
                    h.assertTrue(w == null, d.id() + " (zone 1) open");
                    open++;
                } else {
                    h.assertTrue(w != null && heeft(w, "vadsrijk.zonepoort.dungeon"),
                            d.id() + " (zone " + d.zone() + ") soon");
                    dicht++;
                }
            }
            // At least one open dungeon and at least five closed ones, one for each of zones 2 to
            // 6.
            h.assertTrue(open >= 1 && dicht >= 5, "zone 1 has its dungeon, zones 2-6 are closed: " + open + "/" + dicht);
            // Gate 9: alles open.
            ZonePoortConfig.TEST = 9;
            // Both the server gate and the player's highest zone are raised to 9, above every
            // zone, so no dungeon may stay closed.
            ZonePoort.zetHoogste(p, 9);
            for (nl.qualero.guhs.feature.vadsrijk.dungeon.Dungeon d
                    : nl.qualero.guhs.feature.vadsrijk.dungeon.Dungeons.alle()) {
                h.assertTrue(ZonePoort.dungeonDicht(p, d.id()) == null, d.id() + ": gate 9 open");
            }
        } finally {
            herstel();
        }
        h.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void vangnet(GameTestHelper h) {
        ServerPlayer p = speler(h);
        ServerLevel sl = h.getLevel();
        try {
            poort(1);
            // zoneOp maps a position to its zone, with 0 for the camp.
            h.assertTrue(ZonePoort.zoneOp(704, 100, -1100) == 2
                            && ZonePoort.zoneOp(0, 70, 0) == 1
                            && ZonePoort.zoneOp(-373, 70, 996) == 0
                            && ZonePoort.zoneOp(1404, 150, -576) == 3
                            && ZonePoort.zoneOp(3070, 272, -520) == 5
                            && ZonePoort.zoneOp(3730, 70, -760) == 6,
                    "zone lookup (zone 2 Kandijkom, zone 1, the camp, zone 3, the zone-5 dream cloud, zone 6)");
            // De terugplaats: het laatste open plekje.
            BlockPos b = h.absolutePos(new BlockPos(1, 2, 1));
            // The last open spot is the bottom centre of a block inside the test structure.
            Vec3 thuis = Vec3.atBottomCenterOf(b);
            ZonePoort.zetLaatstOpen(p, thuis);
            // Naar zone 2 gelopen bij gate 1: terugzetten.
            p.snapTo(704.5, 100.0, -1100.5);
            // controleer returns true when it acts; far from the last open spot it is expected to
            // teleport the player back there, within 0.01.
            h.assertTrue(ZonePoort.controleer(sl, p, 2L), "in zone 2 with the gate at 1: caught");
            h.assertTrue(p.position().distanceTo(thuis) < 0.01, "put back on the last open spot: " + p.position());
            // Vlak bij de grens: een duw terug.
            ZonePoort.zetLaatstOpen(p, new Vec3(704.5, 100.0, -1095.5));
            p.snapTo(704.5, 100.0, -1100.5);
            h.assertTrue(ZonePoort.controleer(sl, p, 4L) && p.getDeltaMovement().z > 0.3, "near the border: a push back south");

            // Test-gate 6: niets wordt betrapt.
            ZonePoortConfig.TEST = 6;
            // Gate 6 plus highest zone 2 opens zone 2 for the server and the player, so controleer
            // returns false.
            ZonePoort.zetHoogste(p, 2);
            p.snapTo(704.5, 100.0, -1100.5);
            h.assertTrue(!ZonePoort.controleer(sl, p, 6L), "gate 6: free to be in zone 2");

            // Creative is vrij.
            ZonePoortConfig.TEST = 1;
            // Strict mode off before creative, as in the other creative checks.
            ZonePoort.TEST_STRENG = false;
            p.setGameMode(GameType.CREATIVE);
            h.assertTrue(!ZonePoort.controleer(sl, p, 8L), "creative: free");
        } finally {
            herstel();
            // The per-UUID entry is forgotten after this test set the highest zone and the last
            // open spot.
            ZonePoort.vergeet(p.getUUID());
        }
        h.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void zachtPlafond(GameTestHelper h) {
        // XP boven het plafond wordt gespaard (max 3 levels) en komt vrij als het plafond omhoog gaat.
        ServerPlayer p = speler(h);
        try {
            poort(1);
            // Highest zone 1 gives a cap of 22, one level above the starting level of 21.
            ZonePoort.zetHoogste(p, 1);
            Spelers.zetLevel(p, 21);

            SpelerData d = Spelers.data(p);
            String k = d.klasse;
            // Generiek level en klasselevel stoppen allebei bij 22.
            Spelers.geefXp(p, 200_000L, "test", k);
            // generiekXp lands exactly on the total for level 22; the XP beyond it is not added to
            // the level.
            h.assertTrue(d.level() == 22 && d.generiekXp == Levels.totaalVoorGeneriek(22),
                    "generic level stops at 22: " + d.level());
            h.assertTrue(d.level(k) == 22, "class level stops at 22: " + d.level(k));

            // De rest is gespaard, tot max 3 levels (25).
            long pot = ZonePoort.gespaard(d, null);
            // The bank holds at most the XP from level 22 to level 25, three levels.
            long max = Levels.totaalVoorGeneriek(25) - Levels.totaalVoorGeneriek(22);
            h.assertTrue(pot > 0 && pot <= max, "the rest is banked (max 3 levels): " + pot);

            h.assertTrue(ZonePoort.opPlafond(p, d), "at the soft cap (HUD full, menu 'hoogste level voor nu')");

            // Meer XP vult alleen de pot.
            Spelers.geefXp(p, 10_000_000L, "test", k);
            // After 10,000,000 more XP the bank sits exactly at max, so XP past a full bank is
            // dropped.
            h.assertTrue(ZonePoort.gespaard(d, null) == max, "the bank is full at " + max);

            // Plafond omhoog: de helft van de winst komt er uit de pot bij.
            ZonePoort.zetHoogste(p, 6);
            // With zone 6 the cap is gone and a grant draws half of its normal gain from the bank,
            // but never more than is banked. Example: a normal gain of 100 with a full bank gives
            // uitPot = min(pot0, round(100 × 0.5)) = 50 and erbij = 150. erbij minus uitPot is the
            // gain without the bank, expected to be at least the 100 granted.
            long voor = d.generiekXp;
            long pot0 = ZonePoort.gespaard(d, null);
            Spelers.geefXp(p, 100L, "test", k);
            long erbij = d.generiekXp - voor;
            long uitPot = pot0 - ZonePoort.gespaard(d, null);
            h.assertTrue(uitPot > 0 && erbij - uitPot >= 100
                            && uitPot == Math.min(pot0, Math.round((erbij - uitPot) * 0.5)),
                    "cap up: half the gain on top from the bank (gain " + erbij + ", from the bank " + uitPot + ")");
            h.assertTrue(!ZonePoort.opPlafond(p, d), "zone 6 entered: no cap");
        } finally {
            herstel();
            Questlog.wisAlles(p);
            nl.qualero.guhs.feature.vadsrijk.kern.Spelers.data(p).extra.remove("zonepoort");
            Spelers.zetLevel(p, 1);
        }
        h.succeed();
    }

    /** De robot speelt zone 1 bij gate 1: alle hoofdquests en vrijwel alle zij-quests gehaald. */
    @GuhTest(template = "empty", batch = "vadsrijk_zonepoort_robot1", timeoutTicks = 1200)
    public static void robotZone1Poort1(GameTestHelper h) {
        // A bare mock player, not speler(), so the game mode is left as is and the log is not
        // wiped beforehand.
        ServerPlayer p = GuhMockPlayer.of(h);
        try {
            poort(1);
            // The report maps quests to outcomes with zone, kind (soort), status and reason
            // (waarom).
            QuestRobot.Rapport r = QuestRobot.speel(p, 1);

            int hoofd = 0;
            int hoofdGehaald = 0;
            int zij = 0;
            int zijGehaald = 0;
            StringBuilder vast = new StringBuilder();
            for (QuestRobot.Uitslag u : r.quests.values()) {
                // Other zones and mount quests (rijdier) are skipped; anything that is not "hoofd"
                // counts as a side quest.
                if (u.zone != 1 || u.soort.equals("rijdier")) continue;
                boolean ok = u.status.equals("gehaald");
                if (u.soort.equals("hoofd")) {
                    hoofd++;
                    if (ok) hoofdGehaald++;
                } else {
                    zij++;
                    if (ok) zijGehaald++;
                }
                // Each unfinished quest is added as id=status(reason) for the log line and the
                // failure messages.
                if (!ok) vast.append(' ').append(u.quest).append('=').append(u.status).append('(').append(u.waarom).append(')');
            }
            LogUtils.getLogger()
                    .info("X-ZONE1 robot gate 1: main {}/{}, other {}/{}{}", hoofdGehaald, hoofd, zijGehaald, zij, vast);

            // At least 13 main quests must exist and all of them must be done.
            h.assertTrue(hoofd >= 13 && hoofdGehaald == hoofd,
                    "every zone-1 main quest done with gate 1: " + hoofdGehaald + "/" + hoofd + vast);
            // 99 % with a small margin: with 100 side quests 98.999 is needed, so 99 pass; with 50
            // it is 49.499, so all 50 are needed. The second clause covers an empty or fully done
            // list.
            h.assertTrue(zijGehaald >= zij * 0.99 - 0.001 || zij - zijGehaald <= 0,
                    "zone-1 side quests done: " + zijGehaald + "/" + zij + vast);
            // zone1Klaar reports whether the zone-1 story is finished after the run.
            h.assertTrue(NpcApi.zone1Klaar(p), "the zone-1 story is finished (cliffhanger)");

            // Zone 2 wacht tot de poort open is.
            Quest z2 = Quests.van("z2_hq01_splinterpieken");
            // Zone 2 must have status 0 and not be offered, because gate 1 is still in force after
            // the robot finishes.
            h.assertTrue(z2 != null && Questlog.status(p, z2.id()) == 0 && !Questlog.beschikbaar(p, z2),
                    "zone 2 not started, not offered");
            QuestStap s = QuestStap.hoofdlijn(p);
            h.assertTrue(s != null && heeft(s.titel(), "vadsrijk.zonepoort.volg.titel"), "tracker: Wordt vervolgd");
        } finally {
            herstel();
            Questlog.wisAlles(p);
        }
        h.succeed();
    }

    /** De robot speelt alle zones bij gate 6: elke hoofdquest van zone 1 t/m 6 moet gehaald. */
    @GuhTest(template = "empty", batch = "vadsrijk_zonepoort_robot6", timeoutTicks = 1200)
    public static void robotAlleZonesPoort6(GameTestHelper h) {
        ServerPlayer p = GuhMockPlayer.of(h);
        try {
            poort(6);
            QuestRobot.Rapport r = QuestRobot.speel(p, 6);

            // Size 7 so the zone can be the index directly; index 0 stays unused.
            int[] hoofd = new int[7];
            int[] gehaald = new int[7];
            StringBuilder vast = new StringBuilder();
            for (QuestRobot.Uitslag u : r.quests.values()) {
                // Only main quests in zones 1 to 6 are counted.
                if (!u.soort.equals("hoofd") || u.zone < 1 || u.zone > 6) continue;
                hoofd[u.zone]++;
                if (u.status.equals("gehaald")) gehaald[u.zone]++;
                else vast.append(' ').append(u.quest).append('=').append(u.status).append('(').append(u.waarom).append(')');
            }
            StringBuilder s = new StringBuilder();
            // Summary of the form " z1 done/total" per zone, used in the log and every failure
            // message.
            for (int z = 1; z <= 6; z++) s.append(" z").append(z).append(' ').append(gehaald[z]).append('/').append(hoofd[z]);
            LogUtils.getLogger().info("X-ZONE1 robot gate 6: main{}{}", s, vast);

            for (int z = 1; z <= 6; z++) {
                // Each zone must have at least one main quest and all of them must be done.
                h.assertTrue(hoofd[z] > 0 && gehaald[z] == hoofd[z],
                        "zone " + z + " main quests all done with gate 6:" + s + vast);
            }
        } finally {
            herstel();
            Questlog.wisAlles(p);
        }
        h.succeed();
    }
}
