/*
 * Game test for SceneLaden through RijkScenes.speel. A camera path near the player must leave the
 * chunk view alone, and a path 1200 blocks away must register a running scene and centre the view
 * near the camera. After vergeet, the view must return to the player's own chunk. It also checks
 * camera(t): at t=50 the smoothstep of 0.5 stays 0.5, so x lies 24 blocks past the start.
 */
package nl.qualero.guhs.feature.vadsrijk.kern.scene;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ChunkTrackingView;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Een scène met een verre camera verplaatst het chunkbeeld van de speler naar de
 * camera, en na afloop komt het normale beeld terug.
 */
public class SceneLadenGameTests {

    @GuhTest(template = "empty", batch = "vadsrijk_sceneladen")
    public static void verreCameraKrijgtChunks(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        Vec3 o = Vec3.atBottomCenterOf(helper.absolutePos(BlockPos.ZERO));

        // dichtbij: de camera zit vlak naast de speler
        RijkScene dichtbij = RijkScene.maak("test_dichtbij", 40)
            .camera(0, o.add(3, 4, 3), o)
            .camera(40, o.add(-3, 4, 3), o)
            .bouw();
        // Both points stay within a few blocks of o, so ver finds no path point beyond max(1, vd -
        // 2) chunks, and begin stores nothing.
        RijkScenes.speel(p, dichtbij);
        helper.assertFalse(SceneLaden.actief(p), "a camera next to the player changes nothing");
        RijkScenes.vergeet(p);

        // ver weg: 1200 blokken van de speler
        Vec3 ver = o.add(1200, 40, 0);
        // 1200 blocks is 75 chunks away. pad adds no midpoints here, because 48 / 24 gives n = 2
        // and the loop only runs for k = 1.
        RijkScene s = RijkScene.maak("test_ver", 100)
            .camera(0, ver, ver.add(20, -20, 0))
            .camera(100, ver.add(48, 0, 0), ver.add(80, -20, 0))
            .bouw();
        RijkScenes.speel(p, s);
        helper.assertTrue(SceneLaden.actief(p), "a far camera moves the chunk view");

        // At t = 0, volg looks up camera(max(0, -30)), which is the first point, so the centre
        // should be this chunk. A tolerance of 3 matches HERCENTREER.
        ChunkPos cam = ChunkPos.containing(BlockPos.containing(ver));
        helper.assertTrue(p.getChunkTrackingView() instanceof ChunkTrackingView.Positioned v
            && SceneLaden.afstand(v.center(), cam) <= 3,
            "the view is around the camera: " + p.getChunkTrackingView() + " vs " + cam);

        // vergeet calls stop and then herstel, which reapplies the view at the player's chunk with
        // the normaal distance.
        RijkScenes.vergeet(p);
        helper.assertFalse(SceneLaden.actief(p), "after the scene: no longer moved");
        helper.assertTrue(p.getChunkTrackingView() instanceof ChunkTrackingView.Positioned v
                && v.center().equals(p.chunkPosition()),
            "the normal view around the player is back: " + p.getChunkTrackingView());

        // camera(t) interpoleert tussen de punten
        helper.assertTrue(
            SceneLaden.camera(s, 0).distanceTo(ver) < 1e-6
            && SceneLaden.camera(s, 100).distanceTo(ver.add(48, 0, 0)) < 1e-6
            && Math.abs(SceneLaden.camera(s, 50).x - (ver.x + 24)) < 1e-6,
            "camera(t) follows the keyframes");

        helper.succeed();
    }
}
