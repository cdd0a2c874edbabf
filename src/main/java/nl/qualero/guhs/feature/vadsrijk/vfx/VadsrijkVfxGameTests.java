/*
 * Checks the boss attack toolkit without rendering. The first two tests are pure logic: one probes
 * `Vorm` hit tests at hand-picked points, the other walks every profile from `BaasProfielen`. The
 * remaining tests run in a live level. They build a stone floor with `vloer`, place survival mock
 * players with `speler` and spawn a `Klodderreus` with `reus`. Each then schedules attack starts,
 * checks and cleanup at fixed ticks through `runAfterDelay`, so the tick numbers must stay in step
 * with the telegraph lengths of the attacks they start.
 */
package nl.qualero.guhs.feature.vadsrijk.vfx;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.klodderreus.Klodderreus;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Tests voor de bouwdoos. Geen renderen in een game test, dus hier de logica:
 * raken de vormen goed, hebben alle bazen aanvallen met een telegraaf van
 * minstens een seconde, raakt een aanval wie eronder staat en een ander niet,
 * en werkt onderbreken.
 */
public class VadsrijkVfxGameTests {

    /**
     * Every test below shares this batch name, so they are grouped and run together.
     */
    private static final String BATCH = "vadsrijk_vfx";

    /** Alle bazen die bouwdoos-aanvallen moeten hebben. */
    static final List<String> BAZEN = List.of(
            "klodderreus", "koning_klodder", "opperzwam", "galmwolf",
            "spiegelzucht", "boormeester", "kruinroofvogel", "taleggio",
            "brokkel", "roquefort", "piepvel", "wortelwurger",
            "nestwachter", "bleu", "vahoegnir");

    // -------------------------------------------------------------------------
    // De vorm: raak je er wel of wel niet
    // -------------------------------------------------------------------------

    @GuhTest(template = "empty", batch = BATCH)
    public static void vormen(GameTestHelper helper) {
        // All shapes are anchored at the origin. The asserts show that rotation 0 points a shape
        // along +x and Math.PI / 2 along +z.
        Vec3 o = Vec3.ZERO;

        // Probes just inside and just outside radius 3, so an off-by-a-little in the edge test
        // fails here.
        helper.assertTrue(Vorm.cirkel(3).raakt(o, 0, new Vec3(2.9, 0, 0))
                        && !Vorm.cirkel(3).raakt(o, 0, new Vec3(3.1, 0, 0)),
                "circle edge");

        // Inner radius 4 and outer 10: distance 2 lies in the hole, distance 6 in the ring and 11
        // beyond it. The ring point sits on +z to show the ring is round, not tied to the facing.
        helper.assertTrue(!Vorm.donut(4, 10).raakt(o, 0, new Vec3(2, 0, 0))
                        && Vorm.donut(4, 10).raakt(o, 0, new Vec3(0, 0, 6))
                        && !Vorm.donut(4, 10).raakt(o, 0, new Vec3(11, 0, 0)),
                "donut: safe inside, hit in the ring, nothing outside");

        // The inverse of a circle: (1,0,1) is about 1.41 from the anchor and safe, while 8 away is
        // hit.
        helper.assertTrue(!Vorm.veilig(3).raakt(o, 0, new Vec3(1, 0, 1))
                        && Vorm.veilig(3).raakt(o, 0, new Vec3(8, 0, 0)),
                "safe spot: hit outside only");

        // A 90-degree cone is 45 degrees to each side of its facing, up to 10 blocks out.
        Vorm k = Vorm.kegel(10, 90);
        // (5,0,4.9) lies at about 44.4 degrees and is hit, while (5,0,5.5) at about 47.7 degrees
        // is not. Behind the anchor and past length 10 are both misses.
        helper.assertTrue(k.raakt(o, 0, new Vec3(5, 0, 0))
                        && k.raakt(o, 0, new Vec3(5, 0, 4.9))
                        && !k.raakt(o, 0, new Vec3(5, 0, 5.5))
                        && !k.raakt(o, 0, new Vec3(-5, 0, 0))
                        && !k.raakt(o, 0, new Vec3(11, 0, 0)),
                "cone: 90 degrees along +x, 10 long");
        // Rotating by PI swaps the covered side from +x to -x.
        helper.assertTrue(k.raakt(o, Math.PI, new Vec3(-5, 0, 0))
                        && !k.raakt(o, Math.PI, new Vec3(5, 0, 0)),
                "cone turned around");

        // A strip of width 2 covers 1 on each side of its axis. It starts at the anchor, so a
        // point behind it is a miss.
        Vorm l = Vorm.lijn(10, 2);
        // z 0.9 falls within the half-width and 1.1 outside it. -1 lies behind the start and 11
        // beyond length 10.
        helper.assertTrue(l.raakt(o, 0, new Vec3(9, 0, 0.9))
                        && !l.raakt(o, 0, new Vec3(9, 0, 1.1))
                        && !l.raakt(o, 0, new Vec3(-1, 0, 0))
                        && !l.raakt(o, 0, new Vec3(11, 0, 0)),
                "strip: from the anchor forward, 2 wide");
        // At PI / 2 the strip runs along +z, so a point on +x is no longer covered.
        helper.assertTrue(l.raakt(o, Math.PI / 2, new Vec3(0, 0, 5))
                        && !l.raakt(o, Math.PI / 2, new Vec3(5, 0, 0)),
                "strip along +z");

        // Bars 8 long and 2 wide: points 7 out on -x, +z and -z must all hit. (4,0,4) lies off
        // both bars because each coordinate exceeds the half-width of 1.
        Vorm x = Vorm.kruis(8, 2);
        helper.assertTrue(x.raakt(o, 0, new Vec3(-7, 0, 0)) && x.raakt(o, 0, new Vec3(0, 0, 7))
                        && x.raakt(o, 0, new Vec3(0, 0, -7))
                        && !x.raakt(o, 0, new Vec3(4, 0, 4)),
                "cross: both bars both ways, not between");

        // Reached only when every assert above passed, because a failed assertTrue throws.
        helper.succeed();
    }

    // -------------------------------------------------------------------------
    // Elke baas heeft zijn aanvallen en die kloppen
    // -------------------------------------------------------------------------

    @GuhTest(template = "empty", batch = BATCH)
    public static void profielen(GameTestHelper helper) {
        // Maps boss name to its attacks. The uniqueness and length checks below cover every entry,
        // not just the names in BAZEN.
        Map<String, List<Aanval>> alle = BaasProfielen.alle();
        // Each listed boss must be present with at least one attack; extra bosses in the map are
        // allowed.
        for (String b : BAZEN) {
            helper.assertTrue(alle.containsKey(b) && !alle.get(b).isEmpty(),
                    "boss " + b + " has bouwdoos attacks");
        }

        // Ids are collected across all bosses, so a duplicate between two different bosses also
        // fails, since add returns false.
        Set<String> ids = new HashSet<>();
        int onderbreek = 0, veilig = 0, stapel = 0;
        for (List<Aanval> l : alle.values()) {
            for (Aanval a : l) {
                helper.assertTrue(ids.add(a.id()), "attack ids are unique: " + a.id());
                // Length must be between 1 and 199 ticks, under ten seconds at 20 ticks per
                // second.
                helper.assertTrue(!a.stappen().isEmpty() && a.duur() > 0 && a.duur() < 200,
                        a.id() + ": steps and a sane length");
                for (Aanval.Stap s : a.stappen()) {
                    // 20 ticks is one second at the normal server rate.
                    helper.assertTrue(s.telegraaf() >= 20,
                            a.id() + ": every telegraph shows at least 1 s (solo fair)");
                    // Counted per step, so one attack with two safe-spot steps counts twice.
                    // Interrupts below are counted per attack.
                    if (s.vorm().soort() == Vorm.Soort.VEILIG) veilig++;
                    if (s.stapel) stapel++;
                }
                if (a.onderbreekbaar()) onderbreek++;
            }
        }
        // Onderbreken, veilige plekken en stapelen moeten echt voorkomen.
        helper.assertTrue(onderbreek >= 3 && veilig >= 3 && stapel >= 1,
                "the mechanics are used: interrupts " + onderbreek
                        + ", safe spots " + veilig + ", stacks " + stapel);
        helper.succeed();
    }

    // -------------------------------------------------------------------------
    // De aanval raakt écht
    // -------------------------------------------------------------------------

    /** Vlakke stenen vloer rond de oorsprong, zodat bazen en spelers er staan. */
    private static void vloer(GameTestHelper helper) {
        // Positions are made absolute so the floor surrounds the test structure's origin rather
        // than the world origin.
        ServerLevel sl = helper.getLevel();
        BlockPos o = helper.absolutePos(BlockPos.ZERO);
        // A 31 by 31 stone square at the origin's height, cleared of anything in the five layers
        // above. Flag 2 updates clients without neighbour updates.
        for (int x = -15; x <= 15; x++) {
            for (int z = -15; z <= 15; z++) {
                sl.setBlock(o.offset(x, 0, z), Blocks.STONE.defaultBlockState(), 2);
                for (int y = 1; y < 6; y++) {
                    sl.setBlock(o.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
    }

    /**
     * Survival mode is set so the player can take damage. The +0.5 centres the player on the block
     * and y + 1 stands them on the floor, offset by dx and dz.
     */
    private static ServerPlayer speler(GameTestHelper helper, double dx, double dz) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        BlockPos o = helper.absolutePos(BlockPos.ZERO);
        p.snapTo(o.getX() + 0.5 + dx, o.getY() + 1, o.getZ() + 0.5 + dz);
        return p;
    }

    /**
     * The boss is created, positioned and set up with stelIn before addFreshEntity, so it enters
     * the level already configured, centred on the floor.
     */
    private static Klodderreus reus(GameTestHelper helper) {
        Klodderreus b = KernRegistry.KLODDERREUS.get()
                .create(helper.getLevel(), EntitySpawnReason.EVENT);
        BlockPos o = helper.absolutePos(BlockPos.ZERO);
        b.snapTo(o.getX() + 0.5, o.getY() + 1, o.getZ() + 0.5, 0, 0);
        b.stelIn(3, Element.WATER, false, Set.of());
        helper.getLevel().addFreshEntity(b);
        return b;
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void telegraafIsDecal(GameTestHelper helper) {
        // The player stands 2 blocks from the circle, so the telegraph has someone in range to
        // send to.
        ServerPlayer p = speler(helper, 2, 0);
        // The send counter is sampled before the call, so the test passes only if this call itself
        // sent a packet.
        int voor = VfxPayloads.verstuurd;
        Telegraaf.cirkel(helper.getLevel(), p.position(), 3, 20, 0xFF2A2A);
        helper.assertTrue(Telegraaf.DECALS && VfxPayloads.verstuurd > voor,
                "a telegraph goes out as a decal packet");
        helper.succeed();
    }

    /**
     * The 200-tick timeout leaves room for the last check at tick 75.
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void bouwdoosRaakt(GameTestHelper helper) {
        vloer(helper);
        Klodderreus b = reus(helper);

        // Twee spelers, dertien blokken uit elkaar. Een cirkel rond elk raakt beiden.
        ServerPlayer erin = speler(helper, 4, 0);
        // Offsets 4 and -9 put the two players 13 blocks apart, far beyond any single 2.5 circle.
        ServerPlayer eruit = speler(helper, -9, 0);
        // Restricts the boss to these two players as targets.
        b.testFilter = x -> x == erin || x == eruit;

        // Positions are saved so the players can be put back every tick while the attack runs.
        Vec3 plekIn = erin.position();
        Vec3 plekUit = eruit.position();
        // Vads is read before the attack so the loss can be checked afterwards.
        double vadsIn = Spelers.vads(erin);
        double vadsUit = Spelers.vads(eruit);

        Aanval a = Aanval.nieuw("test_cirkel")
                .stap(Aanval.Stap.op(0, 20, Vorm.cirkel(2.5), Aanval.Anker.ELKE_SPELER).factor(1.0));
        // Een cirkel die naast de spelers valt, om te zien dat wie buiten staat
        // niets krijgt.
        Aanval smal = Aanval.nieuw("test_cirkel_weg")
                .stap(Aanval.Stap.op(0, 20, Vorm.cirkel(1.5), Aanval.Anker.MIDDEN).factor(1.0));

        // Starting at tick 5 gives the freshly added boss time in the level. loopt is checked
        // straight after start.
        helper.runAfterDelay(5, () -> {
            BaasVfx.start(b, helper.getLevel(), a);
            helper.assertTrue(BaasVfx.loopt(b), "the attack runs");
        });
        // De spelers op hun plek houden zolang de aanval loopt.
        for (int t = 6; t < 40; t++) {
            // Re-snapping each tick from 6 to 39 keeps anything that moves the players from
            // changing which circle covers them.
            helper.runAfterDelay(t, () -> {
                erin.snapTo(plekIn.x, plekIn.y, plekIn.z);
                eruit.snapTo(plekUit.x, plekUit.y, plekUit.z);
            });
        }
        // By tick 40 the 20-tick step started at tick 5 has ended. geraakt of 2 means each player
        // was hit once.
        helper.runAfterDelay(40, () -> {
            Bouwdoos d = BaasVfx.laatste(b);
            helper.assertTrue(d != null && !BaasVfx.loopt(b), "it ended");
            helper.assertTrue(d.geraakt == 2,
                    "spread: one circle under each fighter hit both (" + d.geraakt + ")");
            helper.assertTrue(Spelers.vads(erin) < vadsIn && Spelers.vads(eruit) < vadsUit,
                    "both lost Vads");
            // Nu een ander patroon: wie er buiten vallen, worden niet geraakt.
            BaasVfx.start(b, helper.getLevel(), smal);
        });
        // laatste gives the most recent run, so the id check confirms this is the second attack,
        // not a leftover from the first.
        helper.runAfterDelay(75, () -> {
            Bouwdoos d = BaasVfx.laatste(b);
            helper.assertTrue(d != null && d.aanval.id().equals("test_cirkel_weg")
                            && d.geraakt == 0,
                    "who stands out of it is not hit");
            // The boss is discarded before succeeding so it does not outlive the test.
            b.discard();
            helper.succeed();
        });
    }

    // -------------------------------------------------------------------------
    // Onderbreken en hun loon
    // -------------------------------------------------------------------------

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void onderbreken(GameTestHelper helper) {
        // Same setup as above, but with one player who is both the only target and the damage
        // source.
        vloer(helper);
        Klodderreus b = reus(helper);
        ServerPlayer p = speler(helper, 3, 0);
        b.testFilter = x -> x == p;

        // Een aanval die door 5 % schade onderbroken wordt, met een heling als
        // vervolg wanneer hij niet onderbroken is.
        Aanval a = Aanval.nieuw("test_bad").onderbreek(0.05)
                .stap(Aanval.Stap.op(0, 60, Vorm.cirkel(3), Aanval.Anker.BAAS).factor(1.0));
        // A one-element array lets the lambdas set the flag, since a captured local must be
        // effectively final.
        boolean[] geheeld = {false};
        // The follow-up is registered after the steps. The assert at tick 30 shows it must not run
        // when the attack is interrupted.
        a.nietOnderbroken((x, sl) -> geheeld[0] = true);

        // A 60-tick step started at tick 5 is still running when damage lands at tick 20.
        helper.runAfterDelay(5, () -> BaasVfx.start(b, helper.getLevel(), a));

        // De speler doet 6 % schade aan de baas, boven de drempel.
        helper.runAfterDelay(20, () -> b.krijgSchade(b.maxVads() * 0.06, p));

        // The 6 % hit exceeds the 5 % threshold. By tick 30 the attack must have stopped early and
        // left the boss stunned.
        helper.runAfterDelay(30, () -> {
            Bouwdoos d = BaasVfx.laatste(b);
            helper.assertTrue(d != null && d.onderbroken && !BaasVfx.loopt(b),
                    "interrupted by 6 % damage");
            helper.assertTrue(Statussen.heeft(b, Status.VERDOOFD),
                    "the boss reels (stunned)");
            helper.assertTrue(!geheeld[0],
                    "no heal when interrupted");
        });

        // Niet onderbroken moet de heling wel lopen, om te bewijzen dat het loon
        // alleen betaald wordt als de aanval uitkomt.
        Aanval b2 = Aanval.nieuw("test_bad2").onderbreek(0.5)
                .stap(Aanval.Stap.op(0, 20, Vorm.cirkel(1), Aanval.Anker.MIDDEN).factor(1.0));
        // Reuses the flag, which the check at tick 30 showed is still false. A 50 % threshold with
        // no damage dealt means this attack runs to its end.
        b2.nietOnderbroken((x, sl) -> geheeld[0] = true);
        // Starts at tick 90, well after the first attack was cut off.
        helper.runAfterDelay(90, () -> BaasVfx.start(b, helper.getLevel(), b2));
        // 40 ticks after the start, the 20-tick step is done, so the follow-up must have set the
        // flag.
        helper.runAfterDelay(130, () -> {
            helper.assertTrue(geheeld[0], "not interrupted: the follow-up (heal) ran");
            b.discard();
            helper.succeed();
        });
    }
}
