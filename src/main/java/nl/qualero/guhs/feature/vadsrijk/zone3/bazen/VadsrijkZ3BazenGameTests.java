package nl.qualero.guhs.feature.vadsrijk.zone3.bazen;

import java.util.Set;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.piepvel.Piepvel;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.roofvogel.Kruinroofvogel;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.werf.Brokkel;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * GameTests voor de Zone 3-bazen: Brokkel, de Kruinroofvogel, Piepvel, Vahoegnir
 * en de twee kerkerpuzzels.
 */
public class VadsrijkZ3BazenGameTests {

    private static final String BATCH = "vadsrijk_z3_bazen";

    /** Mock-speler op de gegeven plek, met volle Vads. */
    private static ServerPlayer speler(GameTestHelper helper, Vec3 waar, boolean creatief) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(creatief ? GameType.CREATIVE : GameType.SURVIVAL);
        p.snapTo(waar.x, waar.y, waar.z);
        Spelers.data(p).vads = Spelers.maxVads(p);
        return p;
    }

    /** Houdt de chunks rond c geladen en legt een stenen vloer met straal r onder c. */
    private static void vloer(ServerLevel sl, BlockPos c, int r) {
        // Shifting right by 4 turns a block coordinate into a chunk coordinate, flooring for
        // negatives, with 8 blocks of margin past the floor. Example: x = 0, r = 20 gives chunks
        // (-28 >> 4) = -2 up to (28 >> 4) = 1.
        for (int cx = (c.getX() - r - 8) >> 4; cx <= (c.getX() + r + 8) >> 4; cx++) {
            for (int cz = (c.getZ() - r - 8) >> 4; cz <= (c.getZ() + r + 8) >> 4; cz++) {
                sl.setChunkForced(cx, cz, true);
            }
        }
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                // The floor lies one block below c so the boss and players stand at c's height.
                // Flag 2 sends the change to clients without neighbour updates.
                sl.setBlock(c.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 2);
            }
        }
    }

    /** Maakt een baas van het gegeven type op lv, zet hem midden op c en voegt hem toe aan de wereld. */
    private static <T extends Z3Baas> T zet(ServerLevel sl, EntityType<T> type, BlockPos c, int lv) {
        T baas = type.create(sl, EntitySpawnReason.COMMAND);
        baas.snapTo(c.getX() + 0.5, c.getY(), c.getZ() + 0.5, 0.0f, 0.0f);
        // The level is set before addFreshEntity, so the boss joins the world already configured.
        baas.stelIn(lv, null, false, Set.of());
        sl.addFreshEntity(baas);
        return baas;
    }

    // ========================================================================
    // BROKKEL — bereik, platen en dekkanonnen
    // ========================================================================

    @GuhTest(template = "empty", batch = BATCH + "_brokkel", timeoutTicks = 200)
    public static void brokkelBereikEnKanon(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        BlockPos c = helper.absolutePos(new BlockPos(1, 1, 1));
        vloer(sl, c, 20);
        Brokkel b = zet(sl, Z3BazenRegistry.BROKKEL.get(), c, 39);
        // 16 blocks weg; via testFilter telt alleen deze speler mee
        ServerPlayer ver = speler(helper, Vec3.atBottomCenterOf(c).add(-16, 0, 0), false);
        // Only this player counts for the fight, so anything else in the test world cannot become
        // a target.
        b.testFilter = p -> p == ver;
        helper.runAfterDelay(40, () -> {
            helper.assertTrue(b.strijders().contains(ver) && b.zDoel() != null,
                "the player 16 blocks away is a target");
            helper.assertTrue(b.aanvallenGedaan >= 1,
                "he started his rotation (" + b.laatsteAanval + ")");
            helper.assertTrue(b.kanonnen().size() == 2, "two deck cannons stand in the hall");
            // verdoofd, dan 1000 schade: met 4 platen komt 40 % door
            Statussen.geef(b, Status.VERDOOFD, 400, 1.0, null);
            helper.assertTrue(b.platen() == 4, "4 plates");
            double v = b.vads();
            b.krijgSchade(1000, ver);
            // 1000 damage with 40 % getting through should cost exactly 400 Vads; the 1.0 margin
            // absorbs floating-point rounding.
            helper.assertTrue(Math.abs(v - b.vads() - 400.0) < 1.0,
                "4 plates: 40 % gets through (" + (v - b.vads()) + ")");
            // een speler bij een kanon richt op de baas en vuurt
            Z3Doel kanon = b.kanonnen().get(0);
            ver.snapTo(kanon.getX(), kanon.getY(), kanon.getZ());
            ver.lookAt(EntityAnchorArgument.Anchor.EYES,
                b.position().add(0, 1, 0));
            // The player is moved onto the cannon and looks at a point 1 block above the boss's
            // feet before using it.
            b.doelGebruikt(kanon, ver);
            helper.assertTrue(b.voltreffers == 1 && b.platen() == 3,
                "the cannon knocked a plate off (" + b.platen() + ")");
            // A second shot straight away must not remove another plate.
            b.doelGebruikt(kanon, ver);
            helper.assertTrue(b.platen() == 3, "the cannon must reload first");
            // een treffer van een speler buiten het gevecht doet niets
            ServerPlayer buiten = speler(helper, Vec3.atBottomCenterOf(c).add(60, 0, 0), false);
            v = b.vads();
            b.krijgSchade(500, buiten);
            helper.assertTrue(b.vads() == v, "a hit from outside the fight does nothing");
            b.discard();
            helper.succeed();
        });
    }

    // ========================================================================
    // KRUINROOFVOGEL — fases, greep en jacht
    // ========================================================================

    @GuhTest(template = "empty", batch = BATCH + "_roofvogel", timeoutTicks = 200)
    public static void roofvogelGreepEnJacht(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        BlockPos c = helper.absolutePos(new BlockPos(1, 1, 1));
        vloer(sl, c, 20);
        Kruinroofvogel k = zet(sl, Z3BazenRegistry.KRUINROOFVOGEL.get(), c, 38);
        ServerPlayer p = speler(helper, Vec3.atBottomCenterOf(c).add(-14, 0, 0), true);
        k.testFilter = q -> q == p;
        helper.runAfterDelay(45, () -> {
            helper.assertTrue(k.strijders().contains(p) && k.aanvallenGedaan >= 1,
                "he fights the player at range (" + k.laatsteAanval + ")");
            // verdoofd, dan schade tot 69 %: fase 2
            Statussen.geef(k, Status.VERDOOFD, 400, 1.0, null);
            // Damage of vads - 0.69 * max leaves 69 % of max. Example: max 10000 at full Vads
            // deals 3100 and leaves 6900.
            k.krijgSchade(k.vads() - k.maxVads() * 0.69, p);
            helper.assertTrue(k.fase() == 2, "fase 2 at 70 %");
            // de speler hangt in zijn klauwen; hulp maakt hem los
            Z3Vast.pak(k, p, "klauw", () -> k.position().add(0, -2.6, 0), 8, 120, 0, null);
            helper.assertTrue(Z3Vast.vast(p), "the player hangs in his talons");
            Z3Vast.help(p, 8);
            // Release only shows after a tick, so the tick runs before the check.
            Z3Vast.tick(sl.getServer());
            helper.assertTrue(!Z3Vast.vast(p), "clicks / help free the player");
            // rijden: nooit in z'n eigen arena — tenzij 'ie juist vlucht
            Vec3 arena = Vec3.atBottomCenterOf(Z3BazenPlekken.ROOF_CENTRUM);
            helper.assertTrue(!Kruinroofvogel.magRijden(arena), "no riding in his arena normally");
            // hij vlucht: nu mag je in zijn arena rijden
            k.vlucht(sl);
            helper.assertTrue(k.jacht() && Kruinroofvogel.jachtActief
                    && Kruinroofvogel.magRijden(arena), "he flees: riding allowed in his arena");
            helper.assertTrue(Rijdieren.RIJDEN_IN_ARENA.stream().anyMatch(f -> f.test(arena)),
                "the Rijdieren exception knows it");
            // tijdens de vlucht is hij niet te raken
            double v = k.vads();
            k.krijgSchade(500, p);
            helper.assertTrue(k.vads() == v, "he can't be hit while he flies off");
            // een reset beëindigt de jacht
            k.discard();
            // jachtActief is static; discard must clear it or the chase would outlive this boss.
            helper.assertTrue(!Kruinroofvogel.jachtActief, "a reset ends the chase");
            helper.succeed();
        });
    }

    /** Fase 3: hij wacht op zijn zitplek zolang een vechter onderweg is, en reset pas als er geen meer is. */
    @GuhTest(template = "empty", batch = BATCH + "_roofvogel_wacht", timeoutTicks = 1500)
    public static void roofvogelWachtOpJagers(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        BlockPos c = helper.absolutePos(new BlockPos(1, 1, 1));
        vloer(sl, c, 20);
        Kruinroofvogel k = zet(sl, Z3BazenRegistry.KRUINROOFVOGEL.get(), c, 38);
        ServerPlayer p = speler(helper, Vec3.atBottomCenterOf(c).add(-6, 0, 0), true);
        k.testFilter = q -> q == p;
        // verdoofd, dan schade tot 34 %: fase 3, hij vlucht naar een zitplek
        Statussen.geef(k, Status.VERDOOFD, 1450, 1.0, null);
        // This leaves 34 % of max, just under the 35 % threshold in the message.
        k.krijgSchade(k.vads() - k.maxVads() * 0.34, p);
        helper.assertTrue(k.fase() == 3 && k.jacht(), "fase 3 at 35 %: he flees to a perch");
        helper.assertTrue(k.bijdragen().spelers().contains(p.getUUID()),
            "the player is one of his fighters");
        // niemand bij de zitplek, maar zijn vechter telt nog mee: hij wacht
        helper.runAfterDelay(640, () -> {
            helper.assertTrue(!k.isRemoved() && k.gewacht >= 1,
                "nobody at the perch for 30 s, but his fighter is on the way: he waits (" + k.gewacht + ")");
            helper.assertTrue(k.fase() == 3 && k.vads() < k.maxVads() * 0.35,
                "he keeps his fase and Vads");
            // Emptying the filter leaves no fighters, so the next check expects the reset.
            k.testFilter = q -> false; // geen vechters meer
        });
        // geen vechter meer: de normale lege-arena-reset komt alsnog
        helper.runAfterDelay(1280, () -> {
            helper.assertTrue(k.isRemoved(), "no fighters left: the empty-arena reset still comes");
            helper.succeed();
        });
    }

    // ========================================================================
    // PIEPVEL — kooien, schild en donker
    // ========================================================================

    @GuhTest(template = "empty", batch = BATCH + "_piepvel", timeoutTicks = 400)
    public static void piepvelKooienEnDonker(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        BlockPos c = helper.absolutePos(new BlockPos(1, 1, 1));
        vloer(sl, c, 18);
        Piepvel g = zet(sl, Z3BazenRegistry.PIEPVEL.get(), c, 42);
        ServerPlayer p = speler(helper, Vec3.atBottomCenterOf(c).add(-6, 0, 3), true);
        g.testFilter = q -> q == p;
        helper.runAfterDelay(20, () -> {
            helper.assertTrue(g.kooien().size() == 4 && g.groteKooi() != null,
                "4 cages + the big cage hang in the hall");
            helper.assertTrue(g.palenAan(sl) == 6, "6 lantern posts burn (" + g.palenAan(sl) + ")");
            // verdoofd, dan schade tot 69 %: fase 2 met schild
            Statussen.geef(g, Status.VERDOOFD, 600, 1.0, null);
            // Same trick as above: 69 % of max is left, enough for fase 2.
            g.krijgSchade(g.vads() - g.maxVads() * 0.69, p);
            helper.assertTrue(g.fase() == 2 && g.schild(), "fase 2: the vads shield");
            double v = g.vads();
            g.krijgSchade(2000, p);
            helper.assertTrue(g.vads() == v, "the shield holds while the mice are caged");
            // 3 kooien open: het schild houdt nog
            for (int i = 0; i < 3; i++) {
                Z3Doel kooi = g.kooien().get(i);
                // One more than the cage's maximum makes sure the hit breaks it open.
                kooi.krijgSchade(kooi.maxVads() + 1, p);
            }
            helper.assertTrue(g.bevrijd == 3 && g.schild(), "3 cages open: the shield still holds");
            Z3Doel laatste = g.kooien().get(3);
            laatste.krijgSchade(laatste.maxVads() + 1, p);
            helper.assertTrue(g.bevrijd == 4 && !g.schild(), "all 4 cages open: the shield is gone");
        });
        // de muizen hebben de cape weggeknaagd; daarna fase 3, donker
        helper.runAfterDelay(70, () -> {
            helper.assertTrue(g.cape() == 0,
                "the mice nibbled every cape panel away (" + Integer.toBinaryString(g.cape())
                    + ", ticks " + g.tickCount + ", tasks " + g.takenOpen() + ")");
            // schade tot 39 %: fase 3, alle lantaarns uit
            g.krijgSchade(g.vads() - g.maxVads() * 0.39, p);
            helper.assertTrue(g.fase() == 3 && g.palenAan(sl) == 0, "fase 3: dark, every lantern out");
            // in het donker: 50 % minder schade
            double v = g.vads();
            g.krijgSchade(1000, p);
            // Half of 1000 should get through in the dark.
            helper.assertTrue(Math.abs(v - g.vads() - 500.0) < 1.0,
                "in the dark, away from the light: -50 % (" + (v - g.vads()) + ")");
            // een paal weer aansteken; vlak bij een brandende paal volle schade
            BlockPos paal = g.palen().get(0);
            helper.assertTrue(g.paalAan(sl, paal, p), "a post can be lit again");
            // The post occupies x to x + 1, so its centre is at x + 0.5; the boss at x + 1.5
            // stands 1 block from it.
            g.snapTo(paal.getX() + 1.5, paal.getY(), paal.getZ() + 0.5, 0f, 0f); // 1 block van de paal
            v = g.vads();
            g.krijgSchade(1000, p);
            helper.assertTrue(Math.abs(v - g.vads() - 1000.0) < 1.0,
                "near a lit post: full damage (" + (v - g.vads()) + ")");
            // vóór de grote kooi zakt hij niet onder 10 %
            g.krijgSchade(g.vads(), p);
            helper.assertTrue(!g.geplofd() && g.vads() >= g.maxVads() * 0.099,
                "he can't fall below 10 % before the big cage");
        });
        // This runs 6 ticks after the fase 3 checks.
        helper.runAfterDelay(76, () -> {
            helper.assertTrue(g.groteKooi() != null && g.groteKooi().raakbaar(), "at 10 % the big cage can be opened");
            g.doelGebruikt(g.groteKooi(), p);
        });
        // de muizen bestormen zijn cape: verslagen
        helper.runAfterDelay(125, () -> {
            helper.assertTrue(g.geplofd() && g.cape() == 0,
                "the mice storm his cape: defeated, in his shirt"
                    + " (ticks " + g.tickCount + ", tasks " + g.takenOpen() + ")");
        });
        // de arm van de Keizer haalt hem weg
        helper.runAfterDelay(290, () -> {
            helper.assertTrue(g.isRemoved(), "the arm of the Keizer took him away");
            helper.succeed();
        });
    }

    // ========================================================================
    // VAHOEGNIR — splinters
    // ========================================================================

    @GuhTest(template = "empty", batch = BATCH + "_vahoegnir", timeoutTicks = 260)
    public static void vahoegnirSplinters(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        BlockPos c = helper.absolutePos(new BlockPos(1, 1, 1));
        vloer(sl, c, 24);
        Vahoegnir v = zet(sl, Z3BazenRegistry.VAHOEGNIR.get(), c, 50);
        ServerPlayer p = speler(helper, Vec3.atBottomCenterOf(c).add(-10, 0, 0), true);
        v.testFilter = q -> q == p;
        helper.runAfterDelay(20, () -> {
            helper.assertTrue(v.strijders().contains(p) && v.ei() != null,
                "he fights, the egg lies in the nest");
            helper.assertTrue(v.splinters() == 0, "grey: 0 splinters");
            // schade tot 74 %: fase 2, hij landt en wacht op een splinter
            v.krijgSchade(v.vads() - v.maxVads() * 0.74, p);
            helper.assertTrue(v.fase() == 2 && v.wachtOpSplinter(), "75 %: he lands "
                + "and waits for a splinter");
            // tot er een splinter terug is, is hij niet te raken
            double h = v.vads();
            v.krijgSchade(3000, p);
            helper.assertTrue(v.vads() == h, "he can't be hurt until a splinter goes back");
            // de speler gaat in de roze cirkel staan
            Vec3 cirkel = v.splinterPlek();
            p.snapTo(cirkel.x, cirkel.y, cirkel.z);
        });
        // 75 ticks after the player steps into the circle, covering the 3 s (60 ticks) needed
        // there plus margin.
        helper.runAfterDelay(95, () -> {
            helper.assertTrue(v.splinters() == 1 && !v.wachtOpSplinter(),
                "3 s in the pink circle: splinter 1 is back (" + v.splinters() + ")");
            // alweer raakbaar
            double h = v.vads();
            v.krijgSchade(500, p);
            helper.assertTrue(v.vads() < h, "he can be hurt again");
            v.discard();
            helper.succeed();
        });
    }

    // ========================================================================
    // PUZZELS — de twee kerkerpuzzels oplosbaar, en de Vahoeg-vorm
    // ========================================================================

    @GuhTest(template = "empty", batch = BATCH + "_puzzels", timeoutTicks = 40)
    public static void puzzelsLosbaar(GameTestHelper helper) {
        // Bewapeningsloods: hendels 1, 0 en 2 keer
        int[] l = Z3Kerkers.LOODS_START.clone();
        helper.assertTrue(l[0] != 0 || l[1] != 0 || l[2] != 0, "the Bewapeningsloods doesn't start solved");
        // Each entry is a lever index. Repeats give the press counts: lever 0 once, lever 1 never,
        // lever 2 twice.
        for (int i : new int[] { 0, 2, 2 }) {
            l = Z3Kerkers.druk(l, i, 4);
        }
        helper.assertTrue(l[0] == 0 && l[1] == 0 && l[2] == 0,
            "its solution (levers 1, 0, 2 times) aims all cannons at the gate");
        // Ringenzaal: knoppen 1, 2 en 4 keer
        int[] r = Z3Kerkers.RINGEN_START.clone();
        helper.assertTrue(r[0] != 0 || r[1] != 0 || r[2] != 0, "the Ringenzaal doesn't start solved");
        // Knob 0 once, knob 1 twice, knob 2 four times.
        for (int i : new int[] { 0, 1, 1, 2, 2, 2, 2 }) {
            r = Z3Kerkers.druk(r, i, 8);
        }
        helper.assertTrue(r[0] == 0 && r[1] == 0 && r[2] == 0,
            "its solution (knobs 1, 2, 4 times) lines the pink vein up");
        // Vahoeg-vorm: hoger level en meer Vads dan gewoon
        ServerLevel sl = helper.getLevel();
        // The boss is never added to the world; only its stats are read.
        Brokkel b = Z3BazenRegistry.BROKKEL.get().create(sl, EntitySpawnReason.COMMAND);
        b.stelIn(39, Element.VUUR, false, Set.of());
        double gewoon = b.maxVads();
        b.zetVahoeg(true);
        // 1.5 times the normal max Vads is the minimum the Vahoeg form must reach at lv 52.
        helper.assertTrue(b.vahoeg() && b.mobLevel() == 52 && b.maxVads() > gewoon * 1.5,
            "Vahoeg form: lv 52, more Vads (" + gewoon + " -> " + b.maxVads() + ")");
        helper.succeed();
    }
}
