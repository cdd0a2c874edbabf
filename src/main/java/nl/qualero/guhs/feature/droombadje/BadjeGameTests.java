/*
 * GameTest cases for the bath ride, all run in one batch on a shared test garden. One checks that
 * the island template fits the island size limit and that the route data is consistent: each item
 * once, stops in order and before the end, and items within reach. Others check collecting items
 * and the reward from Snoes, and that a placed item block's state decides which kind is picked.
 * The speler helper provides a survival mock player with cleared progress.
 */
package nl.qualero.guhs.feature.droombadje;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.dromen.DroomEilanden;
import nl.qualero.guhs.feature.dromen.DroomVoortgang;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

public class BadjeGameTests {

    private static final String TUIN = "landdiertjes_test_tuin";
    private static final String BATCH = "droombadje";

    static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        // Both progress stores are cleared, so items or pieces from an earlier test cannot leak
        // into this one.
        DroomVoortgang.reset(p);
        Badje.vergeet(p);
        return p;
    }

    // -- De route en het eiland -------------------------------------------

    /**
     * Het eiland past, en de route klopt: elk spulletje één keer, de stops op
     * volgorde en voor het eind, en elk spulletje binnen bereik van zijn stop.
     */
    @GuhTest(template = TUIN, batch = BATCH)
    public static void eilandEnRoute(GameTestHelper helper) {
        StructureTemplate t = helper.getLevel().getStructureManager()
                .get(Guhs.id("dromen/eiland_badje"))
                .orElse(null);
        helper.assertTrue(t != null, "the island template exists");
        // Each dimension of the template must be within the matching MAX_MAAT dimension.
        helper.assertTrue(t.getSize().getX() <= DroomEilanden.MAX_MAAT.getX()
                        && t.getSize().getY() <= DroomEilanden.MAX_MAAT.getY()
                        && t.getSize().getZ() <= DroomEilanden.MAX_MAAT.getZ(),
                "it fits: " + t.getSize());

        // de opzet die het spel echt gebruikt: steiger en al
        DroomEilanden.Opzet opzet = DroomEilanden.opzet("badje");
        helper.assertTrue(opzet.versie() >= 1 && opzet.steiger() != null,
                "the real island json with a steiger");

        BadjeOpzet o = BadjeOpzet.get();
        // The route needs at least 6 points to pass.
        helper.assertTrue(o != null && o.route().size() >= 6,
                "the float route reads");

        EnumSet<BadspulletjeBlock.Soort> soorten = EnumSet.noneOf(BadspulletjeBlock.Soort.class);
        int vorige = -1;
        for (BadjeOpzet.Stop s : o.stops()) {
            // EnumSet.add returns false for a kind already seen, so a duplicate stop fails this
            // assert.
            helper.assertTrue(s.soort() != null && soorten.add(s.soort()),
                    "each thing once: " + s.soort());
            // Indexes must rise strictly and stay below size - 1, so the last route point is never
            // a stop; with 8 points a stop index can be at most 6.
            helper.assertTrue(s.index() > vorige && s.index() < o.route().size() - 1,
                    "the stops come in order, before the end");
            // The route point at the stop's index must match its hover position within 0.01
            // blocks.
            helper.assertTrue(o.route().get(s.index()).distanceTo(s.hover()) < 0.01,
                    "the route hovers at the stop");
            // The centre of the item's block must lie within 4.5 blocks of the hover position.
            helper.assertTrue(s.hover().distanceTo(Vec3.atCenterOf(BlockPos.containing(s.spulletje()))) < 4.5,
                    "the thing is in reach");
            vorige = s.index();
        }
        helper.assertTrue(soorten.size() == 3, "badeend, zeepje and schuim");
        // het eerste routepunt ligt vlak bij de steiger
        helper.assertTrue(o.start().distanceTo(o.route().get(0)) < 8.0,
                "the route starts by the bubble pad");
        helper.succeed();
    }

    // -- De spulletjes ----------------------------------------------------

    @GuhTest(template = TUIN, batch = BATCH)
    public static void spulletjesEnSnoes(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        // pak uses this position only for particles and sounds.
        BlockPos pos = helper.absolutePos(new BlockPos(5, 2, 5));

        // praten zonder spulletjes geeft geen stukje
        Badje.praat(p, null);
        helper.assertFalse(DroomVoortgang.heeft(p, DroomVoortgang.Stukje.BAD),
                "no bath without the things");

        Badje.pak(p, BadspulletjeBlock.Soort.BADEEND, pos);
        // The second BADEEND pickup is a duplicate and must not raise the count.
        Badje.pak(p, BadspulletjeBlock.Soort.BADEEND, pos);
        helper.assertTrue(Badje.aantal(p) == 1, "a thing counts once");

        Badje.pak(p, BadspulletjeBlock.Soort.ZEEPJE, pos);
        Badje.praat(p, null);
        helper.assertFalse(DroomVoortgang.heeft(p, DroomVoortgang.Stukje.BAD),
                "two of three: Snoes still doesn't dare");

        Badje.pak(p, BadspulletjeBlock.Soort.SCHUIM, pos);
        helper.assertTrue(Badje.aantal(p) == 3, "all three");
        // The assert runs right after praat, so it relies on the piece being granted within the
        // call, which happens when no cutscene starts.
        Badje.praat(p, null);
        helper.assertTrue(DroomVoortgang.heeft(p, DroomVoortgang.Stukje.BAD),
                "Snoes' bath: the piece 'bad'");

        // Clears progress and removes the mock player, so later tests in the batch start clean.
        DroomVoortgang.reset(p);
        Badje.vergeet(p);
        helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
        helper.succeed();
    }

    /**
     * Een spulletje is een echt blok, en zijn soort geeft wat er gepakt wordt.
     */
    @GuhTest(template = TUIN, batch = BATCH)
    public static void spulletjeBlok(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        BlockPos rel = new BlockPos(4, 2, 4);

        for (BadspulletjeBlock.Soort s : BadspulletjeBlock.Soort.values()) {
            // Places the item block with each kind in turn, and the kind passed to pak is read
            // back from the level.
            helper.setBlock(rel, DroombadjeFeature.BADSPULLETJE.get().defaultBlockState()
                    .setValue(BadspulletjeBlock.SOORT, s));
            BlockPos abs = helper.absolutePos(rel);
            Badje.pak(p, helper.getLevel().getBlockState(abs).getValue(BadspulletjeBlock.SOORT), abs);
            helper.assertTrue(Badje.heeft(p, s), "took " + s.id());
        }

        Badje.vergeet(p);
        helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
        helper.succeed();
    }

}
