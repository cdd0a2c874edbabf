/*
 * Game test that plays zones 1 to 6 with a mock player and writes the report. It logs the summary,
 * requires more than 100 quest results, and wipes the player's quest log afterwards.
 */
package nl.qualero.guhs.feature.vadsrijk.questrobot;

import com.mojang.logging.LogUtils;

import java.io.IOException;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Rook-test: de robot moet alle zones kunnen spelen zonder te crashen, en het
 * rapport moet geschreven kunnen worden.
 */
public class VadsrijkQuestRobotGameTests {
    @GuhTest(template = "empty", batch = "vadsrijk_questrobot", timeoutTicks = 1200)
    public static void robotSpeeltAlles(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        QuestRobot.Rapport r = QuestRobot.speel(p, 6);
        try {
            RobotRapport.schrijf(r);
        } catch (IOException e) {
            // A write failure is rethrown unchecked, so the test fails instead of passing
            // silently.
            throw new IllegalStateException("could not write the robot report", e);
        }
        LogUtils.getLogger().info("QUESTROBOT {} ms\n{}", r.ms, RobotRapport.samenvatting(r));
        helper.assertTrue(r.quests.size() > 100, "the robot saw the quests: " + r.quests.size());
        // Clears the mock player's quest log after the run.
        Questlog.wisAlles(p);
        helper.succeed();
    }
}
