/*
 * Game tests for the zone-9 quest tracker and for the quest robot's run through zone 9. run puts a
 * mock player's quest log into every state of every zone-9 quest, moves the player to each start
 * point and asks QuestStap for the target, collecting each target that is null or on the wrong
 * side of the zone border. The three tracker tests differ only in their start points and the
 * expected side. robot lets QuestRobot play the zone from a given level and then checks quest
 * statuses, closing lines and the end level. The static switches ZonePoortConfig.TEST and
 * QuestStap.TEST_IN_RIJK are set first and undone in finally blocks, so later tests don't inherit
 * them.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.verhaal;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestStap;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.questrobot.QuestRobot;
import nl.qualero.guhs.feature.vadsrijk.zone6.verhaal.Z6VerhaalPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone8.verhaal.Z8Haken;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Ids;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Stand;
import nl.qualero.guhs.feature.vadsrijk.zone9.wereld.Z9WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoortConfig;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * De ZONE-9-tracker: voor elke stap van elke zone-9-quest wordt vanaf een reeks
 * startplekken gecontroleerd of het doel wel of juist niet in zone 9 ligt.
 */
public class Z9TrackerGameTests {

    /**
     * The robot tests append a suffix to this name, which puts each of them in a batch of its own.
     */
    private static final String TRACKER_BATCH = "z9_tracker";

    /**
     * Adds 0.5 to x and z so a block position is tested at the same point where run places the
     * player.
     */
    private static boolean hier(BlockPos b) {
        return Z9VerhaalPlekken.zone9(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
    }

    /**
     * Writes a quest entry straight into the log data, keyed by quest id inside "q": the status
     * goes under "s" and, when v is not null, the per-goal values go under "v".
     */
    private static void zet(ServerPlayer p, Quest q, int status, int[] v) {
        var qs = Questlog.data(p).getCompoundOrEmpty("q");
        // Putting the compound back makes sure the entries added below land in the log even when
        // "q" did not exist yet.
        Questlog.data(p).put("q", qs);
        var t = new CompoundTag();
        t.putInt("s", status);
        if (v != null) t.putIntArray("v", v);
        qs.put(q.id(), t);
    }

    private static void run(GameTestHelper helper, Map<String, BlockPos> sta,
                            boolean inZone) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        // The starting position is saved so the finally block can put the player back.
        double ox = p.getX(), oy = p.getY(), oz = p.getZ();
        Questlog.wisAlles(p);
        zet(p, Quests.van("hq05_klodderreus"), 2, null);
        QuestStap.TEST_IN_RIJK.add(p.getUUID());
        ZonePoortConfig.TEST = 9;
        int n = 0;
        List<String> fout = new ArrayList<>();
        try {
            for (String id : Z9Ids.QUESTS) {
                Quest q = Quests.van(id);
                // i = -1 tests the quest absent from the log; i = 0..size tests status 1 with the
                // first i goals filled. A quest with 3 goals gives 5 states: absent, 0, 1, 2 and 3
                // goals filled.
                for (int i = -1; i <= q.doelen().size(); i++) {
                    if (i < 0) Questlog.vergeet(p, id);
                    else {
                        int[] v = new int[q.doelen().size()];
                        // The first i entries take their goal's n() value; the rest stay 0.
                        for (int j = 0; j < i; j++) v[j] = q.doelen().get(j).n();
                        zet(p, q, 1, v);
                    }
                    n++;
                    for (var e : sta.entrySet()) {
                        BlockPos b = e.getValue();
                        p.setPos(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
                        QuestStap s = QuestStap.van(p, q);
                        // A null target also counts as a failure, even when inZone is false.
                        if (s.doel() != null && hier(s.doel()) == inZone) continue;
                        fout.add(id + " step " + i + " from " + e.getKey()
                                + " -> " + s.doel());
                    }
                    // The entry is forgotten after each state, so the next state, or the next
                    // quest, starts without it.
                    Questlog.vergeet(p, id);
                }
            }
        } finally {
            ZonePoortConfig.TEST = null;
            p.setPos(ox, oy, oz);
            Questlog.wisAlles(p);
            QuestStap.TEST_IN_RIJK.remove(p.getUUID());
        }
        // Guards against a walk over too few states: with an empty quest list fout would stay
        // empty and the second check would pass.
        helper.assertTrue(n > 150, "walked the steps of the zone-9 quests: " + n);
        // Only the first ten failures go into the message.
        helper.assertTrue(fout.isEmpty(), fout.size() + " wrong targets: "
                + fout.subList(0, Math.min(10, fout.size())));
        helper.succeed();
    }

    /** Vanuit de zone zelf wijst elke stap naar een plek in zone 9. */
    @GuhTest(
            template = "empty",
            batch = TRACKER_BATCH,
            timeoutTicks = 600
    )
    public static void elkeStapBlijftInHetBoek(GameTestHelper helper) {
        // Insertion order keeps failure reports stable. The "poi " and "npc " prefixes keep an id
        // that occurs in both maps from overwriting the other.
        Map<String, BlockPos> sta = new LinkedHashMap<>();
        Z9VerhaalPlekken.POI.forEach((id, b) -> sta.put("poi " + id, b));
        Z9VerhaalPlekken.NPC.forEach((id, b) -> sta.put("npc " + id, b));
        // The start points are checked first, so a misplaced start point fails here instead of
        // showing up as tracker errors.
        for (var e : sta.entrySet())
            helper.assertTrue(hier(e.getValue()), e.getKey() + " lies in the zone: " + e.getValue());
        // These three maps are only checked for lying in the zone; they are not used as start
        // points.
        for (var m : List.of(Z9VerhaalPlekken.STROOK, Z9VerhaalPlekken.BRIEF, Z9VerhaalPlekken.SCHAT))
            m.forEach((k, b) -> helper.assertTrue(hier(b), k + " lies in the zone: " + b));
        run(helper, sta, true);
    }

    /** Vanaf het vasteland, te voet bereikbaar, wijst elke stap naar een plek in zone 9. */
    @GuhTest(
            template = "empty",
            batch = TRACKER_BATCH,
            timeoutTicks = 400
    )
    public static void vanafHetVastelandTeVoet(GameTestHelper helper) {
        Map<String, BlockPos> sta = new LinkedHashMap<>();
        // Mainland start points from which the targets must still lie inside zone 9.
        sta.put("driesprong", new BlockPos(5190, 68, -248));
        for (String id : List.of("z6_moederoase", "z6_plein"))
            sta.put(id, Z6VerhaalPlekken.poi(id));
        run(helper, sta, true);
    }

    /** Van over zee wijst geen stap rechtstreeks naar zone 9. */
    @GuhTest(
            template = "empty",
            batch = TRACKER_BATCH,
            timeoutTicks = 400
    )
    public static void vanOverZeeEerstVliegen(GameTestHelper helper) {
        // A single start point across the sea; every step's target must lie outside zone 9.
        run(helper, Map.of("zwamzoet", new BlockPos(704, 100, -1100)), false);
    }

    /** De quest-robot speelt zone 9 vanaf level 78. */
    @GuhTest(
            template = "empty",
            batch = TRACKER_BATCH + "_robot78",
            timeoutTicks = 1200
    )
    public static void robotOpLevel78(GameTestHelper helper) {
        robot(helper, 78);
    }

    /** De quest-robot speelt zone 9 vanaf level 60. */
    @GuhTest(
            template = "empty",
            batch = TRACKER_BATCH + "_robot60",
            timeoutTicks = 1200
    )
    public static void robotRechtstreeksVanHoogvads(GameTestHelper helper) {
        robot(helper, 60);
    }

    private static void robot(GameTestHelper helper, int level) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        ZonePoortConfig.TEST = 9;
        // Zonder geregistreerde wezens mogen quests daarop blijven hangen.
        boolean wezens = BuiltInRegistries.ENTITY_TYPE.containsKey(
                Identifier.parse("guhs:vr_z9_mob_kabouter"));
        try {
            Z9VerhaalRegistry.vergeet(p);
            var r = QuestRobot.speelZone(p, 9, level);
            int gehaald = 0, zonderWezens = 0;
            StringBuilder vast = new StringBuilder();
            List<String> problemen = new ArrayList<>();
            // Each quest result counts as done, as excused (only when the mob type is missing and
            // the reason names the entity registry) or as stuck, which is appended to vast with
            // its status, step and reason.
            for (var u : r.quests.values()) {
                problemen.addAll(u.problemen.stream().map(x -> u.quest + ": " + x).toList());
                if (u.status.equals("gehaald")) gehaald++;
                else if (!wezens && u.waarom.contains("bestaat niet (entity registry)")) zonderWezens++;
                else vast.append(' ').append(u.quest).append('=').append(u.status)
                        .append('[').append(u.stap).append("](").append(u.waarom).append(')');
            }
            // De slotregels en de epiloog uitspelen.
            for (int i = 0; i <= 13; i++) {
                // With i from 0 to 13 the loop makes fourteen passes, and in each pass
                // Praat.vergeet runs before the two story calls.
                Praat.vergeet(p);
                Z9Haken.langzaam(p);
                Z9Verhaal.spoel(p);
            }
            int lv = Spelers.level(p);
            LogUtils.getLogger().info(
                    "Z9 robot lv {}: {}/{} done ({} need the wezens slice), level at the end {}{} problems {}",
                    level, gehaald, r.quests.size(), zonderWezens, lv, vast, problemen);
            // Exactly 32 quests with none stuck. With the mob type registered, every quest must be
            // done; without it, at most eight may be excused.
            helper.assertTrue(r.quests.size() == 32 && vast.isEmpty() && gehaald + zonderWezens == 32 && (wezens ? zonderWezens == 0 : zonderWezens <= 8),
                    "every zone-9 quest done by the robot: " + gehaald + "/" + r.quests.size() + vast);
            helper.assertTrue(Z9Stand.alle(p) && Z9Stand.ezelsoor(p),
                    "thirteen closing lines, the dog-ear");
            helper.assertTrue(problemen.isEmpty(), "problems: " + problemen);
            // The end level may not be below the starting level or above 90.
            helper.assertTrue(lv >= level && lv <= 90, "a sane level at the end: " + lv);
        } finally {
            // Config, story state, quest log, level and inventory are reset so the shared mock
            // player starts clean elsewhere.
            ZonePoortConfig.TEST = null;
            Z9VerhaalRegistry.vergeet(p);
            Questlog.wisAlles(p);
            Spelers.zetLevel(p, 1);
            p.getInventory().clearContent();
        }
        helper.succeed();
    }

    /** Vanaf de boekenlegger is het vasteland te voet bereikbaar, zone 1 niet. */
    @GuhTest(
            template = "empty",
            batch = TRACKER_BATCH
    )
    public static void terugTeVoet(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        double ox = p.getX(), oy = p.getY(), oz = p.getZ();
        try {
            BlockPos van = Z9WereldPlekken.BOEKENLEGGER;
            p.setPos(van.getX() + 0.5, van.getY(), van.getZ() + 0.5);
            for (BlockPos d : List.of(new BlockPos(5190, 68, -248),   // Driesprong
                    Z6VerhaalPlekken.poi("z6_moederoase"),            // Moederoase
                    new BlockPos(4000, 80, -2000))) {
                // Both zone hooks must agree that each mainland target is reachable on foot from
                // the bookmark.
                helper.assertTrue(Z9Haken.teVoet(p, d) && Z8Haken.teVoet(p, d),
                        "on foot to " + d);
            }
            // The point at the origin lies in zone 1 and must not be reachable on foot.
            helper.assertTrue(!Z9Haken.teVoet(p, new BlockPos(0, 80, 0)),
                    "zone 1 is across the sea");
        } finally {
            p.setPos(ox, oy, oz);
        }
        helper.succeed();
    }
}
