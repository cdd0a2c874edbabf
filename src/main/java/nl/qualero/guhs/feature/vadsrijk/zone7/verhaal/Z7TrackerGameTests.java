/*
 * These game tests check the quest tracker for the Z7 quests: they set a mock player's quest log
 * to a chosen state, put the player on a stand spot, and test the target that QuestStap.van
 * returns. The helper loop takes each chosen quest through every state from "not in the log" to
 * "all goals done", and it tries every stand spot in each state. Each test registers the player's
 * UUID in shared static sets (TEST_IN_RIJK, NlHaken.TEST_RIJDT) and wipes the quest log. It undoes
 * both in a finally block, so later tests in the batch start clean. Two further tests check a full
 * robot playthrough of zone 7 and the riding-stable quests.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.verhaal;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestStap;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/** Tests voor de questtracker van Vadswatt: elke stap van de Z7-quests moet, vanaf de
 *  opgegeven plekken, naar een doel binnen Vadswatt of de randstreek wijzen. */
public class Z7TrackerGameTests {

    /**
     * Batch name shared by the tracker tests; the robot test appends "_robot", so it runs in a
     * batch of its own with a longer timeout.
     */
    private static final String B = "vadsrijk_z7_tracker";

    /**
     * The zone check gets the block's centre column (x and z plus 0.5, y unchanged), matching
     * where stapOp places the player.
     */
    private static boolean vadswatt(BlockPos b) { return Z7VerhaalPlekken.zone7(b.getX() + 0.5, b.getY(), b.getZ() + 0.5); }

    /** De randstreek tellen we ook als noord: daar mag zomaar een Z7-quest liggen. */
    private static boolean noord(BlockPos b) {
        return vadswatt(b) || nl.qualero.guhs.feature.vadsrijk.niemandsland.NlPlekken.tussen67(
                b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
    }

    /**
     * Writes one quest entry under the "q" compound of the player's quest data, with status "s"
     * and an optional progress array "v"; a null array leaves "v" out.
     */
    private static void zet(ServerPlayer p, Quest q, int status, int[] v) {
        CompoundTag qs = Questlog.data(p).getCompoundOrEmpty("q");
        // Stores the compound back so a freshly created empty tag, returned when "q" was absent,
        // is actually attached before the entry is added to it.
        Questlog.data(p).put("q", qs);
        CompoundTag t = new CompoundTag();
        t.putInt("s", status);
        if (v != null) t.putIntArray("v", v);
        qs.put(q.id(), t);
    }

    private static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        Questlog.wisAlles(p);
        // Every test that uses this helper starts with quest hq05_klodderreus at status 2, after a
        // full wipe, so the tracker sees the same log each time.
        zet(p, Quests.van("hq05_klodderreus"), 2, null);
        // The UUID stays in this static set until a test's finally block removes it; forgetting
        // that would leak the setting into other tests.
        QuestStap.TEST_IN_RIJK.add(p.getUUID());
        return p;
    }

    private static QuestStap stapOp(ServerPlayer p, Quest q, BlockPos b) {
        // Saves the position so it can be restored in finally even if QuestStap.van throws; the
        // next stand spot is then measured from the same origin.
        double ox = p.getX(), oy = p.getY(), oz = p.getZ();
        p.setPos(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
        try {
            return QuestStap.van(p, q);
        } finally {
            p.setPos(ox, oy, oz);
        }
    }

    /** Loopt alle quests die het voorschrift kiest, elke stap langs van elke opgegeven plek.
     *  Goed = het doel valt binnen de `goed`-regel. Geeft de foute sprongen terug. */
    private static List<String> loop(ServerPlayer p, java.util.function.Predicate<Quest> welke,
                                     Map<String, BlockPos> sta,
                                     java.util.function.Predicate<BlockPos> goed, int[] stappen) {
        List<String> fout = new ArrayList<>();
        for (Quest q : Quests.alle().values()) {
            if (!welke.test(q)) continue;
            // Runs size+2 states. i = -1 means the quest is not in the log. For 0..size, the quest
            // is at status 1 with the first i goals filled to their required count. For example, 3
            // goals give: absent, [0,0,0], [n0,0,0], [n0,n1,0], [n0,n1,n2].
            for (int i = -1; i <= q.doelen().size(); i++) {
                if (i < 0) {
                    Questlog.vergeet(p, q.id());
                } else {
                    int[] v = new int[q.doelen().size()];
                    for (int j = 0; j < i; j++) v[j] = q.doelen().get(j).n();
                    zet(p, q, 1, v);
                }
                // Counts quest states, not stand spots, so the callers' minimums refer to states
                // walked.
                stappen[0]++;
                for (Map.Entry<String, BlockPos> e : sta.entrySet()) {
                    QuestStap s = stapOp(p, q, e.getValue());
                    // A step with no target is not an error; only a non-null target that the goed
                    // rule rejects is recorded.
                    if (s.doel() != null && !goed.test(s.doel()))
                        fout.add(q.id() + " step " + i + " from " + e.getKey() + " "
                                + e.getValue().toShortString() + " -> " + s.doel().toShortString());
                }
                // Removes the quest after each state, so the next state or quest is not affected
                // by it.
                Questlog.vergeet(p, q.id());
            }
        }
        return fout;
    }

    private static String eerste(List<String> fout) {
        // Reports the total count but lists at most the first 12 failures, to keep the assertion
        // message short.
        return fout.size() + " wrong targets: " + fout.subList(0, Math.min(12, fout.size()));
    }

    @GuhTest(template = "empty", batch = B, timeoutTicks = 400)
    public static void elkeStapBlijftInVadswatt(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        try {
            Map<String, BlockPos> sta = new LinkedHashMap<>();
            Z7VerhaalPlekken.POI.forEach((id, b) -> {
                if (vadswatt(b)) sta.put("poi " + id, b);
            });
            Z7VerhaalPlekken.NPC.forEach((id, b) -> sta.put("npc " + id, b));
            // Guards against a vacuous pass: if the spot tables came back nearly empty, an empty
            // failure list would prove nothing.
            helper.assertTrue(sta.size() > 100, "stand spots in Vadswatt: " + sta.size());
            int[] n = {0};
            // The z7_nl_ quests are excluded here because niemandslandStappen walks them against
            // the wider noord rule.
            List<String> fout = loop(p, q -> q.id().startsWith("z7_") && !q.id().startsWith("z7_nl_"),
                    sta, Z7TrackerGameTests::vadswatt, n);
            helper.assertTrue(n[0] > 100, "walked the steps of the zone-7 quests: " + n[0]);
            helper.assertTrue(fout.isEmpty(), "from Vadswatt: " + eerste(fout));
        } finally {
            Questlog.wisAlles(p);
            QuestStap.TEST_IN_RIJK.remove(p.getUUID());
        }
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = B, timeoutTicks = 400)
    public static void niemandslandStappen(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        try {
            Map<String, BlockPos> sta = new LinkedHashMap<>();
            nl.qualero.guhs.feature.vadsrijk.niemandsland.NlPlekken.POI.forEach((id, b) -> sta.put("poi " + id, b));
            nl.qualero.guhs.feature.vadsrijk.niemandsland.NlPlekken.NPC.forEach((id, b) -> {
                if (nl.qualero.guhs.feature.vadsrijk.niemandsland.NlPlekken
                        .tussen67(b.getX() + 0.5, b.getY(), b.getZ() + 0.5))
                    sta.put("npc " + id, b);
            });
            for (BlockPos b : sta.values())
                helper.assertTrue(nl.qualero.guhs.feature.vadsrijk.niemandsland.NlPlekken
                        .tussen67(b.getX() + 0.5, b.getY(), b.getZ() + 0.5),
                        "a no-man's-land spot outside every zone box: " + b);
            int[] n = {0};
            // Targets may fall in Vadswatt or in the border strip, since noord accepts both.
            List<String> fout = loop(p, q -> q.id().startsWith("z7_nl_"), sta, Z7TrackerGameTests::noord, n);
            helper.assertTrue(n[0] >= 12, "walked the no-man's-land quests: " + n[0]);
            helper.assertTrue(fout.isEmpty(), "in no-man's-land: " + eerste(fout));
        } finally {
            Questlog.wisAlles(p);
            QuestStap.TEST_IN_RIJK.remove(p.getUUID());
        }
        helper.succeed();
    }

    /** Vanuit het Zijdeland te voet: vanaf vier zone-6-plekken moet elke stap van een
     *  Z7-quest naar Vadswatt of de randstreek wijzen. */
    @GuhTest(template = "empty", batch = B, timeoutTicks = 400)
    public static void vanuitHetZijdelandTeVoet(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        try {
            Map<String, BlockPos> sta = new LinkedHashMap<>();
            for (String id : List.of("z6_moederoase", "z6_westpoort", "z6_plein", "z6_zoutvlakte")) {
                BlockPos b = nl.qualero.guhs.feature.vadsrijk.zone6.verhaal.Z6VerhaalPlekken.poi(id);
                if (b != null) sta.put("z6 " + id, b);
            }
            helper.assertTrue(sta.size() == 4, "zone-6 spots: " + sta.size());
            int[] n = {0};
            // Unlike the first test, this includes the z7_nl_ quests, so walking in from zone 6
            // must lead to Vadswatt or the border strip.
            List<String> fout = loop(p, q -> q.id().startsWith("z7_"), sta, Z7TrackerGameTests::noord, n);
            helper.assertTrue(fout.isEmpty(), "from the Zijdeland: " + eerste(fout));
        } finally {
            Questlog.wisAlles(p);
            QuestStap.TEST_IN_RIJK.remove(p.getUUID());
        }
        helper.succeed();
    }

    /** De robot speelt zone 7: elke zone-7-quest en elke quest uit NL_ZONE6 moet gehaald
     *  worden, en het level blijft daarna onder de 90. */
    @GuhTest(template = "empty", batch = B + "_robot", timeoutTicks = 1200)
    public static void robotSpeeltVadswatt(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        // Registers the player in the same set that pluimguhstal uses to make NlHaken.stap count
        // the player as riding.
        nl.qualero.guhs.feature.vadsrijk.niemandsland.NlHaken.TEST_RIJDT.add(p.getUUID());
        try {
            nl.qualero.guhs.feature.vadsrijk.questrobot.QuestRobot.Rapport r =
                    nl.qualero.guhs.feature.vadsrijk.questrobot.QuestRobot.speel(p, 7);
            int z7 = 0, gehaald = 0;
            StringBuilder vast = new StringBuilder();
            for (nl.qualero.guhs.feature.vadsrijk.questrobot.QuestRobot.Uitslag u : r.quests.values()) {
                // Counts a quest when it belongs to zone 7 or is listed in NL_ZONE6; all other
                // quests in the report are ignored.
                if (u.zone != 7
                        && !nl.qualero.guhs.feature.vadsrijk.voltooiing.ZoneBoeken.NL_ZONE6.contains(u.quest)) continue;
                z7++;
                if (u.status.equals("gehaald")) gehaald++;
                else vast.append(' ').append(u.quest).append('=').append(u.status)
                        .append('[').append(u.stap).append("](").append(u.waarom).append(')');
                // Reported problems are only logged; they do not fail the test on their own.
                if (!u.problemen.isEmpty())
                    LogUtils.getLogger()
                            .warn("Z7 robot {}: {}", u.quest, u.problemen);
            }
            int lv = nl.qualero.guhs.feature.vadsrijk.kern.Spelers.level(p);
            LogUtils.getLogger()
                    .info("Z7 robot: zone 7 {}/{} done, level at the end {}{}",
                            gehaald, z7, lv, vast);
            // Requires at least 44 counted quests, so a report that is nearly empty cannot pass,
            // and every counted quest done.
            helper.assertTrue(z7 >= 44 && gehaald == z7, "every zone-7 quest done by the robot: " + gehaald + "/" + z7 + vast);
            helper.assertTrue(lv < 90, "nobody near 100 after zone 7: level " + lv);
        } finally {
            nl.qualero.guhs.feature.vadsrijk.niemandsland.NlHaken.TEST_RIJDT.remove(p.getUUID());
            Questlog.wisAlles(p);
        }
        helper.succeed();
    }

    /** De stal: einddoel `nl_pluimguh:training`. Langs de paal lopen telt niet, op de
     *  Pluimguh wel; zonder de actie `nl_pluimguh` wacht de training (vlag). */
    @GuhTest(template = "empty", batch = B)
    public static void pluimguhstal(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        // Removes the training action so doeActie cannot run it; the finally block puts it back
        // only if one was registered.
        java.util.function.BiConsumer<ServerPlayer, String> training =
                nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor.ACTIES.remove("nl_pluimguh");
        try {
            Quest baan = Quests.van("z7_nl_pluim2");
            Quest keuring = Quests.van("z7_nl_pluim3");
            helper.assertTrue(baan != null && keuring != null
                    && keuring.actieKlaar().contains("nl_pluimguh:training"), "the stable's quests and reward");
            Questlog.neemAan(p, baan);
            BlockPos paal = nl.qualero.guhs.feature.vadsrijk.niemandsland.NlPlekken.poi("z7_nl_baan_1");
            double ox = p.getX(), oy = p.getY(), oz = p.getZ();
            p.setPos(paal.getX() + 0.5, paal.getY(), paal.getZ() + 0.5);
            // Checked first without the riding flag, so the goal must stay open.
            nl.qualero.guhs.feature.vadsrijk.niemandsland.NlHaken.stap(p, helper.getLevel());
            helper.assertTrue(!Questlog.doelKlaar(p, baan, 0), "walking past the post does not count");
            // With the UUID in TEST_RIJDT, the same stap call at the same post now counts as
            // riding and should complete goal 0.
            nl.qualero.guhs.feature.vadsrijk.niemandsland.NlHaken.TEST_RIJDT.add(p.getUUID());
            nl.qualero.guhs.feature.vadsrijk.niemandsland.NlHaken.stap(p, helper.getLevel());
            p.setPos(ox, oy, oz);
            helper.assertTrue(Questlog.doelKlaar(p, baan, 0), "on the Pluimguh it counts");
            // Runs the completion actions of keuring; with nl_pluimguh removed, the wait flag
            // asserted next is expected to be set.
            nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor.doeActie(p, keuring.actieKlaar(), null);
            helper.assertTrue(Questlog.vlag(p, "nl_pluimguh_wacht"), "without the mounts slice the training waits (flag)");
        } finally {
            if (training != null)
                nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor.ACTIES.put("nl_pluimguh", training);
            nl.qualero.guhs.feature.vadsrijk.niemandsland.NlHaken.TEST_RIJDT.remove(p.getUUID());
            // Clears the wait flag explicitly before the wipe, so it cannot carry over to later
            // tests.
            Questlog.zetVlag(p, "nl_pluimguh_wacht", false);
            Questlog.wisAlles(p);
            QuestStap.TEST_IN_RIJK.remove(p.getUUID());
        }
        helper.succeed();
    }
}
