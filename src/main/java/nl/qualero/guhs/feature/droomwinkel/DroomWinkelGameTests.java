/*
 * GameTests for the dream shop. Each test starts from a reset survival mock player made by speler,
 * fills the inventory with droomzand or a droomzandblok, and calls DroomWinkel.koop. It then
 * checks both the returned Uitkomst and the item counts given by tel. One test covers a normal
 * purchase, too dear and an unknown offer. The other covers change from a block and the per-offer
 * max.
 */
package nl.qualero.guhs.feature.droomwinkel;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import nl.qualero.guhs.feature.droomblokken.DroomblokkenFeature;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.quest.GuhQuests;

/** GameTests voor de droomwinkel. */
public class DroomWinkelGameTests {

    private static final String BATCH = "droomwinkel";
    private static final String KAMER = "vadskracht_test_kamer";

    /**
     * Besides emptying the inventory, this removes whatever is saved under NPC_TAG in the player's
     * quest data, so shop state from an earlier run cannot affect the outcome.
     */
    static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        p.getInventory().clearContent();
        GuhQuests.saved(p).remove(DroomWinkelFeature.NPC_TAG);
        return p;
    }

    /** Het aantal van een item in de inventaris. */
    static int tel(Inventory inv, Item item) {
        // Counts across every slot, because one item can be split over several stacks; two stacks
        // of 64 give 128.
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).is(item)) n += inv.getItem(i).getCount();
        }
        return n;
    }

    /**
     * Kopen lukt, kost droomzand, en komt in de inventaris. Zonder zand: te duur.
     * Een onbekend aanbod geeft onbekend.
     */
    @GuhTest(template = KAMER, batch = BATCH)
    public static void kopenMetDroomzand(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        Item zand = DroomblokkenFeature.DROOMZAND.get();
        DroomWinkel.Aanbod lampje = DroomWinkel.van("maanlampje_maan");
        helper.assertTrue(lampje != null, "the maanlampje is on sale");

        p.getInventory().add(new ItemStack(zand, 5));
        helper.assertTrue(DroomWinkel.koop(p, "maanlampje_maan") == DroomWinkel.Uitkomst.OK, "bought");
        // The expected rest is derived from the offer's own price, so the check holds for any
        // price up to 5.
        helper.assertTrue(tel(p.getInventory(), zand) == 5 - lampje.prijs(), "paid with droomzand");
        helper.assertTrue(tel(p.getInventory(), DroomWinkel.item("guhs:maanlampje_maan")) == 1, "the maanlampje is in the inventory");

        // With the inventory emptied the balance is zero, so the same purchase must now return
        // TE_DUUR.
        p.getInventory().clearContent();
        helper.assertTrue(DroomWinkel.koop(p, "maanlampje_maan") == DroomWinkel.Uitkomst.TE_DUUR, "no droomzand: too dear");
        helper.assertTrue(DroomWinkel.koop(p, "bestaat_niet") == DroomWinkel.Uitkomst.ONBEKEND, "an unknown offer");
        helper.succeed();
    }

    /** Een droomzandblok betaalt negen, en het kopen heeft een max. */
    @GuhTest(template = KAMER, batch = BATCH)
    public static void wisselgeldEnMax(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        Item zand = DroomblokkenFeature.DROOMZAND.get();

        // een blok is negen snuifjes: de doos knabbels kost er twee
        p.getInventory().add(new ItemStack(DroomblokkenFeature.DROOMZANDBLOK.get().asItem(), 1));
        // saldo counts one droomzandblok as 9 droomzand.
        helper.assertTrue(DroomWinkel.saldo(p) == 9, "a block counts 9");
        helper.assertTrue(DroomWinkel.koop(p, "doos_knabbels") == DroomWinkel.Uitkomst.OK, "a doos (2) paid with a block");
        // 9 - 2 = 7: the block is used up and the change comes back as loose droomzand.
        helper.assertTrue(tel(p.getInventory(), zand) == 7, "the change: 7 droomzand");

        // een weerpotje krijg je maar een keer
        p.getInventory().clearContent();
        // Two full stacks make 128, so the second purchase can only fail on the max, not on price.
        p.getInventory().add(new ItemStack(zand, 64));
        p.getInventory().add(new ItemStack(zand, 64));
        DroomWinkel.Aanbod potje = DroomWinkel.van("weerpotje_bellen");
        helper.assertTrue(potje != null && potje.max() == 1, "the weerpotje is once only");
        helper.assertTrue(DroomWinkel.koop(p, "weerpotje_bellen") == DroomWinkel.Uitkomst.OK, "the first weerpotje");
        helper.assertTrue(DroomWinkel.koop(p, "weerpotje_bellen") == DroomWinkel.Uitkomst.MAX, "not twice");
        helper.assertTrue(DroomWinkel.van("blub_knuffel_wild") != null, "the wild Blub-knuffel is on sale");
        helper.succeed();
    }

}
