/*
 * Game tests for the dream chest and the dream weather's jar, both run on the same room template.
 * speler prepares each test's mock player: survival mode, an empty inventory, no weather unlocks
 * and no saved chest keys. The tests then call DroomKistje.open and check the Uitkomst it returns
 * against what ends up in the inventory. One test follows the first opening through a repeat on
 * the same day and then uses the jar. The other backdates the saved day to reach the next-day
 * present.
 */
package nl.qualero.guhs.feature.droomweer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import nl.qualero.guhs.feature.band.Band;
import nl.qualero.guhs.feature.droomblokken.DroomblokkenFeature;
import nl.qualero.guhs.feature.weer.WeerFeature;
import nl.qualero.guhs.feature.weer.WeerUnlocks;
import nl.qualero.guhs.feature.weer.Weertje;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.quest.GuhQuests;

/** Speltests voor het droomkistje en het weerpotje van de droomweer. */
public class DroomweerGameTests {

    private static final String BATCH = "droomweer";
    private static final String KAMER = "vadskracht_test_kamer";

    static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        p.getInventory().clearContent();
        WeerUnlocks.wis(p);
        // Clears both saved chest keys so that chest state already on the player does not carry
        // into this test.
        GuhQuests.saved(p).remove("guhs_droomkistje_dag");
        GuhQuests.saved(p).remove("guhs_droomkistje_ooit");
        return p;
    }

    /**
     * Sums the stack counts of the item over every slot: stacks of 1 and 3 give 4, and an item
     * that is absent gives 0.
     */
    static int tel(Inventory inv, Item item) {
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).is(item)) n += inv.getItem(i).getCount();
        }
        return n;
    }

    @GuhTest(template = KAMER, batch = BATCH)
    public static void kistjeGeeftDroomweer(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));

        helper.assertFalse(WeerUnlocks.heeft(p, Weertje.DROOM), "the droomweer starts locked");

        // het eerste kistje geeft het weerpotje
        helper.assertTrue(DroomKistje.open(p, pos) == DroomKistje.Uitkomst.DROOMWEER, "the first time: the droomweer");
        // The same jar item is used for the count checks below and for the stack placed in the
        // main hand.
        Item potje = WeerFeature.potje(Weertje.DROOM);
        helper.assertTrue(tel(p.getInventory(), potje) == 1, "the droomweer's weerpotje");

        // een tweede keer op dezelfde dag krijg je niets
        helper.assertTrue(DroomKistje.open(p, pos) == DroomKistje.Uitkomst.MORGEN, "the same day: come back tomorrow");
        helper.assertTrue(tel(p.getInventory(), potje) == 1, "and nothing more");

        // het potje werkt: de droomweer is ontgrendeld
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(potje));
        // Calls use on the registered jar item directly, with the jar stack already in the main
        // hand, instead of simulating a click.
        WeerFeature.POTJES.get(Weertje.DROOM).get()
                .use(helper.getLevel(), p, InteractionHand.MAIN_HAND);
        helper.assertTrue(WeerUnlocks.heeft(p, Weertje.DROOM), "the potje unlocks the droomweer");

        // Clears the unlock again so the DROOM unlock made here does not stay on the player.
        WeerUnlocks.wis(p);
        helper.succeed();
    }

    @GuhTest(template = KAMER, batch = BATCH)
    public static void kistjeEenKeerPerDag(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        long vandaag = Band.dag(helper.getLevel().getServer());

        DroomKistje.open(p, pos); // het eerste, met het potje

        // de volgende dag krijg je een cadeautje
        p.getInventory().clearContent();
        // Stores yesterday's day number as the last opening (day 10 stores 9), so the next open
        // counts as a new day without game time moving.
        GuhQuests.saved(p).putLong("guhs_droomkistje_dag", vandaag - 1);
        helper.assertTrue(DroomKistje.open(p, pos) == DroomKistje.Uitkomst.CADEAUTJE, "the next day: a present");
        helper.assertTrue(tel(p.getInventory(), DroomblokkenFeature.DROOMZAND.get()) >= 2, "droomzand");
        // A later opening gives droomzand, not a second jar.
        helper.assertTrue(tel(p.getInventory(), WeerFeature.potje(Weertje.DROOM)) == 0, "not the potje again");

        // en dan is het een dagelijks ding: de derde keer vandaag
        helper.assertTrue(DroomKistje.open(p, pos) == DroomKistje.Uitkomst.MORGEN, "and once a day only");

        WeerUnlocks.wis(p);
        helper.succeed();
    }
}
