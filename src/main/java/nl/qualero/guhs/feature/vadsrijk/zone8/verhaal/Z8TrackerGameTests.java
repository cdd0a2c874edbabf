/*
 * Game tests that check where the zone-8 quest tracker points and that the quest robot can play
 * zone 8 through. The run helper prepares a mock player's quest log, adds the player to
 * QuestStap.TEST_IN_RIJK and sets ZonePoortConfig.TEST to 8. loop then puts every z8 quest at each
 * progress step, moves the player to each start position and records every QuestStap target that
 * fails a predicate. TEST_IN_RIJK and ZonePoortConfig.TEST are static switches, so each test
 * undoes its changes in a finally block. The robot tests play the whole zone through QuestRobot
 * and check completion counts, flags and the final level.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.verhaal;

import com.mojang.logging.LogUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestStap;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.questrobot.QuestRobot;
import nl.qualero.guhs.feature.vadsrijk.zone6.verhaal.Z6VerhaalPlekken;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoortConfig;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Gametests voor de questtracker in zone 8: elke stap van elke z8-quest moet,
 * vanaf elke startplek, naar een doel in zone 8 of zijn strook wijzen.
 */
public class Z8TrackerGameTests {

    private static final String BATCH = "z8_tracker";

    /** Ligt het blok in zone 8 of zijn strook? */
    private static boolean hier(BlockPos b) {
        // Adds 0.5 to X and Z so the block's centre is tested, the same offset loop uses when it
        // places the player.
        return Z8VerhaalPlekken.hier(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
    }

    /**
     * Writes a quest entry straight into the log data under "q", keyed by quest id, with status s
     * and the progress array v; when v is null no "v" key is written at all.
     */
    private static void zet(ServerPlayer p, Quest q, int status, int[] v) {
        net.minecraft.nbt.CompoundTag qs = Questlog.data(p).getCompoundOrEmpty("q");
        // Puts "q" back so that, when the log had no "q" tag and an empty one was returned, the
        // entry written below still ends up in the log.
        Questlog.data(p).put("q", qs);
        net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
        t.putInt("s", status);
        if (v != null) {
            t.putIntArray("v", v);
        }
        qs.put(q.id(), t);
    }

    /**
     * Returns one text line per failing pair of quest step and start position, and increments
     * stappen[0] once per quest state tested; stappen is a one-element array so the caller can
     * read the count back.
     */
    private static java.util.List<String> loop(ServerPlayer p,
            java.util.Map<String, BlockPos> sta, java.util.function.Predicate<BlockPos> goed,
            int[] stappen) {
        java.util.List<String> fout = new java.util.ArrayList<>();
        for (Quest q : Quests.alle().values()) {
            if (!q.id().startsWith("z8_")) {
                continue;
            }
            // For a quest with three goals, i runs -1, 0, 1, 2 and 3: five states, from absent to
            // all goals met.
            for (int i = -1; i <= q.doelen().size(); i++) {
                // i<0 = de quest staat nog niet in het log.
                if (i < 0) {
                    Questlog.vergeet(p, q.id());
                } else {
                    int[] v = new int[q.doelen().size()];
                    // Goals before i get their full required count n and the rest stay 0, so goal
                    // i is the first unfinished one.
                    for (int j = 0; j < i; j++) {
                        v[j] = q.doelen().get(j).n();
                    }
                    zet(p, q, 1, v);
                }
                stappen[0]++;
                for (var e : sta.entrySet()) {
                    BlockPos b = e.getValue();
                    p.setPos(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
                    QuestStap s = QuestStap.van(p, q);
                    // A missing target counts as a failure just like a target outside the zone.
                    if (s.doel() == null || !goed.test(s.doel())) {
                        fout.add(q.id() + " step " + i + " from " + e.getKey() + " -> " + s.doel());
                    }
                }
                // Clears the entry so the next state or quest starts without leftover progress.
                Questlog.vergeet(p, q.id());
            }
        }
        return fout;
    }

    private static void run(GameTestHelper helper, java.util.Map<String, BlockPos> sta) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        // The position is saved because loop moves the player and the finally block restores it.
        double ox = p.getX();
        double oy = p.getY();
        double oz = p.getZ();
        Questlog.wisAlles(p);
        // hq05_klodderreus is the one non-z8 quest written here, with status 2; loop only forgets
        // z8 entries, so it stays set throughout.
        zet(p, Quests.van("hq05_klodderreus"), 2, null);
        QuestStap.TEST_IN_RIJK.add(p.getUUID());
        ZonePoortConfig.TEST = 8;
        try {
            int[] n = {0};
            java.util.List<String> fout = loop(p, sta, Z8TrackerGameTests::hier, n);
            // Without this count, a run that finds no z8 quests would leave fout empty and pass.
            helper.assertTrue(n[0] > 200, "walked the steps of the zone-8 quests: " + n[0]);
            helper.assertTrue(fout.isEmpty(),
                    fout.size() + " wrong targets: " + fout.subList(0, Math.min(10, fout.size())));
        } finally {
            ZonePoortConfig.TEST = null;
            p.setPos(ox, oy, oz);
            Questlog.wisAlles(p);
            QuestStap.TEST_IN_RIJK.remove(p.getUUID());
        }
        helper.succeed();
    }

    /** Vanaf elke poi en npc van zone 8 blijft elke stap in het rijk. */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 600)
    public static void elkeStapBlijftInHetRidderrijk(GameTestHelper helper) {
        // The prefixes "poi " and "npc " keep the two maps' ids from overwriting each other, and
        // LinkedHashMap keeps failures in a fixed order.
        java.util.Map<String, BlockPos> sta = new java.util.LinkedHashMap<>();
        Z8VerhaalPlekken.POI.forEach((id, b) -> sta.put("poi " + id, b));
        Z8VerhaalPlekken.NPC.forEach((id, b) -> sta.put("npc " + id, b));
        // The start points themselves must lie in zone 8 or its strip before their targets are
        // checked.
        for (var e : sta.entrySet()) {
            helper.assertTrue(hier(e.getValue()),
                    e.getKey() + " lies in the zone or its strip: " + e.getValue());
        }
        run(helper, sta);
    }

    /** Vanaf plekken in zone 6 wijst elke stap ook naar zone 8. */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 400)
    public static void vanuitHetZijdelandTeVoet(GameTestHelper helper) {
        java.util.Map<String, BlockPos> sta = new java.util.LinkedHashMap<>();
        // These are zone-6 start points, but run still uses the zone-8 predicate, so every step
        // must point into zone 8.
        for (String id : java.util.List.of("z6_moederoase", "z6_westpoort", "z6_plein",
                "z6_zoutvlakte")) {
            sta.put(id, Z6VerhaalPlekken.poi(id));
        }
        run(helper, sta);
    }

    /** Andersom: van zone 8 te voet terug naar het vasteland, maar niet naar zone 1. */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 400)
    public static void terugNaarHetVastelandTeVoet(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        double ox = p.getX(), oy = p.getY(), oz = p.getZ();
        QuestStap.TEST_IN_RIJK.add(p.getUUID());
        try {
            BlockPos van = Z8VerhaalPlekken.poi("z8_driesprong");
            p.setPos(van.getX() + 0.5, van.getY(), van.getZ() + 0.5);
            for (BlockPos d : java.util.List.of(
                    Z6VerhaalPlekken.poi("z6_moederoase"),
                    Z6VerhaalPlekken.poi("z6_plein"),
                    new BlockPos(4000, 80, -2000))) {
                // From z8_driesprong, teVoet must be true for both zone-6 places and for (4000,
                // 80, -2000), and false for (0, 80, 0).
                helper.assertTrue(Z8Haken.teVoet(p, d), "on foot to " + d);
            }
            helper.assertTrue(!Z8Haken.teVoet(p, new BlockPos(0, 80, 0)),
                    "zone 1 is across the sea");
        } finally {
            p.setPos(ox, oy, oz);
            QuestStap.TEST_IN_RIJK.remove(p.getUUID());
        }
        helper.succeed();
    }

    /** De robot speelt zone 8 door, eenmaal vanaf level 78 en eenmaal vanaf level 60. */
    @GuhTest(template = "empty", batch = BATCH + "_robot78", timeoutTicks = 1200)
    public static void robotOpLevel78(GameTestHelper helper) {
        robot(helper, 78);
    }

    @GuhTest(template = "empty", batch = BATCH + "_robot60", timeoutTicks = 1200)
    public static void robotRechtstreeksVanHoogvads(GameTestHelper helper) {
        robot(helper, 60);
    }

    private static void robot(GameTestHelper helper, int level) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        ZonePoortConfig.TEST = 8;
        // Zonder de wezens-slice mogen hoogstens vijf quests op een ontbrekend wezen stranden.
        boolean wezens = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                .containsKey(net.minecraft.resources.Identifier.parse("guhs:vr_z8_mob_bokje"));
        try {
            QuestRobot.Rapport r = QuestRobot.speelZone(p, 8, level);
            int gehaald = 0;
            int zonderWezens = 0;
            StringBuilder vast = new StringBuilder();
            java.util.List<String> problemen = new java.util.ArrayList<>();
            for (QuestRobot.Uitslag u : r.quests.values()) {
                problemen.addAll(u.problemen.stream().map(x -> u.quest + ": " + x).toList());
                // Each result is counted as done, as failed on a missing entity when that entity
                // type is not registered, or else appended to vast with its status, step and
                // reason.
                if (u.status.equals("gehaald")) {
                    gehaald++;
                } else if (!wezens && u.waarom.contains("bestaat niet (entity registry)")) {
                    zonderWezens++;
                } else {
                    vast.append(' ').append(u.quest).append('=').append(u.status).append('[')
                            .append(u.stap).append("](").append(u.waarom).append(')');
                }
            }
            int lv = Spelers.level(p);
            LogUtils.getLogger()
                    .info("Z8 robot lv {}: {}/{} done ({} need the wezens slice), level at the end {}{} problems {}",
                            level, gehaald, r.quests.size(), zonderWezens, lv, vast, problemen);
            // Exactly 43 quests must come back and none may be stuck; with the creatures
            // registered all must be done, and without them at most five may fail on a missing
            // entity.
            helper.assertTrue(r.quests.size() == 43 && vast.isEmpty()
                    && gehaald + zonderWezens == 43
                    && (wezens ? zonderWezens == 0 : zonderWezens <= 5),
                    "every zone-8 quest done by the robot: " + gehaald + "/" + r.quests.size() + vast);
            helper.assertTrue(Questlog.vlag(p, "zone8_klaar")
                    && Questlog.vlag(p, "z8_onthuld"), "zone8_klaar");
            helper.assertTrue(problemen.isEmpty(), "problems: " + problemen);
            // The final level must be at least the starting level and at most 90.
            helper.assertTrue(lv >= level && lv <= 90,
                    "a sane level at the end: " + lv);
        } finally {
            // Resets the zone switch, quest log, level and inventory, so the next robot run starts
            // fresh.
            ZonePoortConfig.TEST = null;
            Questlog.wisAlles(p);
            Spelers.zetLevel(p, 1);
            p.getInventory().clearContent();
        }
        helper.succeed();
    }
}
