/*
 * Game tests for the safety net and the airship. vangplekRegel checks the net's height and side
 * limits below the south fin and logs how often line D's path would cross it each way.
 * passagierBlijftAanBoord builds two stone piers 30 blocks apart, adds a temporary line between
 * them, boards a mock survival player, and checks that a passenger is never caught while flying
 * yet is caught at the same coordinates after landing. The temporary line and ship are removed
 * only once the final checks pass.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.wezens;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.luchtschip.Dienstregeling;
import nl.qualero.guhs.feature.vadsrijk.luchtschip.Lijnen;
import nl.qualero.guhs.feature.vadsrijk.luchtschip.Luchtschepen;
import nl.qualero.guhs.feature.vadsrijk.luchtschip.LuchtschipEntity;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

import org.slf4j.LoggerFactory;

public class Z5VangnetSchipGameTests {
    private static final String BATCH = "vadsrijk_z5vangnet_schip";

    // Of het vangnet op v zou vangen als de speler niet aan boord was.
    private static boolean zouVangen(Vec3 v) {
        // Repeats the two checks tick makes, zone 60 above and a catch spot, without vangbaar, so
        // a ship's path is judged as if its riders were on foot.
        return Z5WezensPlekken.inZone(v.x, v.y + 60.0, v.z) && Z5Bouw.vangplek(v.x, v.y, v.z) != null;
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void vangplekRegel(GameTestHelper helper) {
        // Below the fin, on the fin, more than 90 below it, and beside it: only the first is
        // caught.
        helper.assertTrue(Z5WezensPlekken.LIFT_ZUID_ONDER.equals(Z5Bouw.vangplek(2565, 99, -622)),
                "under the south fin: back to its lift");
        helper.assertTrue(Z5Bouw.vangplek(2565, 150, -622) == null,
                "on the fin (inside its y range): not caught");
        helper.assertTrue(Z5Bouw.vangplek(2565, 30, -622) == null,
                "more than 90 below the fin: not caught");
        helper.assertTrue(Z5Bouw.vangplek(2500, 99, -622) == null,
                "beside the fin: not caught");

        // Logt hoe vaak de baan van lijn D, heen en terug, door het vangnet gaat.
        Lijnen.Lijn d = Lijnen.lijn("D");
        helper.assertTrue(d != null, "line D exists");
        for (boolean heen : new boolean[]{true, false}) {
            Dienstregeling.Pad pad = Dienstregeling.pad(d, heen);
            int n = 0;
            Vec3 eerste = null;
            // 2001 samples from t 0 to 1 inclusive; the count is only logged, nothing is asserted
            // on it.
            for (int i = 0; i <= 2000; i++) {
                Vec3 v = pad.op(i / 2000.0);
                if (zouVangen(v)) {
                    n++;
                    eerste = eerste == null ? v : eerste;
                }
            }
            LoggerFactory.getLogger("guhs").info("Z5VangnetSchip: line D {} crosses the fin net on {}/2001 path samples{}",
                    heen ? "up (z4 -> z5)" : "down (z5 -> z4)", n,
                    eerste == null ? "" : ", first at " + eerste);
        }
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH + "_vlucht", timeoutTicks = 400)
    public static void passagierBlijftAanBoord(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        // Each pier is a 5 by 5 stone slab two above o, the second 30 blocks east; the harbours
        // stand one above the slabs, facing each other at 270 and 90 degrees.
        BlockPos o = helper.absolutePos(new BlockPos(1, 1, 1));
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                sl.setBlock(o.offset(x, 2, z), Blocks.STONE.defaultBlockState(), 3);
                sl.setBlock(o.offset(x + 30, 2, z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        Lijnen.Haven a = new Lijnen.Haven("haven_t7_t8_vertrek", o.above(3), 270f, "t7");
        Lijnen.Haven b = new Lijnen.Haven("haven_t8_t7_vertrek", o.offset(30, 3, 0), 90f, "t8");
        // Een testlijn tussen twee pieren, 30 blokken uit elkaar.
        int periode = 200;
        int duur = 60;
        int fase = (sl.getServer().getTickCount() + 30) % (2 * periode);
        // The server tick in the id keeps repeated runs from reusing a line id; the one waypoint
        // is midway and 8 blocks up.
        Lijnen.Lijn l = new Lijnen.Lijn("test_vangnet_" + sl.getServer().getTickCount(), "V", a, b,
                List.of(new Vec3(o.getX() + 15.5, o.getY() + 8, o.getZ() + 0.5)), fase, duur, periode, true);
        // The line joins the shared list and is removed only inside succeedWhen.
        Lijnen.ALLE.add(l);

        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        p.snapTo(a.plek().getX() + 0.5, a.plek().getY(), a.plek().getZ() + 0.5);
        // Coördinaten onder de zuidvin, zoals in vangplekRegel: daar vangt het net.
        double vx = 2565;
        double vy = 99;
        double vz = -622;
        // Before boarding the player is on foot in survival, so the net applies.
        helper.assertTrue(Z5Bouw.vangbaar(p), "on foot in survival: the net may catch you");

        LuchtschipEntity e = Luchtschepen.schipNu(sl, l, 0);
        helper.assertTrue(e != null, "ship spawned");
        helper.assertTrue(Luchtschepen.instappen(p, e), "boarded");
        // Boarding alone, still at the pier, is enough for vangbaar to refuse.
        helper.assertTrue(!Z5Bouw.vangbaar(p), "on board at the pier: never caught");

        long start = sl.getServer().getTickCount();
        // After 45 ticks the 60-tick flight is under way; vangnet must refuse and leave both the
        // ride and the stored destination as they were.
        helper.runAfterDelay(45, () -> {
            helper.assertTrue(e.vliegt(), "flying");
            helper.assertTrue(p.getVehicle() == e, "on board");
            // Ook op deze vangcoördinaten blijft een passagier aan boord.
            helper.assertTrue(!Z5Bouw.vangnet(p, sl, vx, vy, vz), "a passenger under the south fin is NOT caught");
            helper.assertTrue(p.getVehicle() == e, "still on board after the net's check");
            helper.assertTrue(p.getPersistentData().getStringOr("guhs_vr_luchtschip_naar", "")
                    .equals(b.id()), "still flying to the destination");
        });

        // The condition is retried each tick until it passes or the 400-tick timeout ends, and
        // cannot pass before 60 ticks have gone by.
        helper.succeedWhen(() -> {
            helper.assertTrue(sl.getServer().getTickCount() - start > 60, "not yet");
            helper.assertTrue(p.getVehicle() == null, "landed: off the ship");
            helper.assertTrue(p.position().distanceTo(Vec3.atBottomCenterOf(b.plek())) < 4, "on the pier of b: "
                    + p.position());
            // Te voet op hetzelfde punt: nu vangt het net wel.
            helper.assertTrue(Z5Bouw.vangbaar(p), "on foot again: the net may catch you");
            // Now the same coordinates move the player to the south fin lift; the lift check
            // allows 2 blocks of Manhattan distance.
            helper.assertTrue(Z5Bouw.vangnet(p, sl, vx, vy, vz), "a faller under the south fin is caught");
            helper.assertTrue(p.blockPosition().distManhattan(Z5WezensPlekken.LIFT_ZUID_ONDER) <= 2,
                    "put at the south fin lift: " + p.position());
            // Cleanup runs on the attempt that passes, so the shared line list does not keep the
            // test line.
            Luchtschepen.ruimOp(sl, l);
            Lijnen.ALLE.remove(l);
        });
    }
}
