/*
 * Game tests that check the grauwe nevel through Barrieres rather than through GrauweNevel alone.
 * The first test samples fixed coordinates and asserts which are free, which are closed by the
 * nevel and which by the closed Piep Paradijs. The second test drives a mock player and a boat
 * through Barrieres.controleer and checks the resulting push. Both tests change the static
 * volatile flags aan, paradijsOpen and opsVrij on GrauweNevel, which is shared global state. Each
 * test therefore calls herstel at its start and again in a finally block.
 */
package nl.qualero.guhs.feature.vadsrijk.indeling;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.zone6.wereld.Z6WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone7.wereld.Z7WereldPlekken;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/** Gametests van de grauwe nevel. */
public class GrauweNevelGameTests {

    private static final String B = "vadsrijk_nevel";

    /**
     * Puts the three flags back to their defaults; paradijsOpen returns to PARADIJS_OPEN, which is
     * true.
     */
    private static void herstel() {
        GrauweNevel.aan = true;
        GrauweNevel.paradijsOpen = GrauweNevel.PARADIJS_OPEN;
        GrauweNevel.opsVrij = true;
    }

    // ---- nevel ----

    /** Vorm: vrij waar je speelt, dicht waar de nevel is. */
    @GuhTest(template = "empty", batch = B)
    public static void nevelVorm(GameTestHelper helper) {
        try {
        herstel();
        // Checks the default first, then closes the paradise, so Kom.diepte yields
        // -Double.MAX_VALUE and the basin no longer counts as playable ground.
        helper.assertTrue(GrauweNevel.paradijsOpen,
                "Het Piep Paradijs is open");
        GrauweNevel.paradijsOpen = false;
        int y = 70;
        // vrij: plekken waar gespeeld wordt
        int[][] vrij = {
                {3730, -760},
                {3840, -1828},
                {3700, -1235},
                {3880, -1390},   {3905, -1362}, {4000, -1428},  {3760, -1505},  {4150, -1300},  {4300, -1455},
                {3800, -330},
                {4200, -300},
                {3420, -2200},
                {4400, -702},
                {4560, -1890},
                {4500, -2460},
                {4405, -1399},
                {4300, -1150},
        };
        // For example, {4200, -300} lies inside the z6_zuidkust polygon, and its nearest edge is
        // the line x = 4330, 130 blocks east, so diepte there is at least 130.
        for (int[] v : vrij) {
            helper.assertTrue(Barrieres.vrij(v[0], y, v[1]),
                        "free at " + v[0] + "," + v[1]
                                + " (diepte " + (int) GrauweNevel.diepte(v[0], v[1]) + ")");
        }

        // plekken in het niemandsland die speelbaar moeten blijven
        int[][] plekken = {
                {3698, -1236},
                {3704, -1231},
                {3693, -1231},
                {3890, -1361},
                {4008, -1434},
                {4008, -1428},
                {3760, -1505},
                {3767, -1511},
                {4150, -1300},
                {4294, -1428},
                {4297, -1426},
                {4566, -622},
                {4568, -622},
                {4729, -2020},
                {4731, -2020},
                {4572, -2706},
                {4574, -2706},
                {4415, -683},
                {4597, -1920},
                {3862, -1314},
                {4322, -725},
                {3819, -1400},
                {3872, -1374},
                {4447, -1399},
        };
        for (int[] v : plekken) {
            helper.assertTrue(Barrieres.vrij(v[0], y, v[1]),
                    "no-man's-land spot " + v[0] + "," + v[1] + " is playable (diepte "
                            + (int) GrauweNevel.diepte(v[0], v[1]) + ")");
        }

        // dicht: alleen door de nevel, niet door andere barrières
        int[][] nevel = {
                {5200, -480},   {5480, -2280},  {5080, -3200},
                {5980, -1250},
                {4700, -900},  {4800, -2100},
                {4700, -2140},
                {4600, -760},
                {4760, -560},
                {4916, -2152},
                {4696, -2892},
        };
        // These spots lie near z8 areas, which stay closed by default: vanaf("z8_zuidkust") reads
        // the digit 8, 8 > 7, and OPEN supplies 7, so dicht is true.
        for (int[] v : nevel) {
            helper.assertTrue(!Barrieres.vrij(v[0], y, v[1])
                            && "nevel".equals(Barrieres.soort(v[0], y, v[1], false)),
                        "nevel at " + v[0] + "," + v[1] + ": " + Barrieres.soort(v[0], y, v[1], false));
            // The four-argument call with false must report free, which is how the test tells the
            // nevel apart from other barriers.
            helper.assertTrue(Barrieres.vrij(v[0], y, v[1], false),
                    "only the nevel closes " + v[0] + "," + v[1]);
        }
        // A spot from the list above, at y 200 instead of 70, must still be closed.
        helper.assertTrue(!Barrieres.vrij(4700, 200, -900), "the nevel goes all the way up (flying mounts)");

        // ---- het Piep Paradijs dicht ----
        int[][] dicht = {{4950, -1250}, {4500, -1399}, {4600, -1399}, {4950, -1000}, {5170, -1730}};
        // For example, {4500, -1399} is 450 and 19 from the basin centre (4950, -1380), so it
        // passes the 550 box test in inParadijs before the ring check.
        for (int[] v : dicht) {
            helper.assertTrue(!Barrieres.vrij(v[0], y, v[1]) && GrauweNevel.paradijsDicht(v[0], y, v[1]),
                    "paradise closed at " + v[0] + "," + v[1]);
        }
        // At y 66 the kind must be "paradijs", not "nevel", in both the basin and the tunnel.
        helper.assertTrue("paradijs".equals(Barrieres.soort(4950, 66, -1250, false))
                        && "paradijs".equals(Barrieres.soort(4550, 66, -1399, false)),
                "message kind in the basin / the tunnel");
        // With the paradise open, Kom uses open(): at (4950, -1250), dz = 130 / 0.96 ≈ 135.4, so
        // the depth is 410 − 135.4 ≈ 274.6.
        GrauweNevel.paradijsOpen = true;
        helper.assertTrue(Barrieres.vrij(4950, 66, -1250) && Barrieres.vrij(4550, 66, -1399),
                "paradise open: basin + west tunnel free");
        // On the crest, open() gives dz = −394 / 0.96 ≈ −410.4, a depth of about −0.4, so even the
        // open basin does not cover this spot.
        helper.assertTrue(!Barrieres.vrij(4950, 224, -1774), "the ring's crest stays forbidden");
        GrauweNevel.paradijsOpen = false;

        // de nevel sluit geen wereldplekken af die anders vrij zijn
        for (Map<String, BlockPos> m : List.of(Z6WereldPlekken.ALLE, Z7WereldPlekken.ALLE)) {
            // For every named world spot in zones 6 and 7, either the false-argument check already
            // closes it, or the full check leaves it free. The nevel must never turn a free spot
            // into a closed one.
            for (Map.Entry<String, BlockPos> e : m.entrySet()) {
                BlockPos b = e.getValue();
                helper.assertTrue(!Barrieres.vrij(b.getX(), b.getY(), b.getZ(), false)
                                || Barrieres.vrij(b.getX(), b.getY(), b.getZ()),
                        "the nevel closes spot " + e.getKey() + " " + b.toShortString());
            }
        }
        // inNevel requires aan, so switching it off must free a spot that was asserted as nevel
        // above.
        GrauweNevel.aan = false;
        helper.assertTrue(Barrieres.vrij(5200, y, -480), "nevel off: kieszone A free again");
        GrauweNevel.aan = true;

        // ---- unieke gebied-ids ----
        Set<String> ids = new HashSet<>();
        // HashSet.add returns false on a repeated id, which fails the assertion.
        for (GrauweNevel.Gebied g : GrauweNevel.SPEELBAAR) {
            helper.assertTrue(ids.add(g.id()), "unique area id " + g.id());
        }
        // gang_tunnel_w only exists if gang found tunnel_w in VastelandVorm.GANGEN; gang adds
        // nothing when the id is absent.
        helper.assertTrue(ids.contains("z6") && ids.contains("z7") && ids.contains("niemandsland_6_7")
                && ids.contains("gang_tunnel_w"), "areas");

        // ---- teksten ----
        Language taal = Language.getInstance();
        for (int i = 1; i <= 3; i++)
            helper.assertTrue(taal.has("vadsrijk.indeling.barriere.nevel." + i), "nevel line " + i);
        helper.assertTrue(taal.has("vadsrijk.indeling.barriere.paradijs") && taal.has("vadsrijk.indeling.dev.nevel")
                && taal.has(Barrieres.sleutel("nevel", 125)), "texts");
        } finally {
            // Runs even when an assertion throws, so a failed test does not leave the flags
            // changed; succeed is only reached after the restore.
            herstel();
        }
        helper.succeed();
    }

    /**
     * Duwen: wie in de nevel staat wordt teruggeduwd naar speelbare grond, ook in een boot;
     * luchtschip-passagiers en creatieve spelers blijven vrij.
     */
    @GuhTest(template = "empty", batch = B, timeoutTicks = 400)
    public static void nevelDuwt(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        ServerLevel sl = helper.getLevel();
        try {
        herstel();
        int y = 70;
        p.setGameMode(GameType.SURVIVAL);
        // opsVrij stays false for the push checks and is set back to true only before the creative
        // check.
        GrauweNevel.opsVrij = false;
        GrauweNevel.paradijsOpen = false;
        // aan het eind van de weg, in de nevel
        p.snapTo(4680.5, y, -588.5);
        helper.assertTrue("nevel".equals(Barrieres.soort(p.getX(), p.getY(), p.getZ(), false)), "in the nevel at the road's end");
        Barrieres.zetLaatstVrij(p, new Vec3(4662.5, y, -595.5));
        // The upward y speed must not survive: after the catch, y must be at most 0 and x must
        // point west.
        p.setDeltaMovement(0.3, 0.2, 0.0); // klimt omhoog: hoort niet bij duwen
        helper.assertTrue(Barrieres.controleer(sl, p, 8), "caught by the nevel");
        helper.assertTrue(p.getDeltaMovement().x < -0.2 && p.getDeltaMovement().y <= 0,
                "pushed back west, no climbing: "
                        + p.getDeltaMovement());
        // dezelfde duw werkt op een boot
        Boat boot = EntityType.OAK_BOAT.create(sl, EntitySpawnReason.COMMAND);
        helper.assertTrue(boot != null, "a boat");
        boot.snapTo(4680.5, y, -588.5);
        helper.assertTrue(p.startRiding(boot, true, false), "in the boat");
        boot.setDeltaMovement(0.3, 0.0, 0.0);
        // The push must act on the boat's own movement while the player rides it.
        helper.assertTrue(Barrieres.controleer(sl, p, 12) && boot.getDeltaMovement().x < -0.2,
                "the boat is pushed back: "
                        + boot.getDeltaMovement());
        // Once the boat carries this tag, controleer must return false for its passenger.
        boot.addTag("guhs_luchtschip");
        helper.assertTrue(!Barrieres.controleer(sl, p, 16), "airship passengers pass");
        p.stopRiding();
        // Clears the last free position, so the next catch has no stored spot to fall back on.
        Barrieres.zetLaatstVrij(p, null);
        // diep in de nevel, zonder laatst vrije plek
        p.snapTo(5200.5, 90, -480.5);
        helper.assertTrue(Barrieres.controleer(sl, p, 20), "deep in the nevel: caught");
        // After the catch the player must stand more than 4 blocks inside playable ground.
        helper.assertTrue(GrauweNevel.diepte(p.getX(), p.getZ()) > 4
                        && Barrieres.vrij(p.getX(), y, p.getZ()),
                "put on playable ground: "
                        + p.position());
        // de westtunnel naar het dichte paradijs
        Barrieres.zetLaatstVrij(p, new Vec3(4452.5, 66, -1398.5));
        p.snapTo(4470.5, 66, -1398.5);
        p.setDeltaMovement(0.3, 0.0, 0.0);
        // Asserted only when paradijsDicht holds here: x 4470.5 passes the 550 box, so the ring
        // check decides.
        if (GrauweNevel.paradijsDicht(p.getX(), p.getY(), p.getZ())) {
            helper.assertTrue(Barrieres.controleer(sl, p, 24) && p.getDeltaMovement().x < -0.2,
                    "pushed back out of the tunnel: "
                            + p.getDeltaMovement());
        }
        p.snapTo(4560.5, 66, -1398.5);
        helper.assertTrue(Barrieres.controleer(sl, p, 28), "in the tunnel: caught");
        // The same tunnel spot that was caught above must be free once the paradise opens.
        GrauweNevel.paradijsOpen = true;
        p.snapTo(4560.5, 66, -1398.5);
        helper.assertTrue(!Barrieres.controleer(sl, p, 32), "paradise open: free");
        GrauweNevel.paradijsOpen = false;
        GrauweNevel.opsVrij = true;
        p.setGameMode(GameType.CREATIVE);
        p.snapTo(4680.5, y, -588.5);
        helper.assertTrue(!Barrieres.controleer(sl, p, 36), "creative: free");
        } finally {
            // Besides the flags, this drops the ride and removes whatever Barrieres keeps for this
            // player's UUID.
            herstel();
            p.stopRiding();
            Barrieres.vergeet(p.getUUID());
        }
        helper.succeed();
    }

}
