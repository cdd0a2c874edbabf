/*
 * Game tests for the dream-world economy, all in one batch and one template room. Each test builds
 * its own player, entities or stacks, asserts, and then calls succeed(). The first checks the shop
 * prices and the heap layout loaded from zandhoopjes.json. The second drives Zandhoopjes.schep
 * through session changes and a click outside a dream. The third covers the guh slime cuddle, its
 * cooldown and how that cooldown survives save and load. The fourth checks item tags and two
 * crafting recipes through the recept helper.
 */
package nl.qualero.guhs.feature.droomzand;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.dromen.DroomReis;
import nl.qualero.guhs.feature.droomblokken.DroomblokkenFeature;
import nl.qualero.guhs.feature.droomwinkel.DroomWinkel;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Regression tests for the dream-world numbers: the x3 prices, the scoop
 * heaps (once per person per dream), and the cuddles (guh slimeballs, one
 * per slime per 5 minutes).
 */
public class EconomieGameTests {
    /**
     * BATCH groups these tests together; KAMER names the structure template each one runs in.
     */
    private static final String BATCH = "economie_1110";
    private static final String KAMER = "vadskracht_test_kamer";

    // ---- the x3 numbers -------------------------------------------------

    @GuhTest(template = KAMER, batch = BATCH)
    public static void droomzandGetallen(GameTestHelper helper) {
        helper.assertTrue(true, "the x3 numbers");
        // A weerpotje costs 25 droomzand, once.
        DroomWinkel.Aanbod potje = DroomWinkel.van("weerpotje_bellen");
        // Checking for null first makes a missing offer fail the assertion instead of throwing.
        helper.assertTrue(potje != null && potje.prijs() == 25 && potje.max() == 1,
                "a weerpotje costs 25, once");
        // Every bed costs 10, every weerpotje 25.
        int bedden = 0;
        for (DroomWinkel.Aanbod a : DroomWinkel.alle()) {
            if (a.groep().equals("bedden")) {
                helper.assertTrue(a.prijs() == 10, "a bed costs 10: " + a.id() + " " + a.prijs());
                bedden++;
            }
            if (a.groep().equals("weer")) {
                helper.assertTrue(a.prijs() == 25, "every weerpotje costs 25: " + a.id());
            }
        }
        // Without this count, the per-bed price check would also pass when no bed is on sale at
        // all.
        helper.assertTrue(bedden > 0, "beds are on sale");
        // Three heaps on each of the five dream islands, each found on its spot.
        java.util.Map<String, Integer> perEiland = new java.util.HashMap<>();
        for (Zandhoopjes.Hoopje h : Zandhoopjes.alle()) {
            // merge starts each island at 1 and adds 1 per further heap, so three "sterren"
            // entries end as sterren=3.
            perEiland.merge(h.eiland(), 1, Integer::sum);
            // Reference equality: op() must return the very instance from alle(), which holds
            // because its map is built from that list; two heaps on one world spot would fail
            // here, since the later one replaces the earlier.
            helper.assertTrue(Zandhoopjes.op(h.wereld()) == h, "a heap is found on its spot: " + h.id());
        }
        // Map equality requires exactly these five islands with 3 heaps each, 15 in all; an extra
        // island or a different count fails.
        helper.assertTrue(perEiland.equals(java.util.Map.of(
                "sterren", 3, "molentje", 3, "badje", 3, "herinnering", 3, "liedjes", 3)),
                "three heaps on each dream island: " + perEiland);
        helper.succeed();
    }

    // ---- the heaps: once per person per dream ---------------------------

    @GuhTest(template = KAMER, batch = BATCH)
    public static void zandhoopjeEenKeerPerDroom(GameTestHelper helper) {
        ServerPlayer p = helper.makeMockServerPlayerInLevel();
        // Starting from an empty inventory makes countItem equal to the amount scooped.
        p.getInventory().clearContent();
        net.minecraft.world.item.Item zand = DroomblokkenFeature.DROOMZAND.get();

        // A fresh session first, so the saved heap state cannot carry flags from an earlier run.
        DroomReis.nieuweSessie(p);
        long sessie = DroomReis.sessie(p);

        // First scoop gives 3-5 droomzand…
        int n = Zandhoopjes.schep(p, "sterren_0", sessie);
        // The inventory count must equal the returned amount, so all of it has to land in the
        // inventory.
        helper.assertTrue(n >= Zandhoopjes.MIN && n <= Zandhoopjes.MAX && p.getInventory().countItem(zand) == n,
                "the first scoop: " + Zandhoopjes.MIN + "-" + Zandhoopjes.MAX + ", got " + n);
        // …and this dream's heap is empty from now on.
        helper.assertTrue(Zandhoopjes.geschept(p, "sterren_0", sessie), "remembered");
        // The flag set by the first scoop makes the same id in the same session give 0.
        helper.assertTrue(Zandhoopjes.schep(p, "sterren_0", sessie) == 0, "the same dream: empty");
        // Another heap on the same island in the same dream is still full.
        int m = Zandhoopjes.schep(p, "sterren_1", sessie);
        // Flags are kept per heap id, so sterren_1 is untouched by scooping sterren_0.
        helper.assertTrue(m >= Zandhoopjes.MIN, "another heap in the same dream is still full");

        // A new dream fills it again.
        DroomReis.nieuweSessie(p);
        // geschept compares the stored session stamp with the new session, finds them different,
        // and answers false without any write.
        helper.assertTrue(!Zandhoopjes.geschept(p, "sterren_0", DroomReis.sessie(p)), "a new dream: full again");
        // This schep goes through stand(), which replaces the old state with a fresh tag stamped
        // with the new session.
        helper.assertTrue(Zandhoopjes.schep(p, "sterren_0", DroomReis.sessie(p)) >= Zandhoopjes.MIN, "and you can scoop it");

        // The block is unbreakable (scooping is right-clicking), and a click
        // outside a dream does nothing.
        BlockPos pos = helper.absolutePos(new BlockPos(2, 2, 2));
        helper.getLevel().setBlockAndUpdate(pos, DroomzandFeature.ZANDHOOPJE.get().defaultBlockState());
        helper.assertTrue(helper.getLevel().getBlockState(pos).getDestroySpeed(helper.getLevel(), pos) < 0,
                "a heap can't be broken");
        p.getInventory().clearContent();
        // The test player is expected to be outside a dream, so klik returns before schep and
        // nothing is given.
        Zandhoopjes.klik(p, pos); // overworld: nothing
        helper.assertTrue(p.getInventory().countItem(zand) == 0, "outside a dream: nothing");
        helper.succeed();
    }

    // ---- the cuddles ----------------------------------------------------

    @GuhTest(template = KAMER, batch = BATCH)
    public static void guhSlimeKnuffelen(GameTestHelper helper) {
        ServerPlayer p = helper.makeMockServerPlayerInLevel();
        p.getInventory().clearContent();
        // An empty main hand makes the later check that the ball did not go into the hand
        // meaningful.
        p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        nl.qualero.guhs.entity.GuhSlimeEntity slime = helper.spawn(
                nl.qualero.guhs.registry.ModEntities.GUH_SLIME.get(), new BlockPos(2, 2, 2));
        slime.setSize(2, true);

        // A sneaking click gives nothing (kept free for picking up) —
        // the cuddle needs a click without sneaking.
        p.setShiftKeyDown(true);
        // Sneaking while clicking is expected to give nothing.
        slime.interact(p, net.minecraft.world.InteractionHand.MAIN_HAND, slime.position());
        helper.assertTrue(p.getInventory().countItem(nl.qualero.guhs.registry.ModItems.GUH_SLIMEBALL.get()) == 0,
                "sneak-click: nothing (kept free for picking up)");
        // One cuddle: one guh slimeball, into the inventory, not the hand.
        p.setShiftKeyDown(false);
        // The click must report that it consumed the action, besides giving the ball.
        helper.assertTrue(slime.interact(p, net.minecraft.world.InteractionHand.MAIN_HAND,
                    slime.position()).consumesAction(), "a cuddle is handled");
        helper.assertTrue(p.getInventory().countItem(nl.qualero.guhs.registry.ModItems.GUH_SLIMEBALL.get()) == 1,
                "a cuddle: one guh slimeball");
        helper.assertTrue(p.getMainHandItem().isEmpty(), "not into the hand you cuddle with");
        // Again immediately: nothing.
        slime.interact(p, net.minecraft.world.InteractionHand.MAIN_HAND, slime.position());
        helper.assertTrue(p.getInventory().countItem(nl.qualero.guhs.registry.ModItems.GUH_SLIMEBALL.get()) == 1,
                "uitgeknuffeld: no second one");
        // The cooldown is five minutes.
        long wacht = slime.knuffelWacht();
        // 6000 ticks is five minutes at 20 ticks per second; the lower bound of 5980 allows up to
        // 20 ticks to pass between the cuddle and this read.
        helper.assertTrue(wacht > 5980L && wacht <= 6000L, "5 minutes: " + wacht);
        // The cooldown is stored in the guh slime itself: save and reload it.
        net.minecraft.world.level.storage.TagValueOutput out =
                net.minecraft.world.level.storage.TagValueOutput.createWithContext(
                        net.minecraft.util.ProblemReporter.DISCARDING,
                        helper.getLevel().registryAccess());
        // The slime is written into a tag output without its entity id, then read into a new
        // slime; the DISCARDING reporter drops any problems raised.
        slime.saveWithoutId(out);
        nl.qualero.guhs.entity.GuhSlimeEntity kopie = nl.qualero.guhs.registry.ModEntities.GUH_SLIME.get()
                .create(helper.getLevel(),
                        net.minecraft.world.entity.EntitySpawnReason.TRIGGERED);
        kopie.load(net.minecraft.world.level.storage.TagValueInput.create(
                net.minecraft.util.ProblemReporter.DISCARDING, helper.getLevel().registryAccess(), out.buildResult()));
        // The copy must carry the remaining cooldown, proving it is part of the saved entity data.
        helper.assertTrue(kopie.knuffelWacht() > 5980L,
                "the cooldown is saved: " + kopie.knuffelWacht());
        // A different slime gives one too.
        nl.qualero.guhs.entity.GuhSlimeEntity ander = helper.spawn(
                nl.qualero.guhs.registry.ModEntities.GUH_SLIME.get(), new BlockPos(3, 2, 3));
        // The cooldown belongs to each slime, so a second slime still gives one, bringing the
        // total to 2.
        ander.interact(p, net.minecraft.world.InteractionHand.MAIN_HAND, ander.position());
        helper.assertTrue(p.getInventory().countItem(nl.qualero.guhs.registry.ModItems.GUH_SLIMEBALL.get()) == 2,
                "per slime: the other one gives one too");
        // Both spawned slimes are removed so they don't stay in the level after the test.
        slime.discard();
        ander.discard();
        helper.succeed();
    }

    // ---- the two kinds of slijmbal stay usable in the wide world --------

    @GuhTest(template = KAMER, batch = BATCH)
    public static void guhSlijmbalIsSlijmbal(GameTestHelper helper) {
        ItemStack guh = new ItemStack(nl.qualero.guhs.registry.ModItems.GUH_SLIMEBALL.get());
        // Two tags to check: the mod's own guhs:slijmballen and the shared c:slime_balls.
        net.minecraft.tags.TagKey<net.minecraft.world.item.Item> eigen = net.minecraft.tags.TagKey.create(
                net.minecraft.core.registries.Registries.ITEM, nl.qualero.guhs.Guhs.id("slijmballen"));
        net.minecraft.tags.TagKey<net.minecraft.world.item.Item> c = net.minecraft.tags.TagKey.create(
                net.minecraft.core.registries.Registries.ITEM,
                net.minecraft.resources.Identifier.fromNamespaceAndPath("c", "slime_balls"));
        // The guhs tag must hold both the guh ball and the vanilla slime ball.
        helper.assertTrue(guh.is(eigen) && new ItemStack(net.minecraft.world.item.Items.SLIME_BALL).is(eigen),
                "both balls in guhs:slijmballen");
        helper.assertTrue(guh.is(c), "the guh slimeball in c:slime_balls");
        // A stuiterkussen takes either slimeball.
        net.minecraft.world.item.crafting.CraftingRecipe kussen = recept(helper, "stuiterkussen_roze");
        ItemStack blok = new ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM
                .getValue(nl.qualero.guhs.Guhs.id("knuffelblok_roze")));
        // A 2 by 1 grid of the pink knuffelblok next to the ball has to match the pink
        // stuiterkussen recipe.
        helper.assertTrue(kussen.matches(net.minecraft.world.item.crafting.CraftingInput.of(2, 1,
                java.util.List.of(blok, guh)), helper.getLevel()), "a stuiterkussen with a guh slimeball");
        helper.assertTrue(kussen.matches(net.minecraft.world.item.crafting.CraftingInput.of(2, 1,
                java.util.List.of(blok, new ItemStack(net.minecraft.world.item.Items.SLIME_BALL))),
                helper.getLevel()), "and still with a plain one");
        // And a guh slimeball is a slimeball again.
        net.minecraft.world.item.crafting.CraftingRecipe om = recept(helper, "slime_ball_from_guh_slimeball");
        net.minecraft.world.item.crafting.CraftingInput een = net.minecraft.world.item.crafting.CraftingInput
                .of(1, 1, java.util.List.of(guh));
        // The conversion recipe must match a single guh ball and assemble a vanilla slime ball.
        helper.assertTrue(om.matches(een, helper.getLevel())
                && om.assemble(een).is(net.minecraft.world.item.Items.SLIME_BALL), "one guh slimeball = one slimeball");
        helper.succeed();
    }

    /**
     * Looks up a mod recipe by id and fails the test when it is missing or not a crafting recipe.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static net.minecraft.world.item.crafting.CraftingRecipe recept(GameTestHelper helper, String id) {
        // Looked up by resource key in the recipe registry under the mod namespace; a missing
        // recipe becomes null.
        net.minecraft.world.item.crafting.RecipeHolder<?> h = helper.getLevel().getServer()
                .getRecipeManager()
                .byKey(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.RECIPE,
                        nl.qualero.guhs.Guhs.id(id))).orElse(null);
        helper.assertTrue(h != null && h.value() instanceof net.minecraft.world.item.crafting.CraftingRecipe, "the recipe " + id);
        // The cast relies on the assertion above having passed for this holder.
        return (net.minecraft.world.item.crafting.CraftingRecipe) h.value();
    }

    private EconomieGameTests() {}
}
