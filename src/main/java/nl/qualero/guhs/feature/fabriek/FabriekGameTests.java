/*
 * Game tests for the factory machines. Most tests place a machine with `machine`, fill its slots
 * with `leg`, then use a `GameTestHelper` sequence that polls `tel` until the expected output
 * count appears. Each follow-up step then checks what was used up and what was left. The last test
 * uses no machine: it tames, picks up, puts down and breeds a wolkenschaapje with a mock survival
 * player. All tests share one template room and one batch, so anything a test spawns and leaves
 * behind can stay in that room.
 */
package nl.qualero.guhs.feature.fabriek;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

import nl.qualero.guhs.block.entity.BankGuhBlockEntity;
import nl.qualero.guhs.feature.bio.Bio;
import nl.qualero.guhs.feature.bio.dieren.DierenSlice;
import nl.qualero.guhs.feature.bio.dieren.WolkenschaapjeEntity;
import nl.qualero.guhs.feature.piep.PiepDierItem;
import nl.qualero.guhs.feature.techmachine.TechBlockEntity;
import nl.qualero.guhs.feature.vadskracht.Kisten;
import nl.qualero.guhs.feature.vadskracht.MachineBlock;
import nl.qualero.guhs.feature.vadskracht.TestbronBlock;
import nl.qualero.guhs.feature.vadskracht.VadskrachtFeature;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModBlocks;
import nl.qualero.guhs.registry.ModItems;

/**
 * Gametests voor de fabriekjes: elke machine krijgt een testbron achter zich en wordt dan gevuld en
 * geteld.
 */
public class FabriekGameTests {

    private static final String BATCH = "fabriek";
    /**
     * Every test builds inside this same template structure.
     */
    private static final String KAMER = "techmachine_test_kamer";

    /**
     * Positions are relative to the test structure, with a fixed height of 2; `setBlock` works on
     * these directly, while world lookups need `helper.absolutePos` first.
     */
    private static BlockPos groundPos(int x, int z) {
        return new BlockPos(x, 2, z);
    }

    /**
     * Places the block facing north and a testbron at strength 5 on its south side, which is its
     * back. It then fetches the block entity by absolute position. The cast to `T` is unchecked,
     * so a caller's declared type that does not match the block's entity fails with a
     * `ClassCastException` at the assignment.
     */
    private static <T extends TechBlockEntity> T machine(GameTestHelper helper, BlockPos pos, Block block) {
        helper.setBlock(pos, block.defaultBlockState().setValue(MachineBlock.FACING, Direction.NORTH));
        helper.setBlock(pos.south(), VadskrachtFeature.TESTBRON.get().defaultBlockState()
                .setValue(TestbronBlock.KRACHT, 5));
        return (T) helper.getLevel().getBlockEntity(helper.absolutePos(pos));
    }

    /**
     * Writes the stack's resource and count straight into slot `vak` of the machine's handler.
     */
    private static void leg(TechBlockEntity m, int vak, ItemStack stack) {
        m.vakken().set(vak, ItemResource.of(stack), stack.getCount());
    }

    /**
     * The double cast through a wildcard only satisfies generics. `Kisten.tel` gets a predicate
     * that matches `item` across the handler, and its total is narrowed to `int` for the
     * assertions.
     */
    private static int tel(TechBlockEntity m, Item item) {
        return (int) Kisten.tel((ResourceHandler<ItemResource>) (ResourceHandler<?>) m.vakken(),
                s -> s.is(item));
    }

    /**
     * `Bio.item` falls back to air for an unknown id, so air here means the item is not
     * registered. Throwing keeps a test from silently running with empty stacks.
     */
    private static Item guhs(String id) {
        Item i = Bio.item(id, Items.AIR);
        if (i == Items.AIR) throw new IllegalStateException("no guhs:" + id);
        return i;
    }

    /** Een speler in survival, met een lege tas. */
    private static ServerPlayer speler(GameTestHelper helper) {
        // A survival player with an emptied inventory, so the pickup test's slot scan can only
        // find the item it creates itself.
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        p.getInventory().clearContent();
        return p;
    }

    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 200)
    public static void fabriekMaaktTrappenUitKnuffelsteen(GameTestHelper helper) {
        BouwblokkenFabriekBlockEntity f = machine(helper, groundPos(4, 4),
                FabriekFeature.BOUWBLOKKEN_FABRIEK.get());
        Item steen = guhs("knuffelsteen"), trap = guhs("knuffelsteen_trap");
        // Seven stones with a six-stone job give one run and a leftover of 7 − 6 = 1. That run
        // adds four stairs to the example stair, which is why the wait below looks for 5.
        leg(f, 0, new ItemStack(steen, 7)); // goedje is 6: er blijft er eentje over
        // Slot 2 holds the example that selects the recipe, and it is asserted never to be
        // consumed.
        leg(f, 2, new ItemStack(trap)); // het voorbeeldje

        // After reaching 5, the test idles 30 ticks to show that the single leftover stone starts
        // no further job.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(tel(f, trap) == 5,
                        "4 stairs made (+ the example): " + tel(f, trap)))
                .thenIdle(30) // maalt door, maakt niets bij — nog steeds vijf
                .thenExecute(() -> {
                    helper.assertTrue(tel(f, steen) == 1, "6 knuffelsteen used, 1 left over: " + tel(f, steen));
                    helper.assertTrue(tel(f, trap) == 5, "no more stairs without blocks: " + tel(f, trap));
                    // en het voorbeeld gaat nooit op
                    helper.assertTrue(f.vakken().getAmountAsInt(2) == 1, "the example stays");
                })
                .thenSucceed();
    }

    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 300)
    public static void fabriekBankLink(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        helper.setBlock(groundPos(1, 1), ModBlocks.BANK_GUH.get());
        // The bank's block entity is looked up by absolute position, since `level` works in world
        // coordinates.
        BankGuhBlockEntity bank = (BankGuhBlockEntity) level.getBlockEntity(helper.absolutePos(groundPos(1, 1)));
        BouwblokkenFabriekBlockEntity f = machine(helper, groundPos(4, 4),
                FabriekFeature.BOUWBLOKKEN_FABRIEK.get());
        Item steen = guhs("knuffelsteen"), plaat = guhs("knuffelsteen_plaat");

        // The stones go only into the bank, so the machine must pull its input through the link.
        // The asserted ratio is 6 stones to 12 slabs, and later 3 stones to 6 slabs.
        bank.getStorage().insert(new ItemStack(steen, 6));
        f.koppelBank(bank.bankId());
        leg(f, 2, new ItemStack(plaat));

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        bank.getStorage().count(new ItemStack(plaat)) == 12L,
                        "the slabs went into the bank: " + bank.getStorage().count(new ItemStack(plaat))))
                .thenExecute(() -> {
                    helper.assertTrue(bank.getStorage().count(new ItemStack(steen)) == 0L,
                            "the knuffelsteen came out of the bank");
                    // En niet in zijn eigen vakken.
                    helper.assertTrue(tel(f, plaat) == 1, "nothing in its own slots but the example");
                    // Ontkoppel en koppel naar een kist.
                    f.koppelBank(null);
                    helper.setBlock(groundPos(7, 1), Blocks.CHEST);
                    f.koppelKist(helper.absolutePos(groundPos(7, 1)));
                    // Stones go into the chest after it is linked, so the next wait can only pass
                    // through the chest link.
                    Kisten.stop(Kisten.van(level, helper.absolutePos(groundPos(7, 1)), null),
                            new ItemStack(steen, 3));
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        Kisten.tel(Kisten.van(level, helper.absolutePos(groundPos(7, 1)), null),
                                s -> s.is(plaat)) == 6L,
                        "the linked chest got 6 slabs"))
                .thenSucceed();
    }

    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 300)
    public static void fabriekScheerstalScheert(GameTestHelper helper) {
        ScheerstalBlockEntity stal = machine(helper, groundPos(4, 6),
                FabriekFeature.SCHEERSTAL.get());
        WolkenschaapjeEntity s =
                helper.spawn(DierenSlice.WOLKENSCHAAPJE.get(), groundPos(4, 3));
        // `houd(null)` leaves the sheep unowned, which the original comment says is the kind that
        // gets shorn. Turning off AI keeps it in place, 3 blocks north of the stall.
        s.houd(null); // wilde schaapjes worden geschoren
        s.setNoAi(true);
        Item pluis = guhs("wolkenpluis");

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        tel(stal, pluis) > 0, "wolkenpluis in the Scheerstal"))
                .thenExecute(() -> helper.assertTrue(s.isGeschoren(), "the schaapje is shorn"))
                .thenSucceed();
    }

    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 200)
    public static void fabriekSpinmachineSpintWol(GameTestHelper helper) {
        SpinmachineBlockEntity m = machine(helper, groundPos(4, 4),
                FabriekFeature.SPINMACHINE.get());
        // Four pluis at two per wool should give exactly 2 white wool and leave no pluis.
        leg(m, 0, new ItemStack(FabriekFeature.PLUIS.get(), 4)); // 2 wolkenpluis = 1 wol

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        tel(m, Items.WHITE_WOOL) == 2, "two wool: " + tel(m, Items.WHITE_WOOL)))
                .thenExecute(() -> helper.assertTrue(
                        tel(m, FabriekFeature.PLUIS.get()) == 0, "the pluis is used"))
                .thenSucceed();
    }

    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 200)
    public static void fabriekVerfbadVerftWol(GameTestHelper helper) {
        VerfbadBlockEntity m = machine(helper, groundPos(4, 4), FabriekFeature.VERFBAD.get());
        leg(m, 0, new ItemStack(Items.WHITE_WOOL, 2));
        // Each wool uses one dye, so 2 wool + 2 red dye → 2 red wool with both inputs used up.
        leg(m, 1, new ItemStack(Items.RED_DYE, 2));

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        tel(m, Items.RED_WOOL) == 2, "two red wool: " + tel(m, Items.RED_WOOL)))
                .thenExecute(() -> helper.assertTrue(
                        tel(m, Items.RED_DYE) == 0 && tel(m, Items.WHITE_WOOL) == 0,
                        "wool and dye used"))
                .thenSucceed();
    }

    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 200)
    public static void fabriekKleurmolenMaaltMetBonus(GameTestHelper helper) {
        KleurmolenBlockEntity m = machine(helper, groundPos(4, 4),
                FabriekFeature.KLEURMOLEN.get());

        // Het maanbloemetje is zwart.
        helper.assertTrue(Kleuren.van(helper.getLevel(), new ItemStack(guhs("maanbloemetje"))).is(Items.BLACK_DYE),
                "maanbloemetje = black");
        // Round-trips every `DyeColor` through `kleurstof` and `kleur` to check that the id-based
        // lookup finds each vanilla dye.
        for (DyeColor k : DyeColor.values()) {
            helper.assertTrue(Kleuren.kleur(new ItemStack(Kleuren.kleurstof(k))) == k, "dye of " + k);
        }
        // One cornflower should give its recipe's blue dye plus a bonus. The assertions accept 2
        // or 3 and require the flower to be used up.
        leg(m, 0, new ItemStack(Items.CORNFLOWER));

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        tel(m, Items.BLUE_DYE) >= 2, "blue dye"))
                .thenExecute(() -> helper.assertTrue(
                        tel(m, Items.BLUE_DYE) <= 3 && tel(m, Items.CORNFLOWER) == 0,
                        "one cornflower = 2 or 3 blue dye: " + tel(m, Items.BLUE_DYE)))
                .thenSucceed();
    }

    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 200)
    public static void fabriekRegenboogpersPerstGekozenKleur(GameTestHelper helper) {
        RegenboogpersBlockEntity m = machine(helper, groundPos(4, 4),
                FabriekFeature.REGENBOOGPERS.get());
        // Sets the colour explicitly before any example dye is present.
        m.kies(DyeColor.LIME);
        // Two pluis and one sauce bucket. The expected result is two jobs of 2 lime dye each, so 4
        // dye in total.
        leg(m, 0, new ItemStack(FabriekFeature.PLUIS.get(), 2));
        leg(m, 1, new ItemStack(ModItems.KAAS_SAUS_BUCKET.get())); // genoeg saus én een emmertje terug

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        tel(m, Items.LIME_DYE) == 4, "two jobs of 2 lime dye: " + tel(m, Items.LIME_DYE)))
                .thenExecute(() -> {
                    helper.assertTrue(tel(m, Items.BUCKET) == 1, "the empty bucket");
                    // A bucket holds 1000, and two jobs of 100 sauce each leave 1000 − 2·100 =
                    // 800. The emptied bucket is checked just above.
                    helper.assertTrue(m.saus() == 800, "kaassaus used: " + m.saus());
                    // een voorbeeldkleurstof kiest de kleur
                    leg(m, 2, new ItemStack(Items.PURPLE_DYE));
                    helper.assertTrue(m.kleur() == DyeColor.PURPLE, "an example dye picks the colour");
                })
                .thenSucceed();
    }

    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 600)
    public static void fabriekSchaapjeOppakkenEnKweken(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer p = speler(helper);
        WolkenschaapjeEntity s =
                helper.spawn(DierenSlice.WOLKENSCHAAPJE.get(), groundPos(2, 2));

        // Wolkensuikerspin: het is jouw schaapje.
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(guhs("wolkensuikerspin"), 4));
        // Interacting with wolkensuikerspin in hand must tame the sheep, give it to `p` as owner
        // and mark it held.
        s.mobInteract(p, InteractionHand.MAIN_HAND);
        helper.assertTrue(s.isTame() && s.isOwnedBy(p) && s.isGehouden(),
                "wolkensuikerspin: it is yours (tame)");

        // Oppakken: weg uit de wereld, en in je tas een item van dit schaapje.
        helper.assertTrue(PiepDierItem.pakOp(s, p), "picked up");
        helper.assertTrue(s.isRemoved(), "gone from the world");
        ItemStack item = ItemStack.EMPTY;
        // Scans every inventory slot, and the last match wins. The inventory was cleared, so only
        // the picked-up item can match.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            if (p.getInventory().getItem(i).is(FabriekFeature.WOLKENSCHAAPJE_ITEM.get())) {
                item = p.getInventory().getItem(i);
            }
        }
        helper.assertTrue(!item.isEmpty(), "a wolkenschaapje_item in the pockets");

        // Neerzetten: nog steeds tam, nog steeds van jou.
        WolkenschaapjeEntity terug = PiepDierItem.zetNeer(item, level,
                helper.absoluteVec(groundPos(2, 2).getCenter()), 0f,
                DierenSlice.WOLKENSCHAAPJE.get());
        helper.assertTrue(terug != null && terug.isTame() && terug.isOwnedBy(p),
                "put down again: still tame, still yours");

        // Twee tamme schaapjes met suikerspin: een lammetje van dezelfde baas.
        WolkenschaapjeEntity b =
                helper.spawn(DierenSlice.WOLKENSCHAAPJE.get(), groundPos(3, 2));
        // The second sheep is tamed and held by the same player, so both parents share one owner.
        b.tame(p);
        b.houd(p);
        // Age 0 makes the returned sheep an adult with no breeding cooldown, so love mode can
        // start.
        terug.setAge(0);
        for (WolkenschaapjeEntity x : new WolkenschaapjeEntity[]{terug, b}) {
            // A fresh stack each time, in case the interaction uses some of it up.
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(guhs("wolkensuikerspin"), 4));
            x.mobInteract(p, InteractionHand.MAIN_HAND);
            helper.assertTrue(x.isInLove(), "wolkensuikerspin makes a tame schaapje fall in love");
        }

        // A box of 12 blocks around the structure origin, large enough to find the lamb wherever
        // it spawns in the room.
        AABB kamer = new AABB(helper.absolutePos(BlockPos.ZERO)).inflate(12);
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        level.getEntitiesOfClass(WolkenschaapjeEntity.class, kamer, AgeableMob::isBaby).size() == 1,
                        "a lammetje is born"))
                .thenExecute(() -> {
                    WolkenschaapjeEntity lam = level.getEntitiesOfClass(WolkenschaapjeEntity.class, kamer,
                            AgeableMob::isBaby).get(0);
                    helper.assertTrue(lam.isTame() && lam.isOwnedBy(p), "the lammetje belongs to the same keeper");
                    // de kamer opruimen voor de volgende
                    for (WolkenschaapjeEntity schaap : level.getEntitiesOfClass(WolkenschaapjeEntity.class, kamer)) {
                        schaap.discard();
                    }
                    level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
                })
                .thenSucceed();
    }
}
