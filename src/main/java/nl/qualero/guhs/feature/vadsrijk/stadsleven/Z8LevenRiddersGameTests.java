package nl.qualero.guhs.feature.vadsrijk.stadsleven;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.wereld.TegelBlokken;
import nl.qualero.guhs.feature.vadsrijk.zone8.wereld.Z8WereldPlekken;
import nl.qualero.guhs.gametest.GuhTest;

/** Z8: de tribunes bij de toernooivelden (zitjes op wol), de speelvelden
 *  en de buig-poort. */
public class Z8LevenRiddersGameTests {

    private static final String B = "z8_leven";

    @GuhTest(template = "empty", batch = B)
    public static void zitplaatsen(GameTestHelper h) {
        TegelBlokken tegels = new TegelBlokken(h.getLevel());
        for (Ridders.Tribune t : Ridders.TRIBUNES) {
            // Meer dan de helft van de zitjes staat op wol, met twee blokken
            // lucht erboven.
            int goed = 0, n = 0;
            // Seven rows. Each row is sampled every third seat step, with a 0.05 margin kept off
            // both ends.
            for (int rij = 0; rij < 7; rij++) {
                for (double h2 = t.van() + 0.05; h2 < t.tot() - 0.05; h2 += 3.0 * t.stap(rij)) {
                    BlockPos p = t.zitje(h2, rij);
                    n++;
                    // A seat counts as good with wool below and two air blocks, so there is room
                    // to sit.
                    if (tegels.staat(p.below()).is(BlockTags.WOOL)
                            && tegels.staat(p).isAir()
                            && tegels.staat(p.above()).isAir()) goed++;
                }
            }
            // Integer division: with n = 7, at least 4 good seats are needed.
            h.assertTrue(goed > n / 2, "the stand of the " + t.orde() + ": " + goed + " of " + n + " seats");
        }
        h.succeed();
    }

    @GuhTest(template = "empty", batch = B)
    public static void nietOpHetSpeelveld(GameTestHelper h) {
        // De bekende velden en banen tellen als speelveld.
        for (String s : new String[]{"z8_lijst", "z8_lijstbaan_w", "z8_lijstbaan_o",
                "z8_schietbaan_1", "z8_bavarois", "z8_parade", "z8_das_arena"}) {
            BlockPos p = Z8WereldPlekken.plek(s);
            h.assertTrue(p != null && Ridders.speelveld(Vec3.atBottomCenterOf(p)),
                    s + " is a playing field");
        }
        // Een tribune zelf is geen speelveld en ligt in de stad.
        for (Ridders.Tribune t : Ridders.TRIBUNES) {
            // The seat in the middle of row 4 stands for the whole stand.
            BlockPos z = t.zitje((t.van() + t.tot()) / 2.0, 4);
            Vec3 v = Vec3.atBottomCenterOf(z);
            h.assertTrue(!Ridders.speelveld(v), "the stand of the " + t.orde() + " is not a playing field");
            // Steden.op may return null, which is checked before the id.
            h.assertTrue(Steden.op(v) != null && Steden.op(v).id().equals("z8_veld"),
                    "the stand of the " + t.orde() + " lies in the town: " + Steden.op(v));
        }
        h.succeed();
    }

    @GuhTest(template = "empty", batch = B)
    public static void buigenMetMate(GameTestHelper h) {
        // A fresh UUID keeps Wacht state from other runs out of this check.
        UUID u = UUID.randomUUID();
        // Per kasteel dezelfde minuut weigert de poort, een ander kasteel
        // valt nog vrij te vragen.
        h.assertTrue(Ridders.Wacht.mag(u, "z8_hert", 1000L)
                && !Ridders.Wacht.mag(u, "z8_hert", 1500L)
                && Ridders.Wacht.mag(u, "z8_beer", 1500L)
                && Ridders.Wacht.mag(u, "z8_hert", 2200L), "once a minute, per castle");
        // Only castles get a gate. The field and the crossroads return null.
        h.assertTrue(Ridders.Wacht.poort("z8_hert") != null
                && Ridders.Wacht.poort("z8_veld") == null
                && Ridders.Wacht.poort("z8_driesprong") == null, "only castles have a gate");
        h.succeed();
    }
}
