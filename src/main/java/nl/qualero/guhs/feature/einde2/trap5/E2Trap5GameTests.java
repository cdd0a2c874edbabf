package nl.qualero.guhs.feature.einde2.trap5;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

import nl.qualero.guhs.feature.vadskracht.Kisten;
import nl.qualero.guhs.feature.vadskracht.MachineBlock;
import nl.qualero.guhs.feature.vadskracht.TestMachineBlock;
import nl.qualero.guhs.feature.vadskracht.TestbronBlock;
import nl.qualero.guhs.feature.vadskracht.VadskrachtFeature;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

public class E2Trap5GameTests {

    private static final String BATCH = "einde2_trap5_machines";
    private static final String KAMER = "vadskracht_test_kamer";

    static BlockPos p(int x, int z) {
        // Every position in these tests lies on the layer y = 2.
        return new BlockPos(x, 2, z);
    }

    static void bron(GameTestHelper helper, BlockPos pos, int kracht) {
        helper.setBlock(pos, VadskrachtFeature.TESTBRON.get().defaultBlockState().setValue(TestbronBlock.KRACHT, kracht));
    }

    static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        return p;
    }

    /**
     * The zender powers the machines behind the ontvanger from its own source.
     * When the far side asks more than its net can carry, the zender's own net
     * and everything behind the ontvanger stand still.
     */
    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 400)
    public static void einde2Trap5ZenderOntvanger(GameTestHelper helper) {
        bron(helper, p(1, 1), 1);                                                   // the source this net stands on
        helper.setBlock(p(1, 2), E2Trap5Feature.ZENDER.get());
        helper.setBlock(p(7, 9), E2Trap5Feature.ONTVANGER.get());
        helper.setBlock(p(7, 8), VadskrachtFeature.TESTMACHINE.get());              // the one behind it
        // Block entities are looked up at absolute positions, because the p(...) coordinates are
        // relative to the test structure.
        TestMachineBlock.Kern een = (TestMachineBlock.Kern) helper.getLevel().getBlockEntity(helper.absolutePos(p(7, 8)));
        Zender.BlockEntityImpl zender = (Zender.BlockEntityImpl) helper.getLevel().getBlockEntity(helper.absolutePos(p(1, 2)));
        Ontvanger.BlockEntityImpl ontvanger = (Ontvanger.BlockEntityImpl) helper.getLevel().getBlockEntity(helper.absolutePos(p(7, 9)));
        // One-element arrays act as mutable holders, since the lambda may only capture effectively
        // final locals.
        int[] fase = {0};
        TestMachineBlock.Kern[] twee = {null};
        // succeedWhen re-runs this check every tick until it passes or the timeout hits. While the
        // ontvanger is not yet tuned or the first machine is not yet powered, phase 0 simply runs
        // again. The second machine is only placed after all of phase 0 holds.
        helper.succeedWhen(() -> {
            if (fase[0] == 0) {
                // ontvanger.zender() holds a world position, so the relative p(1, 2) is made
                // absolute before comparing.
                helper.assertTrue(helper.absolutePos(p(1, 2)).equals(ontvanger.zender()),
                        "the ontvanger tuned to the zender");
                helper.assertTrue(een.heeftKracht(), "the machine behind the ontvanger runs on the zender's source");
                // Its own 4 plus the 5 the far side asks: 9 fits in 10.
                helper.assertTrue(zender.doorgeven() == 5 && zender.vadsVraag() == 9,
                        "the zender asks its own 4 plus the 5 of the far side: " + zender.vadsVraag());
                helper.assertTrue(zender.zendt(), "the zender's net runs (9 of 10 VK)");
                helper.setBlock(p(6, 8), VadskrachtFeature.TESTMACHINE.get());      // a second machine: 4+5+5 > 10
                twee[0] = (TestMachineBlock.Kern) helper.getLevel().getBlockEntity(helper.absolutePos(p(6, 8)));
                // This is set before the deliberate failure below, because the throwing assertion
                // ends this run and nothing after it would execute.
                fase[0] = 1;
                helper.assertTrue(false, "(on to the heavy part)");                 // fail once so the next check sees the second machine
            }
            // The zender forwards both machines; its own net and everything
            // behind the ontvanger stand still.
            helper.assertTrue(zender.doorgeven() == 10, "the zender now forwards both machines: " + zender.doorgeven());
            helper.assertFalse(zender.heeftKracht(), "4 + 10 > 10: the zender's own net stands still");
            helper.assertFalse(een.heeftKracht() || twee[0].heeftKracht(), "and so does everything behind the ontvanger");
        });
    }

    /**
     * The tier 5 story line: it opens only for who finished the story, and a
     * project done ahead is remembered without skipping any step.
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 100)
    public static void einde2Trap5Lijn(GameTestHelper helper) {
        ServerPlayer a = speler(helper);
        ServerPlayer b = speler(helper);
        try {
            E2Trap5Commando.standIns();
            Verhaallijn lijn = E2Trap5.lijn();
            // Both lines are wiped first, so flags left by an earlier run cannot make the checks
            // pass.
            lijn.wis(a);
            lijn.wis(b);
            E2Trap5Commando.finaleKlaar(a);
            helper.assertTrue(E2Trap5.open(a) && !E2Trap5.open(b), "tier 5 is open only for who finished the story");
            helper.assertTrue(E2Trap5.deurOpen(a) && !E2Trap5.deurOpen(b), "the door: walk-through for a, solid for b");

            // A project done ahead is remembered but moves nothing.
            E2Trap5.meld(a, "p_zender");
            helper.assertTrue(lijn.vlag(a, "p_zender") && lijn.stap(a) == 0, "a project ahead is remembered, nothing skipped");

            lijn.begin(a);
            lijn.verder(a, 0);
            E2Trap5.vooruit(a);
            helper.assertTrue(lijn.stap(a) == 2, "the done project moved the line on: " + lijn.stap(a));

            // The elements do not skip the terminal either.
            for (String f : E2Trap5.ELEMENTEN) E2Trap5.meld(a, f);
            helper.assertTrue(lijn.stap(a) == 2, "elements ahead do not skip the terminal");

            // The terminal and the next projects bring the line to the sources.
            E2Trap5.meld(a, "p_terminal");
            E2Trap5.meld(a, "p_bestel");
            E2Trap5.meld(a, "p_poortbuis");
            E2Trap5.meld(a, "p_thuispoort");
            helper.assertTrue(lijn.stap(a) == 7, "past the elements, waiting for the sources: " + lijn.stap(a));

            E2Trap5.meld(a, "p_enderguhrad");
            helper.assertTrue(lijn.stap(a) == 7, "one source is not both");
            E2Trap5.meld(a, "p_komeet");
            helper.assertTrue(lijn.stap(a) == 8 && !lijn.klaar(a), "both sources: back to the Werktuigguh (a talk finishes it)");

            // And b did none of it.
            E2Trap5.meld(b, "p_zender");
            helper.assertTrue(lijn.vlag(b, "p_zender") && lijn.stap(b) == 0 && !lijn.begonnen(b), "b keeps step 0");
            helper.assertFalse(lijn.vlag(b, "p_terminal"), "b has none of a's projects");

            // The comet shard waits only for a, and only once.
            helper.assertFalse(Komeetkern.wacht(b), "the comet shard is not shown to b");
            helper.assertTrue(Komeetkern.wacht(a), "a may pick up the shard");
            Komeetkern.pak(a);
            helper.assertFalse(Komeetkern.wacht(a), "once");
            helper.succeed();
        } finally {
            E2Trap5.lijn().wis(a);
            E2Trap5.lijn().wis(b);
            helper.getLevel().removePlayerImmediately(a, Entity.RemovalReason.DISCARDED);
            helper.getLevel().removePlayerImmediately(b, Entity.RemovalReason.DISCARDED);
        }
    }

    /**
     * Two linked poortbuizen: what goes into one comes out into the chest at
     * the other.
     */
    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 200)
    public static void einde2Trap5Poortbuis(GameTestHelper helper) {
        bron(helper, p(0, 1), 1);                                                   // the source this one stands on
        helper.setBlock(p(1, 1), E2Trap5Feature.POORTBUIS.get().defaultBlockState().setValue(MachineBlock.FACING, Direction.SOUTH));
        // The receiving tube needs a source of its own as well.
        bron(helper, p(7, 5), 1);
        // The chest at p(6, 6) lies one step south of this tube (z grows southward), so the tube
        // faces the chest. The chest in turn faces north, back at the tube.
        helper.setBlock(p(6, 5), E2Trap5Feature.POORTBUIS.get().defaultBlockState().setValue(MachineBlock.FACING, Direction.SOUTH));
        helper.setBlock(p(6, 6), Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.NORTH));

        Poortbuis.BlockEntityImpl in = (Poortbuis.BlockEntityImpl) helper.getLevel().getBlockEntity(helper.absolutePos(p(1, 1)));
        Poortbuis.BlockEntityImpl uit = (Poortbuis.BlockEntityImpl) helper.getLevel().getBlockEntity(helper.absolutePos(p(6, 5)));
        // The link is made in both directions and uses getBlockPos(), which is already absolute,
        // together with this level's dimension.
        in.koppel(GlobalPos.of(helper.getLevel().dimension(), uit.getBlockPos()));
        uit.koppel(GlobalPos.of(helper.getLevel().dimension(), in.getBlockPos()));

        // The in slot takes all five, but only one kind of item at a time.
        ItemStack rest = Kisten.stop(in.handler(Direction.UP), new ItemStack(Items.COBBLESTONE, 5));
        helper.assertTrue(rest.isEmpty(), "the tube takes the five");
        // A single dirt coming back whole means the slot accepted none of it while it already held
        // cobblestone.
        helper.assertTrue(Kisten.stop(in.handler(Direction.UP), new ItemStack(Items.DIRT), true).getCount() == 1,
                "one kind at a time in the in slot");

        // Wait until the items arrive at the other side.
        helper.succeedWhen(() -> {
            ResourceHandler<ItemResource> kist = Kisten.van(helper.getLevel(), helper.absolutePos(p(6, 6)), null);
            // Kisten.van may give null, for example before the chest is there, so null is checked
            // before counting. tel returns a long, hence 5L.
            helper.assertTrue(kist != null && Kisten.tel(kist, s -> s.is(Items.COBBLESTONE)) == 5L,
                    "all five came out at the other side");
            // Both conditions are checked in the same run, so the test passes only once all five
            // have left the in slot and reached the chest.
            helper.assertTrue(in.vakken().getAmountAsInt(0) == 0, "nothing stays behind");
        });
    }
}
