/*
 * Game tests that drive the winter story code directly with a mock server player and a test level.
 * The first test checks which chapters each phase opens and how board card text is cleaned. It
 * also checks that Sint steps advance one at a time in order and that finishing hands out the
 * reward only once. The second checks where the Christmas tree cards hang, that the horse trail
 * ends near its hiding anchor, that the hidden Ozovads exists only in Sint time, and that Anthony
 * avoids water. Both tests undo what they change, the player's Sint progress and the spawned NPC,
 * before succeeding.
 */
package nl.qualero.guhs.feature.guhwinter.verhaal;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.guhwinter.GuhwinterFase;
import nl.qualero.guhs.feature.guhwinter.npc.GuhwinterNpcs;
import nl.qualero.guhs.feature.guhwinter.npc.NpcDefs;
import nl.qualero.guhs.feature.guhwinter.npc.NpcFase;
import nl.qualero.guhs.feature.guhwinter.plein.GuhwinterAnkers;
import nl.qualero.guhs.feature.guhwinter.tekenen.KerstboomTekeningen;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Gametests voor het winterverhaal: hoofdstukken per fase, het prikbord en de plekken bij de
 * kerstboom.
 */
public class GuhwinterVerhaalGameTests {

    /**
     * Puts both tests in the same batch.
     */
    private static final String BATCH_NAME = "guhwinter_verhaal";

    /**
     * Welke hoofdstukken in welke fase open zijn, het opschonen van kaartjes en de stappen van het
     * Sint-hoofdstuk met zijn beloning.
     */
    @GuhTest(template = "empty", batch = BATCH_NAME)
    public static void stappenEnFasen(GameTestHelper helper) {
        var sint = WinterVerhaal.Hoofdstuk.SINT;
        var kerst = WinterVerhaal.Hoofdstuk.KERST;
        var oud = WinterVerhaal.Hoofdstuk.OUDJAAR;
        helper.assertTrue(
                sint.open(GuhwinterFase.VOOR)
                        && sint.open(GuhwinterFase.SINT)
                        && sint.open(GuhwinterFase.KERST)
                        && sint.open(GuhwinterFase.OUDJAAR),
                "the Sint chapter is open all event long (late joiners too)");
        // Kerst is closed up to and including PAKJESAVOND and open from KERST on.
        helper.assertTrue(
                !kerst.open(GuhwinterFase.SINT)
                        && !kerst.open(GuhwinterFase.PAKJESAVOND)
                        && kerst.open(GuhwinterFase.KERST)
                        && kerst.open(GuhwinterFase.OUDJAAR),
                "Kerst from 6 December");
        helper.assertTrue(
                !oud.open(GuhwinterFase.KERST) && oud.open(GuhwinterFase.OUDJAAR),
                "Oud & Nieuw from 26 December");
        // Every chapter, not only the three above, must be closed in AFGELOPEN.
        for (var h : WinterVerhaal.Hoofdstuk.values()) {
            helper.assertFalse(h.open(GuhwinterFase.AFGELOPEN), h + " is closed from 3 January");
        }

        // het bord
        helper.assertTrue(
                Voornemens.schoon("  \u00a7cMeer   OV\n ").equals("Meer OV"),
                "colour codes, runs of spaces and newlines go");
        // schoon stops counting at MAX, so 200 'x' characters come out as exactly 80.
        helper.assertTrue(Voornemens.schoon("x".repeat(200)).length() == 80, "a card is at most 80 characters");
        // Whitespace only sets the pending space once text exists, so input of nothing but
        // whitespace yields "".
        helper.assertTrue(Voornemens.schoon(" \n\t ").isEmpty(), "an empty card stays empty");

        var p = helper.makeMockServerPlayerInLevel();
        // Clears any earlier Sint progress so the step counts below start from a known state.
        WinterVerhaal.SINT.wis(p);
        helper.assertTrue(WinterVerhaal.SINT.stap(p) == 0, "a new player starts at the intocht");
        // verder(p, n) succeeds only when the current step equals n: from 0 it moves to 1,
        // repeating 0 fails, and 2 is refused while at 1.
        helper.assertTrue(WinterVerhaal.SINT.verder(p, 0) && WinterVerhaal.SINT.stap(p) == 1, "intocht -> Ozovads");
        helper.assertFalse(WinterVerhaal.SINT.verder(p, 0), "a step is never done twice");
        helper.assertFalse(WinterVerhaal.SINT.verder(p, 2), "no skipping ahead");

        // Setting the step to the chapter's step count marks it done, which must already have
        // given exactly one Pakjesstapel.
        WinterVerhaal.SINT.zet(p, WinterVerhaal.Hoofdstuk.SINT.stappen);
        helper.assertTrue(WinterVerhaal.SINT.klaar(p), "the chapter is done");
        helper.assertTrue(
                GuhQuests.count(p, VerhaalBlokken.PAKJESSTAPEL_ITEM.get()) == 1, "done: one Pakjesstapel");
        WinterVerhaal.beloon(p, WinterVerhaal.Hoofdstuk.SINT);
        helper.assertTrue(
                GuhQuests.count(p, VerhaalBlokken.PAKJESSTAPEL_ITEM.get()) == 1, "the reward comes only once");

        // opruimen
        WinterVerhaal.SINT.wis(p);
        helper.succeed();
    }

    /**
     * Controles uit de eerste playtestronde: de plekken van de kaartjes bij de kerstboom, het
     * paardenspoor, de verstopte Ozovads en Anthony die water mijdt.
     */
    @GuhTest(template = "empty", batch = BATCH_NAME)
    public static void playtestRonde1(GameTestHelper helper) {
        // 1) kaartjes bij de kerstboom
        var kantAf = KerstboomTekeningen.KANT;
        var max = KerstboomTekeningen.KAARTJES_MAX;
        helper.assertTrue(max >= 20, "room for 20 cards");
        Set<String> plekken = new HashSet<>();
        // Thirty spots, more than KAARTJES_MAX, so the spots past the limit are checked as well.
        for (int i = 0; i < 30; i++) {
            // k holds x, y, z and a yaw; k[1] plus 0.32 is taken as the card's middle height
            // below.
            double[] k = KerstboomTekeningen.plek(i);
            double midden = k[1] + 0.32;
            // Each side puts the card exactly at ±KANT on one axis and within 1.6 (plus a rounding
            // margin) of centre on the other; the yaw must be -90 for west, 0 for north and 180
            // for south.
            boolean west = Math.abs(k[0] + kantAf) < 1e-9 && Math.abs(k[2]) <= 1.6000000010000002 && k[3] == -90.0;
            boolean noord = Math.abs(k[2] + kantAf) < 1e-9 && Math.abs(k[0]) <= 1.6000000010000002 && k[3] == 0.0;
            boolean zuid = Math.abs(k[2] - kantAf) < 1e-9 && Math.abs(k[0]) <= 1.6000000010000002 && k[3] == 180.0;

            helper.assertTrue(
                    west || noord || zuid,
                    "card " + i + " hangs on the west, north or south side, facing outwards: "
                            + Arrays.toString(k));
            // East would be x = KANT, so requiring x below KANT - 0.5 rules it out.
            helper.assertTrue(k[0] < kantAf - 0.5, "card " + i + " is not on the east side (the house wall)");
            helper.assertTrue(
                    i >= 10 || west, "cards 1-10 hang on the west side (the room side)");
            helper.assertTrue(
                    midden > 2.0 && midden < 3.3,
                    "card " + i + " hangs 2-3 blocks above the floor");
            // Cards 11 to KAARTJES_MAX sit on north or south and must stay below 2.5, meaning a
            // single row there.
            helper.assertTrue(
                    i >= max || i < 10 || midden < 2.5,
                    "of the first 20, north and south have one row");
            // Spots are compared at tenths: x = -1.96 gives round(-19.6) = -20, so two spots
            // closer than about 0.1 would clash.
            helper.assertTrue(
                    plekken.add(Math.round(k[0] * 10) + ":" + Math.round(k[1] * 10) + ":" + Math.round(k[2] * 10)),
                    "card " + i + " has a spot of its own");
        }

        // The first card must hang dead centre on the west side (z = 0, yaw -90) with its middle
        // within 0.05 of 2.4.
        var eerste = KerstboomTekeningen.plek(0);
        helper.assertTrue(
                eerste[0] < 0.0
                        && eerste[2] == 0.0
                        && eerste[3] == -90.0
                        && Math.abs(eerste[1] + 0.32 - 2.4) < 0.05,
                "card 1 hangs in the middle of the west side, about 2.4 above the floor "
                        + "(in front of kerstboom_voor)");

        // 2) het paardenspoor: het voorlaatste anker ligt dicht bij de verstopplek
        var spoor = GuhwinterAnkers.reeks("paard_spoor_");
        var verstop = GuhwinterAnkers.zoek("paard_verstop");
        // Skipped when the anchors are absent or the trail has fewer than two points, so a level
        // without them still passes.
        if (verstop != null && spoor.size() >= 2) {
            // Compares the second-to-last trail anchor, not the last, using horizontal distance
            // only, with y left out.
            var eind = spoor.get(spoor.size() - 2).vec();
            var v = verstop.vec();
            helper.assertTrue(
                    Math.hypot(eind.x - v.x, eind.z - v.z) < 6.0, "the end of the trail is close enough to find him");
        }

        // 3) de verstopte Ozovads, alleen in de Sinttijd
        var d = NpcDefs.van("ozovads_verstop");
        helper.assertTrue(
                d != null
                        && d.soort() == NpcDefs.Soort.PAARD
                        && d.in(NpcFase.SINT)
                        && !d.in(NpcFase.KERST)
                        && d.ankers().get(0).anker().equals("npc_ozovads_verstop"),
                "a hiding-spot Ozovads, Sint time only");

        // 4) Anthony loopt niet door water
        var bij = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1, 2, 1)));
        // Spawns Anthony at the bottom centre of block (1, 2, 1) inside the test area.
        var e = GuhwinterNpcs.zet(helper.getLevel(), "anthony", bij, 0f);
        // A negative water malus makes the pathfinder treat water as impassable; a null or non-Mob
        // result fails here too.
        helper.assertTrue(
                e instanceof Mob m && m.getPathfindingMalus(PathType.WATER) < 0f,
                "Anthony never plans a walk through water");
        // Removes the spawned NPC so it does not outlive the test.
        e.discard();
        helper.succeed();
    }
}
