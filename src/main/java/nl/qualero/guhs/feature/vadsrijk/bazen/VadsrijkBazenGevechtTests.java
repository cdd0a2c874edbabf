/*
 * Game tests for the boss fights and the temple door. For the three boss tests, each builds a
 * floor, puts a survival mock player at a set distance and level, then configures and spawns a
 * boss in the middle. `vecht` then samples the fight once per tick and checks the results after
 * the last sample. The other fight test checks targeting of a creative player and a hit from too
 * far away. The two door tests drive `Zwamtempel` directly; its door state is shared, so the
 * reopening test clears it with `deurVergeet` before and after.
 */
package nl.qualero.guhs.feature.vadsrijk.bazen;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.bazen.koning.KoningKlodder;
import nl.qualero.guhs.feature.vadsrijk.bazen.opperzwam.Opperzwam;
import nl.qualero.guhs.feature.vadsrijk.bazen.opperzwam.Zwamtempel;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Flauwvallen;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.klodderreus.Klodderreus;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldDeuren;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * De baas-arena's: elke baas moet een speler op afstand tot doel nemen, naar
 * hem toe komen en hem raken, maar nooit in één klap neerleggen. Daarnaast de
 * poort en het heropenen van de tempeldeur.
 */
public class VadsrijkBazenGevechtTests {

    /**
     * All tests here share this batch except the creative one, which uses its own batch name.
     */
    private static final String BATCH = "vadsrijk_bazen_gevecht";

    /** Stenen vloer, 20 blok vrij in elke richting. */
    private static void vloer(GameTestHelper helper) {
        // Clears a 41 by 41 area around the origin: stone at y 0 and air from y 1 to 8, so boss
        // and player stand on the same flat floor.
        ServerLevel sl = helper.getLevel();
        BlockPos o = helper.absolutePos(BlockPos.ZERO);
        for (int x = -20; x <= 20; x++) {
            for (int z = -20; z <= 20; z++) {
                // Flag 2 sends the change to clients without neighbour updates, so the loop does
                // not trigger block reactions.
                sl.setBlock(o.offset(x, 0, z), Blocks.STONE.defaultBlockState(), 2);
                for (int y = 1; y < 9; y++) sl.setBlock(o.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
            }
        }
    }

    /**
     * Places a survival mock player standing on the floor, dx blocks along +x from the origin's
     * block centre; for example, dx 14 puts him at x + 14.5.
     */
    private static ServerPlayer speler(GameTestHelper helper, int dx) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        BlockPos o = helper.absolutePos(BlockPos.ZERO);
        p.snapTo(o.getX() + 0.5 + dx, o.getY() + 1, o.getZ() + 0.5);
        return p;
    }

    /** Zet de baas in het midden: eerst instellen, dan spawnen. */
    private static <T extends VadsrijkBaas> T zet(GameTestHelper helper, T b,
                                                  int level, Element e) {
        BlockPos o = helper.absolutePos(BlockPos.ZERO);
        // The boss starts on the origin's block centre, one block up, with yaw and pitch zero;
        // `vecht` measures movement from here.
        b.snapTo(o.getX() + 0.5, o.getY() + 1, o.getZ() + 0.5, 0, 0);
        // `stelIn` runs before `addFreshEntity`, so the boss enters the level with its level and
        // element already set.
        b.stelIn(level, e, false, Set.of());
        helper.getLevel().addFreshEntity(b);
        return b;
    }

    /**
     * De kern van alle drie: `p` blijft op zijn plek staan terwijl `b` vecht, en
     * er wordt bijgehouden of hij tot doel werd, of de baas bewoog, naderde en raakte.
     */
    private static void vecht(GameTestHelper helper, VadsrijkBaas b, ServerPlayer p, String naam) {
        // Alleen deze speler telt voor de baas
        b.testFilter = x -> x == p;
        // The player's spot is fixed for the whole fight, so "closest" is measured against this
        // spot, not against wherever knockback would push him.
        Vec3 start = b.position();
        Vec3 plek = p.position();
        // One-element arrays let the scheduled lambdas, which may only capture effectively final
        // locals, keep running totals across ticks.
        double[] verst = {0};
        // Starts at the largest double so the first sample always replaces it.
        double[] dichtst = {Double.MAX_VALUE};
        double[] grootsteKlap = {0};
        // The previous tick's vads starts at the pre-fight value, so a hit on the first tick is
        // already counted.
        double[] vorige = {Spelers.vads(p)};
        boolean[] doel = {false};
        double vads0 = Spelers.vads(p);
        int[] geraakt = {0};

        // Schedules one task per tick from 1 to 360, each sampling the fight once.
        for (int t = 1; t <= 360; t++) {   // 18 seconden
            helper.runAfterDelay(t, () -> {
                // Sta stil op de plek, behalve als hij beschermd flauwgevallen is
                if (!Flauwvallen.beschermd(p)) {
                    // Snapping back each tick undoes any movement or knockback, but a player under
                    // `Flauwvallen` protection is left where he is.
                    p.snapTo(plek.x, plek.y, plek.z);
                }
                // The OR latches: once the boss has targeted this player on any tick, the flag
                // stays true.
                doel[0] |= b.doel() == p;
                verst[0] = Math.max(verst[0], b.position().distanceTo(start));
                dichtst[0] = Math.min(dichtst[0], b.position().distanceTo(plek));

                double v = Spelers.vads(p);
                // A drop between two ticks counts as one hit, sized by the drop; for example, 100
                // to 88 records a hit of 12. Two hits in one tick count as a single bigger one,
                // and a rise only updates the previous value.
                if (v < vorige[0]) {
                    grootsteKlap[0] = Math.max(grootsteKlap[0], vorige[0] - v);
                    geraakt[0]++;
                }
                vorige[0] = v;
            });
        }

        // The checks run at tick 370, after the last sample at 360 and before the 400-tick
        // timeout.
        helper.runAfterDelay(370, () -> {
            System.out.println("[gevecht] " + naam + ": moved " + (int) verst[0]
                    + ", closest " + (int) dichtst[0] + ", hits "
                    + geraakt[0] + ", biggest hit " + (int) grootsteKlap[0]
                    + " of " + (int) vads0 + " vads");
            helper.assertTrue(doel[0], naam + ": the player at range became the target");
            // The boss must end up more than 4 blocks from his start at some point and within 7
            // blocks of the player's spot; with the player 14 blocks away, that means covering at
            // least 7 blocks.
            helper.assertTrue(verst[0] > 4, naam + ": he moved (" + verst[0] + ")");
            helper.assertTrue(dichtst[0] < 7, naam + ": he came at the player at range (closest " + dichtst[0] + ")");
            helper.assertTrue(geraakt[0] > 0, naam + ": he hurt the player standing still");
            // A one-shot would be a single-tick drop as large as the starting vads, so the largest
            // drop must stay below it.
            helper.assertTrue(grootsteKlap[0] < vads0, naam + ": but never a one-shot ("
                    + grootsteKlap[0] + " of " + vads0 + ")");
            // The boss is discarded before success so he does not stay in the level after the
            // test.
            b.discard();
            helper.succeed();
        });
    }

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 400)
    public static void klodderreusVecht(GameTestHelper helper) {
        vloer(helper);
        // Player 14 blocks away at level 3, facing a level 3 water boss.
        ServerPlayer p = speler(helper, 14);
        Spelers.zetLevel(p, 3);
        VadsrijkBaas b = zet(helper, KernRegistry.KLODDERREUS.get().create(
                helper.getLevel(), EntitySpawnReason.COMMAND), 3, Element.WATER);
        vecht(helper, b, p, "klodderreus");
    }

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 400)
    public static void koningVecht(GameTestHelper helper) {
        vloer(helper);
        // This boss gets the widest gap, 16 blocks, with player and boss both at level 8.
        ServerPlayer p = speler(helper, 16);
        Spelers.zetLevel(p, 8);
        VadsrijkBaas b = zet(helper, BazenRegistry.KONING_KLODDER.get().create(
                helper.getLevel(), EntitySpawnReason.COMMAND), 8, Element.WATER);
        vecht(helper, b, p, "koning");
    }

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 400)
    public static void opperzwamVecht(GameTestHelper helper) {
        vloer(helper);
        ServerPlayer p = speler(helper, 14);
        Spelers.zetLevel(p, 18);
        // The boss is one level above the level 18 player and uses the nature element.
        VadsrijkBaas b = zet(helper, BazenRegistry.OPPERZWAM.get().create(
                helper.getLevel(), EntitySpawnReason.COMMAND), 19, Element.NATUUR);
        vecht(helper, b, p, "opperzwam");
    }

    @GuhTest(template = "empty", batch = "vadsrijk_bazen_gevecht_creatief", timeoutTicks = 200)
    public static void creatiefEnBuitenArena(GameTestHelper helper) {
        vloer(helper);
        // Een speler in creatief binnen de arena
        ServerPlayer c = GuhMockPlayer.of(helper);
        c.setGameMode(GameType.CREATIVE);
        BlockPos o = helper.absolutePos(BlockPos.ZERO);
        c.snapTo(o.getX() + 0.5 + 12, o.getY() + 1, o.getZ() + 0.5);

        VadsrijkBaas b = zet(helper, KernRegistry.KLODDERREUS.get().create(
                helper.getLevel(), EntitySpawnReason.COMMAND), 3, Element.WATER);

        // Een overlevende speler ver buiten de arena
        ServerPlayer ver = speler(helper, 0);
        // Only the creative player and the distant survivor count for the boss; `ver` is first
        // placed at the origin and then moved.
        b.testFilter = x -> x == c || x == ver;
        // 40 blok afstand
        ver.snapTo(o.getX() + 0.5, o.getY() + 1, o.getZ() + 0.5 + 40);
        Vec3 start = b.position();

        boolean[] doelC = {false};
        // Samples ticks 1 to 149, latching whether the creative player was ever targeted.
        for (int t = 1; t < 150; t++) {
            helper.runAfterDelay(t, () -> {
                doelC[0] |= b.doel() == c;
                // Logs only on boss ticks divisible by 20, about once a second.
                if (b.tickCount % 20 == 0) {
                    System.out.println("[gevecht] creatief: doel="
                            + (b.doel() == null ? "-" : (b.doel() == c ? "c" : "ander"))
                            + " c=" + c.position() + " creatief=" + c.isCreative()
                            + " vechters=" + b.vechters().size()
                            + " boss=" + b.position());
                }
            });
        }
        helper.runAfterDelay(5, () -> {
            // Een hit van die afstand doet niets
            double v = b.vads();
            // A ranged hit of 50 from the survivor 40 blocks away; the boss's vads must stay
            // exactly equal, since the check uses `==`.
            Schade.doe(new Schade.Klap(ver, b, 50, Element.GEEN,
                    Schade.Soort.AFSTAND, false, "test"));
            helper.assertTrue(b.vads() == v, "a hit from 40 blocks away does nothing (" + v + " -> " + b.vads() + ")");
        });
        // Checked at tick 150, after the last sample and within the 200-tick timeout.
        helper.runAfterDelay(150, () -> {
            helper.assertTrue(doelC[0], "the creative player became his target (nobody else in the fight)");
            helper.assertTrue(b.position().distanceTo(start) > 4,
                    "and he jumped at them (" + b.position().distanceTo(start) + ")");
            b.discard();
            helper.succeed();
        });
    }

    // -- De tempeldeur (hq11) -----------------------------------------------

    @GuhTest(template = "empty", batch = BATCH)
    public static void tempeldeurPoort(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);

        Spelers.zetLevel(p, 10);
        // `waaromDicht` gives a reason key while the door stays shut and null when it may open;
        // level 10 gets the too-low key.
        helper.assertTrue("vadsrijk.bazen.tempel.te_laag".equals(Zwamtempel.waaromDicht(p)),
                "level 10: too low");
        helper.assertTrue(!Zwamtempel.MAG_NAAR_BINNEN.test(p), "level 10 may not open the temple");

        // Level 16 zonder de tempelquest: eerst het verhaal
        Spelers.zetLevel(p, 16);
        helper.assertTrue("vadsrijk.bazen.tempel.verhaal".equals(Zwamtempel.waaromDicht(p)),
                "level 16 without the temple quest: the story first (" + Zwamtempel.waaromDicht(p) + ")");

        // Creatief is geen uitzondering
        p.setGameMode(GameType.CREATIVE);
        // Creative mode does not bypass the level and quest check.
        helper.assertTrue(!Zwamtempel.MAG_NAAR_BINNEN.test(p), "creative is no exception");
        p.setGameMode(GameType.SURVIVAL);

        // Vanaf level 18 altijd open
        Spelers.zetLevel(p, 18);
        // At level 18 both the reason check and `MAG_NAAR_BINNEN` must agree that the door is
        // open.
        helper.assertTrue(Zwamtempel.waaromDicht(p) == null && Zwamtempel.MAG_NAAR_BINNEN.test(p),
                "level 18: a click always opens it (g-ux rule)");

        // Level 17 zonder de quest: nog niet
        Spelers.zetLevel(p, 17);
        // Dropping the same player back to 17 after 18 checks that the answer follows the current
        // level, not an earlier result.
        helper.assertTrue("vadsrijk.bazen.tempel.verhaal".equals(Zwamtempel.waaromDicht(p)),
                "level 17 without the quest: not yet");

        // Het voorterrein van de deur
        helper.assertTrue(Zwamtempel.bijDeur(BazenPlekken.TEMPELDEUR_MIN)
                && Zwamtempel.bijDeur(BazenPlekken.TEMPELDEUR_VOOR)
                && !Zwamtempel.bijDeur(BazenPlekken.TEMPELDEUR_VOOR.south(12)),
                "the door area");
        helper.succeed();
    }

    /**
     * Een dichte deur gaat weer open door een klik of door ernaartoe te lopen,
     * en een dichte deur houdt het "open-tot" niet in leven.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void tempeldeurGaatWeerOpen(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        // Clears any door state left by earlier tests, since the door state is shared within the
        // level.
        Zwamtempel.deurVergeet(sl);

        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        Spelers.zetLevel(p, 18);

        Quest hq11 = Quests.van("hq11_opperzwam");
        // The quest's level must be at most 18, so the player here can always open the door while
        // he has it.
        helper.assertTrue(hq11 != null && hq11.lv() <= 18, "hq11 never needs more than the always-open level");
        Questlog.neemAan(p, hq11);

        BlockPos voor = BazenPlekken.TEMPELDEUR_VOOR;
        // The player stands 40 blocks south of the door front, so only the ceremony and the click
        // act, not proximity.
        p.snapTo(voor.getX() + 0.5, voor.getY(), voor.getZ() + 40.5);
        long nu = sl.getGameTime();
        Zwamtempel.ceremonie(sl, nu);
        helper.assertTrue(Zwamtempel.deurStaatOpen(), "the ceremony opens the door");

        // Dicht, terwijl het "open-tot" blijft staan
        WereldDeuren.sluit(sl, "zwamtempel");
        // Shutting through `WereldDeuren` leaves `deurOpenTot` positive, so the later steps start
        // from a shut door with the window still set.
        helper.assertTrue(!Zwamtempel.deurStaatOpen() && Zwamtempel.deurOpenTot() > 0,
                "the bug state: shut, but the window still open");

        // Een klik op de dichte deur opent hem weer
        helper.assertTrue(Zwamtempel.klikDeurIn(sl, p, BazenPlekken.TEMPELDEUR_MIN.offset(6, 2, 0)),
                "the click is handled");
        helper.assertTrue(Zwamtempel.deurStaatOpen(), "a click on the shut door opens it again");
        // Step index 0 of the quest is the door click.
        helper.assertTrue(Questlog.doelKlaar(p, hq11, 0), "hq11 step 1 (click the big door) counts");

        // Naar de dichte deur lopen opent hem ook weer
        WereldDeuren.sluit(sl, "zwamtempel");
        p.snapTo(voor.getX() + 0.5, voor.getY(), voor.getZ() + 0.5 + 3);
        // Three blocks from the front, with the time 1200 ticks after the ceremony, proximity
        // alone reopens the door.
        Zwamtempel.deur(sl, nu + 1200);
        helper.assertTrue(Zwamtempel.deurStaatOpen(), "walking up to the shut door opens it again");

        // Een dichte deur mag geen open-tot laten staan
        WereldDeuren.sluit(sl, "zwamtempel");
        p.snapTo(voor.getX() + 0.5, voor.getY(), voor.getZ() + 0.5 + 10);
        // Ten blocks away and one tick past the window, the update must leave the window below
        // zero.
        Zwamtempel.deur(sl, Zwamtempel.deurOpenTot() + 1);
        helper.assertTrue(Zwamtempel.deurOpenTot() < 0, "a shut door never keeps the open window alive");

        // Een latere klik opent hem weer, met de ceremonie
        p.snapTo(voor.getX() + 0.5, voor.getY(), voor.getZ() + 40.5);
        // From 40 blocks away the click still opens the door and starts a new window through the
        // ceremony.
        Zwamtempel.klikDeurIn(sl, p, BazenPlekken.TEMPELDEUR_MIN.offset(6, 2, 0));
        helper.assertTrue(Zwamtempel.deurStaatOpen() && Zwamtempel.deurOpenTot() > 0,
                "a later click opens it with the ceremony");

        // Clears the door state and the player's quest log so later tests start fresh.
        Zwamtempel.deurVergeet(sl);
        Questlog.wisAlles(p);
        helper.succeed();
    }
}
