/*
 * GameTests for the kermis stalls, all in the same test room and batch. They cover the stall guh's
 * spawning and prices, the prize for a game score, the life of one game round, and that every
 * stall ware is food. speler resets a mock player to survival with an empty inventory, removes the
 * saved guhs_kermiskraam_perfect entry and clears any round, so state from earlier tests doesn't
 * carry over.
 */
package nl.qualero.guhs.feature.kermiskraam;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.GameType;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModItems;

public class KermisKraamGameTests {

  private static final String BATCH = "kermiskraam";
  private static final String KAMER = "vadskracht_test_kamer";

  static ServerPlayer speler(GameTestHelper helper) {
    ServerPlayer p = GuhMockPlayer.of(helper);
    p.setGameMode(GameType.SURVIVAL);
    p.getInventory().clearContent();
    GuhQuests.saved(p).remove("guhs_kermiskraam_perfect");
    KraamSpel.vergeet(p);
    return p;
  }

  /**
   * Sums stack counts over every slot, so a reward split across several stacks still counts in
   * full.
   */
  static int tel(Inventory inv, Item item) {
    int n = 0;
    for (int i = 0; i < inv.getContainerSize(); i++) {
      if (inv.getItem(i).is(item)) {
        n += inv.getItem(i).getCount();
      }
    }
    return n;
  }

  // ── de guh achter de kraam ──────────────────────────────────────────────────

  @GuhTest(template = KAMER, batch = BATCH)
  public static void kraamGuhEnPrijzen(GameTestHelper helper) {
    BlockPos blok = helper.absolutePos(new BlockPos(2, 2, 2));
    helper.getLevel().setBlockAndUpdate(blok,
        KermisKraamFeature.KRAMEN.get(Kraam.CHURROS).get().defaultBlockState());
    // The second call must find the first guh by its stored block position inside the search box,
    // instead of spawning another.
    GuhNpcEntity guh = KermisKraam.zorgVoorGuh(helper.getLevel(), blok);
    helper.assertTrue(guh != null, "a stall guh");
    helper.assertTrue(guh == KermisKraam.zorgVoorGuh(helper.getLevel(), blok),
        "and only one");
    // zorgVoorGuh places the guh opposite the block's facing, so this only holds if the default
    // state faces north.
    helper.assertTrue(guh.blockPosition().equals(blok.south()),
        "behind the counter (the customer stands on the north side)");

    MerchantOffers offers = guh.getOffers();
    // Offers follow Kraam.CHURROS's waren in list order: index 0 is plain churros at 15, index 1
    // churros_guhtella at 18.
    helper.assertTrue(offers.size() == 2, "two kinds of churros");
    MerchantOffer eerste = offers.get(0);
    MerchantOffer tweede = offers.get(1);
    helper.assertTrue(eerste.getBaseCostA().is(ModItems.KAAS_KNABBELS.get())
        && eerste.getBaseCostA().getCount() == 15
        && eerste.getResult().is(KermisKraamFeature.CHURROS.get()),
        "churros: 15 Kaas Knabbels");
    helper.assertTrue(tweede.getBaseCostA().getCount() == 18
        && tweede.getResult().is(KermisKraamFeature.CHURROS_GUHTELLA.get()),
        "churros met guhtella: 18 Kaas Knabbels");

    // Discarded so the guh doesn't outlive the test.
    guh.discard();
    helper.succeed();
  }

  // ── wat een ronde waard is ──────────────────────────────────────────────────

  @GuhTest(template = KAMER, batch = BATCH)
  public static void prijzen(GameTestHelper helper) {
    // SCHIETEN's top score is 10. A full score earns 2 bonnen, half earns 1, and below half earns
    // only one knabbel. A score of -1 on VISSEN earns nothing.
    helper.assertTrue(KraamSpel.prijs(Kraam.SCHIETEN, 10).bonnen() == 2, "the top score: 2 bonnen");
    helper.assertTrue(KraamSpel.prijs(Kraam.SCHIETEN, 5).bonnen() == 1, "half: 1 bon");
    helper.assertTrue(KraamSpel.prijs(Kraam.SCHIETEN, 4).bonnen() == 0
        && KraamSpel.prijs(Kraam.SCHIETEN, 4).knabbels() == 1, "less: a troostknabbel");
    helper.assertTrue(KraamSpel.prijs(Kraam.VISSEN, -1).knabbels() == 0, "gave up: nothing");
    helper.succeed();
  }

  @GuhTest(template = KAMER, batch = BATCH)
  public static void ronde(GameTestHelper helper) {
    ServerPlayer p = speler(helper);
    BlockPos blok = p.blockPosition();

    helper.assertTrue(KraamSpel.start(p, Kraam.VISSEN, blok) == KraamSpel.Start.OK,
        "a round starts");
    helper.assertTrue(KraamSpel.start(p, Kraam.VISSEN, blok) == KraamSpel.Start.WACHT,
        "not right after one");

    // klaar only pays when given the seed of the player's running round, so seed + 1 is rejected.
    // Claiming right after start is also refused.
    long seed = KraamSpel.seed(p);
    helper.assertTrue(KraamSpel.klaar(p, seed + 1, 3) == null,
        "a wrong seed pays nothing");
    helper.assertTrue(KraamSpel.klaar(p, seed, 3) == null
        && tel(p.getInventory(), ModItems.KERMISBON.get()) == 0, "too fast pays nothing");
    // vergeet drops the round and its waiting time, so the next start returns OK again.
    KraamSpel.vergeet(p);

    KraamSpel.start(p, Kraam.VISSEN, blok);
    seed = KraamSpel.seed(p);
    // spoel with 60 makes the round count as long enough to pay. A score of 99 is above VISSEN's
    // top of 3 and is clamped to it, which gives 2 bonnen.
    KraamSpel.spoel(p, 60);
    helper.assertTrue(KraamSpel.klaar(p, seed, 99) != null
        && tel(p.getInventory(), ModItems.KERMISBON.get()) == 2,
        "the top score, clamped: 2 bonnen");
    // A second claim on the same round returns null, and the count stays at 2.
    helper.assertTrue(KraamSpel.klaar(p, seed, 3) == null
        && tel(p.getInventory(), ModItems.KERMISBON.get()) == 2, "paid only once");

    // Elk kraampje eigen wachttijd: blikken na vissen mag.
    helper.assertTrue(KraamSpel.start(p, Kraam.BLIKKEN, blok) == KraamSpel.Start.OK,
        "another stall has its own waiting time");
    KraamSpel.vergeet(p);
    helper.succeed();
  }

  // ── het eten ────────────────────────────────────────────────────────────────

  @GuhTest(template = KAMER, batch = BATCH)
  public static void eten(GameTestHelper helper) {
    // Game stalls have empty waren, so only the food stalls' items are checked.
    for (Kraam k : Kraam.values()) {
      for (Kraam.Waar w : k.waren) {
        ItemStack s = new ItemStack(
            BuiltInRegistries.ITEM
                .getValue(Guhs.id(w.item())));
        helper.assertTrue(s.has(DataComponents.FOOD),
            w.item() + " is food");
      }
    }
    helper.succeed();
  }
}
