/*
 * Game tests for the "guhvatar_water" story line: the step chain and its per-player counters,
 * Koh's stand-still test, the mist walls, the boemerang and related aiming checks, and the
 * per-step hints. Each test builds mock players with speler, jumps their story to a chosen step
 * with E2VerhaalDev.zetTot, then either asserts at once and calls succeed, or polls inside
 * succeedWhen, whose lambda is re-run every tick until it returns without a failed assertion.
 * Tests set static fields (E2H2Water.TEST, Geestreis.OVERAL) that stay set afterwards. Each test
 * ends by passing its players to weg.
 */
package nl.qualero.guhs.feature.einde2.h2water;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.geestenwereld.Geestenwereld;
import nl.qualero.guhs.feature.einde2.geestwezens.E2GeestWezensFeature;
import nl.qualero.guhs.feature.einde2.geestwezens.KohEntity;
import nl.qualero.guhs.feature.einde2.verhaal.E2Verhaal;
import nl.qualero.guhs.feature.einde2.verhaal.E2VerhaalDev;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModItems;

/**
 * Tests voor hoofdstuk 2, De Waterstam.
 */
public class E2H2WaterGameTests {
    /**
     * Batch name under which all tests of this class are grouped.
     */
    private static final String BATCH = "einde2_h2_water";
    /**
     * Structure template used by every test here.
     */
    private static final String EMPTY = "empty";

    // ====================================================================
    // Hulpen
    // ====================================================================

    private static ServerPlayer speler(GameTestHelper helper, int x, int z) {
        // The inventory is cleared so later item counts start from zero. The player is placed at
        // the centre of the test-relative block (x, 2, z); for example speler(helper, 2, 2) stands
        // at the middle of the absolute block for (2, 2, 2).
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        p.getInventory().clearContent();
        BlockPos at = helper.absolutePos(new BlockPos(x, 2, z));
        p.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        p.setOnGround(true);
        return p;
    }

    /**
     * Posts the post-tick event straight onto the NeoForge bus, so handlers subscribed to it run
     * for the mock player without the server ticking it.
     */
    private static void tik(ServerPlayer p) {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
    }

    /**
     * For each player, E2H2Water.wis is called while the player is still in the level, and only
     * then is the player removed with DISCARDED.
     */
    private static void weg(GameTestHelper helper, ServerPlayer... ps) {
        for (ServerPlayer p : ps) {
            E2H2Water.wis(p);
            helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
        }
    }

    /** Legt de kopie van de Waterstam zo dat de aankomstplek van de speler op (2, 2, 2) van de test valt. */
    private static E2H2Water.Oord kopie(GameTestHelper helper) {
        // The offset is the test's absolute (2, 2, 2) minus the marker's position, so the marker
        // lands on that block. For example, a marker at (10, 40, 20) and an absolute (102, 62,
        // 202) give an offset of (92, 22, 182).
        Plekken.Plek a = Plekken.plek("noordelijke_waterstam", "aankomst_speler");
        helper.assertTrue(a != null, "the Waterstam's markers are in the jar");
        E2H2Water.Oord o = new E2H2Water.Oord(helper.getLevel(), helper.absolutePos(new BlockPos(2, 2, 2))
                .subtract(a.pos()));
        // Stored in a static field read by E2H2Water; no test here resets it.
        E2H2Water.TEST = o;
        return o;
    }

    // ====================================================================
    // Tests
    // ====================================================================

    /**
     * De hele hoofdstuk-keten: stappen en tellers per speler, en de beloning maar één keer.
     */
    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 200)
    public static void einde2H2WaterKeten(GameTestHelper helper) {
        Verhaallijn lijn = E2H2Water.lijn();

        // The copy is placed before the players are made, because the binnen check below depends
        // on it.
        kopie(helper);
        ServerPlayer p = speler(helper, 2, 2);
        ServerPlayer vriend = speler(helper, 3, 2);

        // The two players start at different steps (0 and 1), so the test can show that one
        // player's progress never moves the other's.
        E2VerhaalDev.zetTot(p, "guhvatar_water", 0);
        E2VerhaalDev.zetTot(vriend, "guhvatar_water", 1);

        // Achttien stappen, geregistreerd als guhvatar_water
        helper.assertTrue(lijn.stappen() == 18 && E2H2Water.STAPNAMEN.size() == 19
                && lijn.aanDeBeurt(p) && E2Verhaal.lijn("guhvatar_water") == lijn
                && E2Verhaal.structuurVan("guhvatar_water").equals("noordelijke_waterstam"),
                "eighteen steps, registered as guhvatar_water");

        helper.assertTrue(E2H2Water.binnen(p) && E2H2Water.binnen(vriend), "both stand in the copy");

        // One-element array because the lambda needs a mutable phase and may only capture
        // effectively final locals.
        int[] fase = {0};
        helper.succeedWhen(() -> {
            // Elke tik: speler-tick en de secondetaak voor beide spelers
            tik(p);
            tik(vriend);
            E2H2Water.seconde(p);
            E2H2Water.seconde(vriend);

            switch (fase[0]) {
                case 0 -> {
                    // By the first retry, the card and arrival scene have already moved p from
                    // step 0 to step 1.
                    helper.assertTrue(lijn.stap(p) == 1, "card + arrival scene: step 1");
                    helper.assertTrue(E2H2Water.pakguh(p), "Pakguh's scene starts");
                    fase[0] = 1;
                    // Deliberate failure: succeedWhen retries on the next tick, when phase 1 runs
                    // with Pakguh's scene underway.
                    helper.fail("next: Pakguh's scene");
                }
                case 1 -> {
                    helper.assertTrue(lijn.stap(p) == 2, "after Pakguh's scene: the whip");

                    // Vijf doelen, elk twee keer geraakt
                    for (int i = 1; i <= 5; i++) {
                        // Each target is hit twice, and after all five the step is exactly 3, so a
                        // repeated hit on the same target does not move the story twice.
                        E2H2Water.doelGeraakt(p, i);
                        E2H2Water.doelGeraakt(p, i);
                    }
                    helper.assertTrue(lijn.stap(p) == 3, "five targets: the waves");

                    // Drie golven; die van de vriend telt niet mee
                    E2H2Water.golfGemaakt(p);
                    // The friend's wave falls between p's two waves; p's counter still reads 2
                    // afterwards, so it only counts p's own waves.
                    E2H2Water.golfGemaakt(vriend);
                    E2H2Water.golfGemaakt(p);
                    helper.assertTrue(lijn.stap(p) == 3 && lijn.teller(p, "golven") == 2, "two waves");
                    E2H2Water.golfGemaakt(p);
                    helper.assertTrue(lijn.stap(p) == 4, "three waves: the ice bridge");

                    helper.assertTrue(lijn.stap(vriend) == 1
                            && lijn.teller(vriend, "golven") == 0,
                            "the friend is still at Pakguh: nothing of the other's story moved theirs");

                    // Naar de laatste stap en afronden
                    E2VerhaalDev.zetTot(p, "guhvatar_water", 17);
                    E2H2Water.klaar(p);
                    // The second klaar call is checked below: each reward count must still be
                    // exactly 1.
                    E2H2Water.klaar(p); // tweede keer mag niets extra geven

                    helper.assertTrue(lijn.klaar(p) && E2Verhaal.vlag(p, "guhvatar_water", "geleerd")
                                    && E2Verhaal.elementGeleerd(p, Einde2Ids.Element.WATER)
                                    && E2Verhaal.ontgrendeld(p, "ba_sing_guh"),
                            "done: water learnt, Ba Sing Guh open");
                    helper.assertTrue(GuhQuests.count(p, E2H2WaterFeature.BOEMERANG.get()) == 1
                            && GuhQuests.count(p, ModItems.clothingItem(GuhClothes.WATERSTAM_PARKA)) == 1
                            && GuhQuests.count(p, ModItems.clothingItem(GuhClothes.BLAUWE_GEEST_MASKER)) == 1,
                            "the rewards, once");
                    weg(helper, p, vriend);
                    // Phase 2 reaches the empty default branch, so the next retry returns normally
                    // and the test succeeds.
                    fase[0] = 2;
                }
                default -> {
                }
            }
        });
    }

    /**
     * Koh's test, stap 12: bewegen of springen laat je falen zonder kosten; stilstaan brengt je
     * naar de Hemelvijver.
     */
    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 400)
    public static void einde2H2WaterKoh(GameTestHelper helper) {
        Verhaallijn lijn = E2H2Water.lijn();

        // The three players stand three blocks apart, and each is given one behaviour: standing
        // still, moving, or jumping.
        ServerPlayer stil = speler(helper, 2, 2);
        ServerPlayer beweeg = speler(helper, 5, 2);
        ServerPlayer spring = speler(helper, 8, 2);

        // De test mag overal lopen, ook buiten de Geestenwereld
        Geestreis.OVERAL = true;

        for (ServerPlayer p : List.of(stil, beweeg, spring)) {
            E2VerhaalDev.zetTot(p, "guhvatar_water", 12);
            // Five knabbels are given so the check at round 40 can show that failing took none of
            // them.
            p.getInventory().add(new ItemStack(ModItems.KAAS_KNABBELS.get(), 5)); // falen mag hier niets van afnemen
            Geestreis.start(p, 0);
            helper.assertTrue(Geestreis.bezig(p), "the test runs");
        }

        // The target sits 1.5 blocks along +x from the mover's start, far enough to count as
        // moving.
        Vec3 weg = beweeg.position().add(1.5, 0, 0);
        int[] tik = {0};
        // Once a message is set here it is never cleared, so every later retry fails with it until
        // the 400-tick timeout.
        String[] mis = {null};
        helper.succeedWhen(() -> {
            // Counts retries of the lambda, which happen once per tick, and drives the timed
            // events below.
            tik[0]++;
            for (ServerPlayer p : List.of(stil, beweeg, spring)) {
                // Geestreis is ticked by hand for every player on each retry, including those
                // whose test has already ended.
                Geestreis.tick(p);
            }
            if (tik[0] == 20) {
                // Anderhalf blok opzij: bewegen
                beweeg.snapTo(weg.x, weg.y, weg.z);
            }
            if (tik[0] == 30) {
                // De sprong-emotie telt als springen
                Geestreis.emotie(spring, "spring");
            }
            // Round 40 comes after both the move (round 20) and the jump (round 30), so both
            // should have failed by now, still at step 12, while the still player is still in the
            // test.
            if (tik[0] == 40) {
                // Beweeg en spring zijn gezakt, stil zit er nog in
                if (Geestreis.bezig(beweeg) || lijn.stap(beweeg) != 12) {
                    mis[0] = "moved: should have failed and stayed at Koh's step";
                } else if (Geestreis.bezig(spring) || lijn.stap(spring) != 12) {
                    mis[0] = "jumped: should have failed and stayed at Koh's step";
                } else if (GuhQuests.count(beweeg, ModItems.KAAS_KNABBELS.get()) != 5
                        || beweeg.getHealth() < beweeg.getMaxHealth()) {
                    mis[0] = "failing must cost nothing";
                } else if (!Geestreis.bezig(stil)) {
                    mis[0] = "the still one should still be in the test";
                }
            }
            if (mis[0] != null) {
                helper.fail(mis[0]);
                return;
            }
            // This retry succeeds only once the still player has left the test and reached step
            // 13.
            helper.assertTrue(lijn.stap(stil) == 13 && !Geestreis.bezig(stil),
                    "stood still: on to the Hemelvijver");
            // Niet vóór het einde van de test
            helper.assertTrue(tik[0] >= 240, "not before the test is over");

            weg(helper, stil, beweeg, spring);
        });
    }

    /**
     * De nevelwanden van stap 12 en 13, en Koh die de speler aankijkt.
     */
    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 100)
    public static void einde2H2WaterNevelEnKoh(GameTestHelper helper) {
        // Welke wanden per stap dicht zijn
        List<Geestnevel.Nevel> koh = Geestnevel.dicht(12);
        List<Geestnevel.Nevel> vijver = Geestnevel.dicht(13);
        // At step 12 all four walls, including the Lotus wall at Koh, must be among the closed
        // ones.
        helper.assertTrue(koh.containsAll(List.of(Geestnevel.LOTUS, Geestnevel.VIJVER,
                        Geestnevel.THEE, Geestnevel.LOTUS_KOH)),
                "at Koh's step the paths north, east and south-east of the start islet are closed, "
                        + "and the Lotus path at Koh");
        helper.assertTrue(!vijver.contains(Geestnevel.VIJVER) && vijver.contains(Geestnevel.LOTUS)
                        && vijver.contains(Geestnevel.THEE),
                "at the Hemelvijver's step the way east opens, the others stay closed");
        // Steps 11, 14 and 18 give empty lists, so walls exist only at steps 12 and 13.
        helper.assertTrue(Geestnevel.dicht(11).isEmpty() && Geestnevel.dicht(14).isEmpty()
                        && Geestnevel.dicht(18).isEmpty(),
                "no walls at any other step, nor after the chapter");

        // Elke wand: het midden ligt binnen, het punt aan de open zijde erbuiten
        for (Geestnevel.Nevel n : Geestnevel.ALLE) {
            Vec3 m = n.midden();
            // buiten gives a point just past the wall's open side, starting from its middle.
            Vec3 uit = n.buiten(m);
            // A squared length above 0.9 means the push-back direction has a length of about 0.95
            // or more, so it is not a zero vector.
            helper.assertTrue(n.binnen(m) && !n.binnen(uit) && n.terug().lengthSqr() > 0.9,
                    n.id() + ": a box with an open side to push towards");
            // diepte's sign gives the side: positive inside the wall, negative outside it.
            helper.assertTrue(n.diepte(m) > 0 && n.diepte(uit) < 0,
                    n.id() + ": the middle is inside, the spot at the open side outside");
        }

        // Koh naast de speler zetten
        ServerLevel level = helper.getLevel();
        ServerPlayer p = speler(helper, 2, 6);
        E2VerhaalDev.zetTot(p, "guhvatar_water", 12);
        // Koh is created by hand and placed six blocks along x from the player and four along z,
        // so the turn below has a clear angle to check.
        KohEntity k = E2GeestWezensFeature.KOH.get().create(level, EntitySpawnReason.COMMAND);
        BlockPos kp = helper.absolutePos(new BlockPos(8, 2, 2));
        k.snapTo(kp.getX() + 0.5, kp.getY(), kp.getZ() + 0.5, 0, 0);
        level.addFreshEntity(k);

        Geestreis.OVERAL = true;
        Geestreis.start(p, 0);
        // Right after the test starts, Koh must already be standing still and staring, before any
        // tick of its own.
        helper.assertTrue(k.kijktStrak() && k.stil(), "the test begins: Koh stands still and looks at the player");
        // A single tick must be enough for Koh to turn fully.
        k.tick(); // één tik om zich te draaien
        // Lichaam en hoofd moeten na één tik naar de speler wijzen
        float naar = (float) Math.toDegrees(Math.atan2(p.getZ() - k.getZ(), p.getX() - k.getX())) - 90f;
        // Minecraft yaw is atan2(dz, dx) in degrees minus 90. With the player at (2.5, 6.5) and
        // Koh at (8.5, 2.5), dx = -6 and dz = 4, giving 146.3 - 90 = 56.3 degrees. wrapDegrees
        // makes angles such as 359 and -1 compare as 2 degrees apart, and the tolerance is 1
        // degree.
        helper.assertTrue(Math.abs(Mth.wrapDegrees(k.getYRot() - naar)) < 1f
                        && Math.abs(Mth.wrapDegrees(k.getYHeadRot() - naar)) < 1f,
                "body and head turned to the player");

        // Failing by movement ends the test, which must release Koh's stare.
        Geestreis.faal(p, "beweeg");
        // Na het falen kijkt Koh niet meer strak
        helper.assertTrue(!k.kijktStrak(), "after the test Koh may look round again");

        // Op stap 14 wacht het sluipen op de scène met de vis aan boord
        E2VerhaalDev.zetTot(p, "guhvatar_water", 14);
        // Forgetting the scene makes it count as unseen, so wachtOpVis is tested in the state
        // before the fish is aboard.
        Cutscenes.vergeet(p, E2H2WaterScenes.VIS_AAN_BOORD.id());
        helper.assertTrue(E2H2Water.wachtOpVis(p, 14) && !E2H2Water.wachtOpVis(p, 9),
                "the sneak for the fish waits for the scene that says the fish is aboard");

        // Koh is discarded by hand because it was added outside any helper spawn call.
        k.discard();
        weg(helper, p);
        helper.succeed();
    }

    /**
     * De boemerang komt terug met wat hij raakte; daarnaast de zweep, de kegel van een bewaker
     * en de ijsbrug.
     */
    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 200)
    public static void einde2H2WaterBoemerang(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer p = speler(helper, 2, 2);
        // Yaw 0 with pitch 0 looks straight along +z, toward the knabbel two blocks ahead.
        p.setYRot(0f);            // kijk naar +z, in blokcoördinaten
        p.setXRot(0f);
        p.getInventory().add(new ItemStack(E2H2WaterFeature.BOEMERANG.get()));

        // Een stapel knabbels recht voor de speler
        BlockPos at = helper.absolutePos(new BlockPos(2, 3, 4));
        // The stack floats at the same height as the boemerang's launch point (eye height minus
        // 0.1), so it lies right in the flight line.
        ItemEntity knabbel = new ItemEntity(level, at.getX() + 0.5, p.getEyeY() - 0.1,
                at.getZ() + 0.5, new ItemStack(ModItems.KAAS_KNABBELS.get(), 3));
        // With no motion, no gravity and no pickup delay, the stack stays on the line and can be
        // collected the moment it is touched.
        knabbel.setDeltaMovement(Vec3.ZERO);
        knabbel.setNoGravity(true);
        knabbel.setNoPickUpDelay();
        level.addFreshEntity(knabbel);

        // Gooi 'm recht vooruit
        BoemerangEntity b = new BoemerangEntity(level, p);
        b.setPos(p.getX(), p.getEyeY() - 0.1, p.getZ());
        // Pitch 0, yaw 0, no roll offset, speed 1.0 and no spread: a straight throw along +z.
        b.shootFromRotation(p, 0f, 0f, 0f, 1.0f, 0f);
        level.addFreshEntity(b);

        // De zweep en de kegel van een bewaker, los van de wereld
        Vec3 oog = new Vec3(0, 1.6, 0);
        Vec3 zuid = new Vec3(0, 0, 1);
        // The three points test each limit in turn: slightly off-centre at 6 blocks ahead is a
        // hit; (4, 4), at 45 degrees to the side, is a miss; 12 blocks straight ahead is beyond
        // reach.
        helper.assertTrue(E2H2WaterKrachten.geraakt(oog, zuid, new Vec3(0.5, 1.8, 6))
                        && !E2H2WaterKrachten.geraakt(oog, zuid, new Vec3(4, 1.6, 4))
                        && !E2H2WaterKrachten.geraakt(oog, zuid, new Vec3(0, 1.6, 12)),
                "the whip hits straight ahead within reach only");
        // With a range of 6.5, a point 4 blocks behind is unseen. With the sneak range of 3.6, a
        // point 5.5 blocks ahead is unseen. A guard at yaw 90 faces -x, so it sees (-4, 1.6, 0).
        helper.assertTrue(Sluipen.inKegel(oog, 0f, new Vec3(0.5, 1.6, 4), 6.5)
                        && !Sluipen.inKegel(oog, 0f, new Vec3(0, 1.6, -4), 6.5)
                        && !Sluipen.inKegel(oog, 0f, new Vec3(0, 1.6, 5.5), 3.6)
                        && Sluipen.inKegel(oog, 90f, new Vec3(-4, 1.6, 0), 6.5),
                "a guard sees ahead in its cone, not behind it, less far at a sneak");

        // The 18 positions match the message's 6 long times 3 wide.
        helper.assertTrue(E2H2WaterKrachten.brug(new BlockPos(150, 36, 87), new BlockPos(157, 36, 87)).size() == 18,
                "the ice bridge: 6 long, 3 wide");

        // Wacht tot de boemerang terug is
        helper.succeedWhen(() -> {
            // The boemerang entity no longer being alive is taken as having returned to the
            // player.
            helper.assertTrue(!b.isAlive(), "the boemerang is back");
            // The failure message includes the knabbel's state and the boemerang's and player's
            // positions, to show where the flight went wrong.
            helper.assertTrue(GuhQuests.count(p, ModItems.KAAS_KNABBELS.get()) == 3,
                    "it brought the knabbels it touched (the knabbel "
                            + (knabbel.isAlive() ? "still lies at " + knabbel.position()
                            : "is gone")
                            + ", the boemerang ended at " + b.position()
                            + ", the player stands at " + p.position() + ")");
            helper.assertTrue(GuhQuests.count(p, E2H2WaterFeature.BOEMERANG.get()) == 1,
                    "the boemerang itself was never used up");
            // No item entity may remain within 20 blocks of the test origin, so the picked-up
            // stack was not dropped again.
            helper.assertTrue(helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                    new AABB(helper.absolutePos(BlockPos.ZERO)).inflate(20)).isEmpty(),
                    "nothing left lying about");
            weg(helper, p);
        });
    }

    /**
     * Elke stap heeft een hint met tekst en baken.
     */
    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 60)
    public static void einde2H2WaterHints(GameTestHelper helper) {
        // Steps 1 to 17 must each have a hint; step 0 is checked separately below.
        for (int stap = 1; stap < 18; stap++) {
            StapHint.Hint h = StapHint.hint("guhvatar_water", stap);
            helper.assertTrue(h != null && h.tekst() != null
                            && h.tekst().startsWith("gui.guhs.einde2_h2_water.hint.") && h.bakenAan(),
                    "step " + stap + ": a hint with a text and a marker");
            // GameTestHelper.assertTrue throws on failure, so this line is reached only with a
            // non-null hint. The look scene is optional.
            if (h.kijk() != null) {
                // A duration of 64 ticks is 3.2 seconds at 20 ticks per second.
                helper.assertTrue(h.kijk().id().startsWith("einde2_h2_water_kijk_") && h.kijk().duur() == 64,
                        "step " + stap + ": its own look scene of 3.2 s");
            }
            // Koh en de Hemelvijver zijn de enige plekken in de Geestenwereld; de rest in het Guheinde
            boolean geest = stap == 12 || stap == 13;
            // The hint's target is in the Geestenwereld exactly when the step is 12 or 13, while
            // the resume target is in the Guheinde for every step.
            helper.assertTrue(
                    (h.doel().dim() == Geestenwereld.DIM) == geest
                            && h.terugDoel().dim() == GuheindeFeature.GUHEINDE,
                    "step " + stap + ": the Geestenwereld only for Koh and the Hemelvijver; "
                            + "resume always in the Guheinde");
        }
        helper.assertTrue(StapHint.hint("guhvatar_water", 0) == null,
                "the arrival: Appa's landing spot (kern's default)");
        // For steps 17 and 12, the hint is not switched on when the step starts.
        helper.assertTrue(!StapHint.hint("guhvatar_water", 17).bijStartAan()
                        && !StapHint.hint("guhvatar_water", 12).bijStartAan(),
                "the storm and Koh show their hint themselves (after the scene of Zuka, after the soul arrived)");
        helper.assertTrue(H2Hints.KIJK.length == 14, "fourteen look scenes");

        // Na Pakguh wacht de hint van de zweep op zijn beurt
        ServerPlayer p = speler(helper, 2, 2);
        E2VerhaalDev.zetTot(p, "guhvatar_water", 1);
        E2H2Water.naPakguh(p);
        // naPakguh moves the player to step 2 and leaves that step's hint queued under the
        // player's UUID as "guhvatar_water/2".
        helper.assertTrue(E2H2Water.lijn().stap(p) == 2
                        && "guhvatar_water/2".equals(StapHint.wacht(p.getUUID())),
                "after Pakguh the whip's hint waits for its turn");
        // The queued hint is keyed by UUID and is cleared before the player is removed.
        StapHint.vergeet(p.getUUID());
        weg(helper, p);
        helper.succeed();
    }
}
