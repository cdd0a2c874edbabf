/*
 * Gametests in the "vksurvival" batch that build small Vadskracht setups in a test structure and
 * check how they behave in a running level. Most tests place a test source and a few blocks
 * through the static helpers, then look up the net at an absolute position and assert its status,
 * node count or demand. Where block updates need time, the tests wait a few ticks with
 * runAfterDelay and nest each next step inside the previous callback, so the steps run in order.
 * Other tests poll with succeedWhen until their timeout, and the last one only inspects loaded
 * recipes without placing blocks.
 */
package nl.qualero.guhs.feature.vksurvival;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.HoneycombItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.WeatheringCopper;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.fossielmijn.FossielmijnFeature;
import nl.qualero.guhs.feature.guhoven.GuhOvenBlockEntity;
import nl.qualero.guhs.feature.guhoven.GuhovenFeature;
import nl.qualero.guhs.feature.techbeurs.TechbeursFeature;
import nl.qualero.guhs.feature.techbeurs.VadsschakelaarBlock;
import nl.qualero.guhs.feature.techquest.TechquestFeature;
import nl.qualero.guhs.feature.vadskracht.TestbronBlock;
import nl.qualero.guhs.feature.vadskracht.VadsKracht;
import nl.qualero.guhs.feature.vadskracht.VadsNet;
import nl.qualero.guhs.feature.vadskracht.VadsVerbruiker;
import nl.qualero.guhs.feature.vadskracht.VadskrachtFeature;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Gametests voor de Vadskracht-survival: koperbuizen, verweren en wassen, meters,
 * kabels, deuren, de lift, de guhoven en de recepten per tier.
 */
public class VkSurvivalGameTests {

    /**
     * BATCH groups all these tests into one batch; KAMER and HOOG name structure templates, and
     * HOOG is used only by the lift test.
     */
    private static final String BATCH = "vksurvival";
    private static final String KAMER = "vadskracht_test_kamer";
    private static final String HOOG = "techbeurs/vadslamp_kamer";

    /**
     * Gives a structure-relative position at the fixed height y = 2, so p(3, 1) is (3, 2, 1);
     * tests that need other heights, like the lift test, build a BlockPos directly.
     */
    static BlockPos p(int x, int z) {
        return new BlockPos(x, 2, z);
    }

    /** Zet een testbron met kracht 1 op pos. */
    static void bron(final GameTestHelper helper, final BlockPos pos) {
        // Sets KRACHT to 1 explicitly instead of relying on the block's default state; the
        // position is relative, as setBlock expects.
        helper.setBlock(pos, VadskrachtFeature.TESTBRON.get().defaultBlockState()
            .setValue(TestbronBlock.KRACHT, 1));
    }

    /** Een nieuw, ongewaxt koperbuis-blok van de gegeven soort, langs een as. */
    static BlockState buis(final String soort, final Direction.Axis as) {
        // Always the NIEUW phase and unwaxed; only AXIS is set, so a pipe laid along X lines up
        // with neighbours at x - 1 and x + 1.
        return VkFeature.koper(soort, VkFeature.Fase.NIEUW, false).defaultBlockState()
            .setValue(KoperbuisBlock.AXIS, as);
    }

    /**
     * VadsKracht.net takes world coordinates, hence absolutePos; the cable test compares two
     * results with ==, so it expects the same object for positions in one net.
     */
    static VadsNet net(final GameTestHelper helper, final BlockPos pos) {
        return VadsKracht.net(helper.getLevel(), helper.absolutePos(pos));
    }

    /**
     * Calls equals on verwacht, so verwacht must not be null, and the boxed types must match:
     * Integer 5 equals a boxed int size, but would not equal a Long.
     */
    static void gelijk(final GameTestHelper helper, final Object verwacht, final Object echt, final String wat) {
        helper.assertTrue(verwacht.equals(echt), wat + ": expected " + verwacht + ", got " + echt);
    }

    /**
     * Builds a row at z = 1: source at x = 1, pipes at x = 2 and 3, valve at x = 4 and oven at x =
     * 5, all along the X axis.
     */
    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 100)
    public static void vkBuizenGeleidenAlleenDoorHunEinden(final GameTestHelper helper) {
        bron(helper, p(1, 1));
        helper.setBlock(p(2, 1), buis("koperbuis", Direction.Axis.X));
        helper.setBlock(p(3, 1), buis("koperbuis", Direction.Axis.X));
        helper.setBlock(p(4, 1), buis("koperbuis_klep", Direction.Axis.X));
        helper.setBlock(p(5, 1), GuhovenFeature.GUH_OVEN.get());
        // The block entity exists as soon as setBlock returns, so the cast is done here and the
        // reference is reused in the later callbacks.
        GuhOvenBlockEntity oven = (GuhOvenBlockEntity) helper.getLevel().getBlockEntity(helper.absolutePos(p(5, 1)));

        // Looked up from the middle pipe, so a count of 5 shows that the net reaches both ends of
        // the row.
        VadsNet net = net(helper, p(3, 1));
        gelijk(helper, VadsNet.Status.DRAAIT, net.status(), "status");
        gelijk(helper, 5, net.knopen().size(), "source, two pipes, the valve and the oven are one net");

        // Waits 3 ticks so the power state has settled before the first checks.
        helper.runAfterDelay(3L, () -> {
            helper.assertTrue(oven.heeftKracht(), "the oven has vadskracht through the pipes");
            // The interior pipe shows power but is no consumer.
            helper.assertBlockProperty(p(2, 1), VkKnoopBlock.AAN, true);
            // knoop returns the node at that position; the pipe must not be a VadsVerbruiker.
            helper.assertTrue(!(VadsKracht.knoop(helper.getLevel(), helper.absolutePos(p(2, 1))) instanceof VadsVerbruiker),
                "a pipe only watches: no consumer that reads as switched off");

            // A closed valve stops the line.
            KoperbuisBlock.Klep.zet(helper.getLevel(), helper.absolutePos(p(4, 1)), false);
            // Each change is followed by another 3-tick wait before its effects are checked.
            helper.runAfterDelay(3L, () -> {
                helper.assertFalse(oven.heeftKracht(), "a closed valve cuts the line");
                // The pipe at x = 3 lies between the source and the closed valve, so it stays on;
                // only what lies past the valve loses power.
                helper.assertBlockProperty(p(3, 1), VkKnoopBlock.AAN, true);
                // The valve is reopened first, so the next step tests the rotated pipe alone and
                // not the closed valve.
                KoperbuisBlock.Klep.zet(helper.getLevel(), helper.absolutePos(p(4, 1)), true);

                // A rotated interior pipe leaves the line: it does not carry, it does not switch on.
                helper.setBlock(p(3, 1), buis("koperbuis", Direction.Axis.Z));
                helper.runAfterDelay(3L, () -> {
                    helper.assertFalse(oven.heeftKracht(), "a pipe across the line does not carry it");
                    // Turned across the line along Z, the pipe no longer connects to its X
                    // neighbours, so it reports AAN false.
                    helper.assertBlockProperty(p(3, 1), VkKnoopBlock.AAN, false);
                    helper.succeed();
                });
            });
        });
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void vkKoperVerweertEnWaxt(final GameTestHelper helper) {
        // Walks each kind in KOPER_SOORTEN through every Fase; the chain check treats the
        // declaration order of Fase as the weathering order.
        for (String soort : VkFeature.KOPER_SOORTEN) {
            VkFeature.Fase[] f = VkFeature.Fase.values();
            for (int i = 0; i < f.length; i++) {
                Block b = VkFeature.koper(soort, f[i], false);

                // getNext reads the weathering map of WeatheringCopper, so this checks that each
                // unwaxed phase is registered with the following phase as its next block.
                Optional<Block> volgende = WeatheringCopper.getNext(b);
                // For n phases, indices 0 to n - 2 must weather into index i + 1, and index n - 1
                // must have no next block.
                if (i + 1 < f.length) {
                    helper.assertTrue(volgende.isPresent()
                        && volgende.get() == VkFeature.koper(soort, f[i + 1], false),
                        soort + " " + f[i] + " weathers on");
                } else {
                    helper.assertTrue(volgende.isEmpty(), soort + " oxidized is the end");
                }

                // getWaxed maps a state to the waxed block of the same phase; is() compares only
                // the block, not the properties.
                Optional<BlockState> was = HoneycombItem.getWaxed(b.defaultBlockState());
                helper.assertTrue(was.isPresent()
                    && was.get().is(VkFeature.koper(soort, f[i], true)), soort + " " + f[i] + " waxes");

                // A waxed copper does not weather on.
                helper.assertTrue(WeatheringCopper.getNext(VkFeature.koper(soort, f[i], true)).isEmpty(),
                    "a waxed " + soort + " stays");
            }
        }

        // And the waxed state keeps its property: a bend does not wax into a straight pipe.
        BlockState bocht = VkFeature.koper("koperbuis_bocht", VkFeature.Fase.NIEUW, false).defaultBlockState()
            .setValue(KoperbuisBlock.BOCHT, KoperbuisBlock.Bocht.OOST_BOVEN);
        // orElseThrow makes a missing waxed form fail with an exception instead of an assertion
        // message.
        helper.assertTrue(HoneycombItem.getWaxed(bocht).orElseThrow()
            .getValue(KoperbuisBlock.BOCHT) == KoperbuisBlock.Bocht.OOST_BOVEN, "waxing keeps the bend");
        // Nothing here needs ticks, so the test succeeds at once.
        helper.succeed();
    }

    /**
     * A source, a pipe and an oven in a row at z = 1; the meter stands beside the oven and the
     * display beside the source, one row further at z = 2.
     */
    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 120)
    public static void vkDrukmeterEnDisplayLezenHunNet(final GameTestHelper helper) {
        bron(helper, p(1, 1));
        helper.setBlock(p(2, 1), buis("koperbuis", Direction.Axis.X));
        helper.setBlock(p(3, 1), GuhovenFeature.GUH_OVEN.get());

        // The meter and the display read the net they are on.
        helper.setBlock(p(3, 2), VkFeature.DRUKMETER.get().defaultBlockState().setValue(MeterBlock.FACING, Direction.SOUTH));
        // Both meter blocks face SOUTH.
        helper.setBlock(p(1, 2), VkFeature.DRUKMETER_DISPLAY.get().defaultBlockState().setValue(MeterBlock.FACING, Direction.SOUTH));

        // succeedWhen runs the check every tick and passes as soon as it holds, failing only when
        // the 120 ticks run out.
        helper.succeedWhen(() -> {
            // The meter shows the net's demand of 5 as STAND, while the display reports supply 10,
            // demand 5 and status DRAAIT.
            helper.assertBlockProperty(p(3, 2), MeterBlock.STAND, 5);
            // The display's block entity may be null; the check guards for this, so the message
            // shows "-" instead of throwing.
            MeterBlock.Kern d = (MeterBlock.Kern) helper.getLevel().getBlockEntity(helper.absolutePos(p(1, 2)));
            helper.assertTrue(d != null && d.aanbod() == 10 && d.vraag() == 5
                    && d.status() == VadsNet.Status.DRAAIT,
                "the display reads 10 / 5 / runs, got "
                    + (d == null ? "-" : d.aanbod() + " / " + d.vraag() + " / " + d.status()));
        });
    }

    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 100)
    public static void vkKabelMaaktEenNetVanTweeMasten(final GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Two masts far apart: the cable is the bridge between the nets.
        helper.setBlock(p(1, 1), VkFeature.VADSMAST.get());
        // Masts at (1, 1) and (7, 9) are too far apart to share a net through their neighbours;
        // the source touches the first mast and the oven the second.
        helper.setBlock(p(7, 9), VkFeature.VADSMAST.get());
        bron(helper, p(1, 2));
        helper.setBlock(p(7, 8), GuhovenFeature.GUH_OVEN.get());
        // A baseline before any cable: without it, the oven's net has no source.
        gelijk(helper, VadsNet.Status.GEEN_BRON, net(helper, p(7, 8)).status(),
            "without a cable the oven has no source");

        // The same random id goes into every klik call, so each pair of clicks belongs to one
        // user.
        UUID wie = UUID.randomUUID();
        ItemStack spoel = new ItemStack(VkFeature.VADSKABEL.get(), 3);
        // klik returns a word for each step: "begin" for the first mast, "vast" once a cable is
        // laid, "los" once one is removed.
        gelijk(helper, "begin", VadskabelItem.klik(level, wie, helper.absolutePos(p(1, 1)), spoel, false, null),
            "first click");
        gelijk(helper, "vast", VadskabelItem.klik(level, wie, helper.absolutePos(p(7, 9)), spoel, false, null),
            "second click");
        // The stack started at 3, so laying one cable leaves 2.
        gelijk(helper, 2, spoel.getCount(), "one spool per cable");

        VadsNet net = net(helper, p(7, 8));
        gelijk(helper, VadsNet.Status.DRAAIT, net.status(), "with the cable");
        // Identity comparison: the cable merges both sides into one net object, not two equal
        // ones.
        helper.assertTrue(net == net(helper, p(1, 2)), "the source and the far oven are one net");

        // Clicking the same two masts again takes the cable off.
        gelijk(helper, "begin", VadskabelItem.klik(level, wie, helper.absolutePos(p(7, 9)), spoel, false, null),
            "again, first");
        // The same two masts are clicked in reverse order, with true as the fifth argument, and
        // the answer is "los".
        gelijk(helper, "los", VadskabelItem.klik(level, wie, helper.absolutePos(p(1, 1)), spoel, true, null),
            "again, second: off");
        // After removal the far oven is back to GEEN_BRON.
        gelijk(helper, VadsNet.Status.GEEN_BRON, net(helper, p(7, 8)).status(), "the cable is off");
        VadskabelItem.vergeet();
        helper.succeed();
    }

    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 100)
    public static void vkDeurenGaanOpenOpVadskracht(final GameTestHelper helper) {
        // Switch, sluisdeur en ophaalbrug in one net: both segments follow the switch.
        bron(helper, p(1, 5));
        // The switch sits between the source and both segments, all in row z = 5, so everything
        // behind it depends on its state.
        helper.setBlock(p(2, 5), TechbeursFeature.VADSSCHAKELAAR.get());
        helper.setBlock(p(3, 5), VkFeature.SLUISDEUR.get());
        helper.setBlock(p(4, 5), VkFeature.OPHAALBRUG.get());

        helper.runAfterDelay(3L, () -> {
            helper.assertBlockProperty(p(3, 5), VkKnoopBlock.AAN, true);
            helper.assertBlockProperty(p(4, 5), VkKnoopBlock.AAN, true);
            // A demand of 2 comes from the two segments together.
            gelijk(helper, 2, net(helper, p(3, 5)).vraag(),
                "each segment asks its VK");

            // Switch off: both segments switch off too.
            VadsschakelaarBlock.zet(helper.getLevel(), helper.absolutePos(p(2, 5)), false);
            // Waits 3 ticks so the switch-off reaches both segments.
            helper.runAfterDelay(3L, () -> {
                helper.assertBlockProperty(p(3, 5), VkKnoopBlock.AAN, false);
                helper.assertBlockProperty(p(4, 5), VkKnoopBlock.AAN, false);
                helper.succeed();
            });
        });
    }

    @GuhTest(template = HOOG, batch = BATCH, timeoutTicks = 160)
    public static void vkLiftRijdtNaarDeKnop(final GameTestHelper helper) {
        // The motor with a source beside it and a call button at the upper floor.
        helper.setBlock(new BlockPos(7, 2, 7), VkFeature.VADSLIFT.get());
        bron(helper, new BlockPos(6, 2, 7));
        helper.setBlock(new BlockPos(8, 5, 7), VkFeature.LIFTKNOP.get());
        LiftBlock.Kern motor = (LiftBlock.Kern) helper.getLevel()
            .getBlockEntity(helper.absolutePos(new BlockPos(7, 2, 7)));

        // Floors are kept as absolute Y values, so the expected values are converted with
        // absolutePos too.
        final int vloer = helper.absolutePos(new BlockPos(7, 4, 7)).getY();
        // A 5-tick wait before the motor's floors are read.
        helper.runAfterDelay(5L, () -> {
            // List.equals checks order, so the floors must be in order from bottom to top:
            // absolute y of 3, then of 4.
            gelijk(helper, List.of(helper.absolutePos(new BlockPos(7, 3, 7)).getY(), vloer),
                motor.verdiepingen(), "the floors");
            // The button finds the motor.
            helper.assertTrue(LiftknopBlock.motor(helper.getLevel(),
                helper.absolutePos(new BlockPos(8, 5, 7))) == motor, "the button finds the motor");

            // roep answers "komt" when the cage has to travel and "hier" when it is already at
            // that floor.
            gelijk(helper, "komt", motor.roep(vloer), "called");
            // Gives the cage 30 ticks to arrive; its Y may differ from the floor by less than
            // 0.01, and it must have stopped.
            helper.runAfterDelay(30L, () -> {
                LiftkooiEntity k = motor.kooi();
                helper.assertTrue(k != null && Math.abs(k.getY() - vloer) < 0.01 && !k.rijdt(),
                    "the cage stands at the floor, y " + (k == null ? "-" : k.getY()));

                // Calling to where it stands answers "hier".
                gelijk(helper, "hier", motor.roep(vloer), "called again");

                // Breaking the motor removes the cage.
                helper.getLevel().destroyBlock(helper.absolutePos(new BlockPos(7, 2, 7)), false);
                // k cannot be null here, since the earlier assertion would have failed; removal is
                // checked right after destroyBlock, with no tick in between.
                helper.assertTrue(k.isRemoved(), "the cage goes with its motor");
                helper.succeed();
            });
        });
    }

    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 320)
    public static void vkGuhovenBaktMessing(final GameTestHelper helper) {
        // A stack of 2, so one bake should leave exactly one in the input slot.
        ItemStack mengsel = new ItemStack(VkFeature.MESSINGMENGSEL.get(), 2);

        // A normal furnace cannot bake a Messingmengsel.
        helper.assertTrue(helper.getLevel().recipeAccess()
            .getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(mengsel), helper.getLevel()).isEmpty(),
            "a normal furnace cannot bake Messingmengsel");

        bron(helper, p(1, 1));
        helper.setBlock(p(2, 1), GuhovenFeature.GUH_OVEN.get());
        GuhOvenBlockEntity oven = (GuhOvenBlockEntity) helper.getLevel().getBlockEntity(helper.absolutePos(p(2, 1)));
        // Input goes into slot 0, and the result is read from slot 2 below.
        oven.setItem(0, mengsel);

        // Polls until slot 2 holds exactly one Messingstaaf; the 320-tick timeout bounds the bake
        // time.
        helper.succeedWhen(() -> {
            ItemStack uit = oven.getItem(2);
            helper.assertTrue(uit.is(VkFeature.MESSINGSTAAF.get()) && uit.getCount() == 1,
                "a Messingstaaf came out, got " + uit);
            // Two Messingmengsels in, one taken.
            helper.assertTrue(oven.getItem(0).getCount() == 1, "one Messingmengsel was used");
        });
    }

    // MARK: - Receptentest: de fases van het Barbecuether

    private static Recipe<?> recept(final GameTestHelper helper, final String naam) {
        // Looks the recipe up by its key in the recipe registry, under the guhs namespace via
        // Guhs.id.
        Optional<RecipeHolder<?>> r = helper.getLevel().getServer().getRecipeManager()
            .byKey(ResourceKey.create(Registries.RECIPE, Guhs.id(naam)));
        // assertTrue throws when the recipe is absent, so r.get() below is reached only when it is
        // present.
        helper.assertTrue(r.isPresent(), "the recipe guhs:" + naam + " loads");
        return r.get().value();
    }

    /**
     * True when any ingredient in the recipe's placement info accepts a single stack of the item;
     * one match is enough.
     */
    private static boolean vraagt(final Recipe<?> recept, final Item item) {
        // A single stack of the item.
        ItemStack stack = new ItemStack(item);
        return recept.placementInfo().ingredients().stream().anyMatch(i -> i.test(stack));
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void vkReceptenInHunTier(final GameTestHelper helper) {
        // These three items mark the higher tiers: zoutkristal, the RECEPT_MACHINES card and
        // gloeister.
        Item zout = FossielmijnFeature.ZOUTKRISTAL.get();
        Item kaart = TechquestFeature.RECEPT_MACHINES.get();
        // gloeister is fetched from the item registry by its id rather than through a feature
        // field.
        Item gloeister = BuiltInRegistries.ITEM.getValue(Guhs.id("gloeister"));

        // Tier 1 needs no zoutkristal, card or gloeister.
        for (String n : List.of("messingmengsel", "vk_messingblok", "vk_koperplaat", "vk_koperbuis",
            "vk_koperbuis_bocht", "vk_koperbuis_klep", "vk_drukmeter", "vk_as", "vk_tandwiel",
            "vk_tandwiel_groot", "vk_tandwiel_reus", "vk_messing_gloeiplaat")) {
            // Each tier-1 recipe must load and ask for none of the three marker items.
            Recipe<?> r = recept(helper, n);
            helper.assertTrue(!vraagt(r, zout) && !vraagt(r, kaart) && !vraagt(r, gloeister),
                "T1 " + n + " needs nothing of the Barbecuether");
        }
        // Tier 2 needs zoutkristal, but no card or gloeister.
        for (String n : List.of("vk_mastpaal", "vk_vadsmast", "vadskabel", "vk_vadscel", "vk_vadslift",
            "vk_liftknop")) {
            // Tier 2 must ask for zoutkristal, but not for the card or gloeister.
            Recipe<?> r = recept(helper, n);
            helper.assertTrue(vraagt(r, zout) && !vraagt(r, kaart) && !vraagt(r, gloeister),
                "T2 " + n + " needs zoutkristal, no card");
        }
        // Tier 3 runs on the card, without gloeister.
        for (String n : List.of("vk_sluisdeur", "vk_vadspoort", "vk_ophaalbrug", "vk_drukmeter_display")) {
            // Tier 3 is not checked for zoutkristal; it only has to ask for the card and not for
            // gloeister.
            Recipe<?> r = recept(helper, n);
            helper.assertTrue(vraagt(r, kaart) && !vraagt(r, gloeister), "T3 " + n + " needs the card");
        }

        // No recipe may produce an item whose id starts with vw_.
        ContextMap context = SlotDisplayContext.fromLevel(helper.getLevel());
        // Goes over every loaded recipe and every display it offers, resolving each result to
        // concrete stacks with a context built from the level.
        for (RecipeHolder<?> houder : helper.getLevel().getServer().getRecipeManager().getRecipes()) {
            for (RecipeDisplay d : houder.value().display()) {
                for (ItemStack st : d.result().resolveForStacks(context)) {
                    // Only the path of the item id is checked, so any namespace counts: an item
                    // whose path starts with vw_ fails the test.
                    helper.assertTrue(!BuiltInRegistries.ITEM.getKey(st.getItem()).getPath().startsWith("vw_"),
                        "no recipe makes " + st);
                }
            }
        }
        helper.succeed();
    }
}
