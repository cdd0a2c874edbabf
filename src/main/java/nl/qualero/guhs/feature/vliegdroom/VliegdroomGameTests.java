/*
 * Game tests in the "vliegdroom" batch, each run in the shared test room template. They check the
 * Vliegdroom layout and its Rookguh spot count, and step VliegParcours through a synthetic line of
 * three rings. They also check the reward outcome for a series of finish times and confirm that a
 * duplicate Rookguh is removed.
 */
package nl.qualero.guhs.feature.vliegdroom;

import net.minecraft.gametest.framework.GameTestHelper;

import nl.qualero.guhs.feature.dromen.DroomEilanden;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Gametests voor de Vliegdroom.
 */
public class VliegdroomGameTests {

    private static final String BATCH = "vliegdroom";
    private static final String KAMER = "vadskracht_test_kamer";

    /** Het aantal van dit item in de inventaris. */
    static int tel(net.minecraft.world.entity.player.Inventory inv, net.minecraft.world.item.Item item) {
        // Adds up the stack counts of every slot below getContainerSize that holds the item.
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).is(item)) {
                n += inv.getItem(i).getCount();
            }
        }
        return n;
    }

    /** Eigen opzet, hoog boven het plein, met een parcours van ringen en een stal. */
    @GuhTest(template = KAMER, batch = BATCH)
    public static void vliegdroomPlekken(GameTestHelper helper) {
        // The island needs its own setup with version 1 or higher and a template, and its middle
        // must be at height 150 or more.
        DroomEilanden.Opzet o = DroomEilanden.opzet("vlieg");
        helper.assertTrue(o.versie() >= 1 && o.template() != null, "the Vliegdroom has its own template");
        helper.assertTrue(DroomEilanden.midden("vlieg").getY() >= 150, "high above the plein");
        // Bovenin is de Vliegdroom het dichtstbijzijnde eiland.
        helper.assertTrue(DroomEilanden.dichtstbij(net.minecraft.world.phys.Vec3.atCenterOf(
                DroomEilanden.midden("vlieg"))).equals("vlieg"), "up there you are at the Vliegdroom");

        VliegPlekken.Plekken p = VliegPlekken.get();
        // The layout needs at least eight rings and at least two stal spots.
        helper.assertTrue(p.ringen().size() >= 8, "a parcours of at least eight rings: " + p.ringen().size());
        helper.assertTrue(p.stal().size() >= 2, "Rookguhs to ride in the stal");

        // Elke plek krijgt een Rookguh: de steiger, de terugvliegplek en de stal.
        helper.assertTrue(VliegdroomFeature.plekken().size() == 2 + p.stal().size(),
                "a Rookguh spot each");
        helper.succeed();
    }

    /** Het parcours: starten, overslaan, ringen, klaar, een nieuwe ronde en kwijtraken. */
    @GuhTest(template = KAMER, batch = BATCH)
    public static void parcoursTeltRingen(GameTestHelper helper) {
        // A fresh random id starts with no round state, so earlier steps or other tests cannot
        // affect it.
        java.util.UUID wie = java.util.UUID.randomUUID();
        // Three rings lie 10 apart along x, each with 3.0 as its entry in the second list.
        java.util.List<net.minecraft.world.phys.Vec3> m = java.util.List.of(
                new net.minecraft.world.phys.Vec3(0, 0, 0),
                new net.minecraft.world.phys.Vec3(10, 0, 0),
                new net.minecraft.world.phys.Vec3(20, 0, 0));
        java.util.List<Double> r = java.util.List.of(3.0, 3.0, 3.0);

        // Begin je bij de laatste ring, dan start er niets.
        helper.assertTrue(VliegParcours.stap(wie, new net.minecraft.world.phys.Vec3(20, 0, 0), 0, m, r)
                == VliegParcours.Stap.NIETS, "the last ring first does nothing");
        // (0.5,0,0) lies 0.5 from the first ring, so the round starts at tick 10. Earlier,
        // arriving at the last ring with no round running gave NIETS.
        helper.assertTrue(VliegParcours.stap(wie, new net.minecraft.world.phys.Vec3(0.5, 0, 0), 10, m, r)
                == VliegParcours.Stap.BEGIN, "the first ring starts the clock");

        // Een ring overslaan telt niet.
        helper.assertTrue(VliegParcours.stap(wie, new net.minecraft.world.phys.Vec3(20, 0, 0), 20, m, r)
                == VliegParcours.Stap.NIETS, "skipping waits");
        // (10,1,0) is 1 from the second ring, which counts now that it is next; the jump to
        // (20,0,0) at tick 20 was ignored.
        helper.assertTrue(VliegParcours.stap(wie, new net.minecraft.world.phys.Vec3(10, 1, 0), 30, m, r)
                == VliegParcours.Stap.RING, "the second ring");
        // (19,0,1) is about 1.41 from the last ring, within its 3.0.
        helper.assertTrue(VliegParcours.stap(wie, new net.minecraft.world.phys.Vec3(19, 0, 1), 70, m, r)
                == VliegParcours.Stap.KLAAR, "the last ring: done");
        // The finish at tick 70 minus the start at tick 10 gives 60. The new round begun at tick
        // 80 is then dropped at tick 981, 901 ticks later.
        helper.assertTrue(VliegParcours.tijd(wie) == 60, "sixty ticks from the first to the last ring");

        // Terug bij de eerste ring: een nieuwe ronde.
        helper.assertTrue(VliegParcours.stap(wie, new net.minecraft.world.phys.Vec3(0, 0, 0), 80, m, r)
                == VliegParcours.Stap.BEGIN, "a new round");
        // Te lang zonder ring: kwijt.
        helper.assertTrue(VliegParcours.stap(wie, new net.minecraft.world.phys.Vec3(50, 0, 0), 981, m, r)
                == VliegParcours.Stap.KWIJT, "too long without a ring: off");
        helper.succeed();
    }

    /** De eerste ronde levert het diploma, een betere tijd droomzand, een tragere niets - en
     *  droomzand maar een keer per dag. */
    @GuhTest(template = KAMER, batch = BATCH)
    public static void diplomaEnRecord(GameTestHelper helper) {
        // Survival mode, an empty inventory and the three saved keys removed make the first klaar
        // call a first round.
        net.minecraft.server.level.ServerPlayer p = nl.qualero.guhs.gametest.GuhMockPlayer.of(helper);
        p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
        p.getInventory().clearContent();
        GuhQuests.saved(p).remove("guhs_vlieg_beste");
        GuhQuests.saved(p).remove("guhs_vlieg_diploma");
        GuhQuests.saved(p).remove("guhs_vlieg_dag");

        net.minecraft.server.level.ServerLevel level = helper.getLevel();
        // The times 900, 1000, 800 and 700 are passed in turn. The first finish gives DIPLOMA,
        // slower gives KLAAR, a better time gives RECORD_BELONING, and a second record the same
        // day gives only RECORD.
        helper.assertTrue(VliegParcours.klaar(p, level, 900) == VliegParcours.Uitkomst.DIPLOMA,
                "the first round: the diploma");
        helper.assertTrue(tel(p.getInventory(), VliegdroomFeature.DIPLOMA.get()) == 1, "the Vlieg-diploma");

        helper.assertTrue(VliegParcours.klaar(p, level, 1000) == VliegParcours.Uitkomst.KLAAR,
                "slower: just the time");
        helper.assertTrue(VliegParcours.klaar(p, level, 800) == VliegParcours.Uitkomst.RECORD_BELONING,
                "a record: droomzand");
        // Een tweede record op dezelfde dag telt, maar geeft geen droomzand meer.
        helper.assertTrue(VliegParcours.klaar(p, level, 700) == VliegParcours.Uitkomst.RECORD,
                "another record the same day: no more");
        helper.assertTrue(GuhQuests.saved(p).getIntOr("guhs_vlieg_beste", 0) == 700, "the record is kept");
        // A second diploma must not be given for the later rounds.
        helper.assertTrue(tel(p.getInventory(), VliegdroomFeature.DIPLOMA.get()) == 1, "one diploma only");
        helper.succeed();
    }

    /** Een dubbele Rookguh op een plek wordt opgeruimd. */
    @GuhTest(template = KAMER, batch = BATCH)
    public static void rookguhNooitDubbel(GameTestHelper helper) {
        // Both Rookguhs share one home, at the bottom centre of block (2,1,2) of the test room, so
        // they count as a duplicate.
        net.minecraft.world.phys.Vec3 plek = net.minecraft.world.phys.Vec3.atBottomCenterOf(
                helper.absolutePos(new net.minecraft.core.BlockPos(2, 1, 2)));
        DroomRookguhEntity a = DroomRookguhEntity.maak(
                helper.getLevel(), DroomRookguhEntity.Rol.STEIGER, plek, 0f);
        DroomRookguhEntity b = DroomRookguhEntity.maak(
                helper.getLevel(), DroomRookguhEntity.Rol.STEIGER, plek, 0f);
        helper.assertTrue(a != null && b != null, "two Rookguhs made");
        helper.getLevel().addFreshEntity(a);
        helper.getLevel().addFreshEntity(b);

        // Copied into an ArrayList because ruimDubbelOp sorts its list, which List.of would reject
        // with UnsupportedOperationException.
        java.util.List<DroomRookguhEntity> er = new java.util.ArrayList<>(java.util.List.of(a, b));
        // Neither Rookguh has a rider, so exactly one is discarded; the test does not check which
        // one survives.
        helper.assertTrue(VliegdroomFeature.ruimDubbelOp(er) == 1, "one double cleared");
        helper.assertTrue(a.isAlive() != b.isAlive(), "exactly one Rookguh stays");
        (a.isAlive() ? a : b).discard();
        helper.succeed();
    }
}
