/*
 * Runs gametests over existing structure templates that run on vadskracht. Each test passes its
 * template to one shared helper: KrachtProef.draait with a check on the Gevonden it reports
 * (wheels, machines, ovens, Sausvaten), or hendels, which toggles the levers beside the wheels.
 * The checks read block states and block entities inside the test bounds rather than fixed
 * coordinates, so one helper serves a template and its rotated variants. Kaasmijn and boerderij
 * add the test zone to their protection list for the run and remove it on success or on a thrown
 * failure.
 */
package nl.qualero.guhs.feature.onderwol.bouw;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.block.GuhWheelBlock;
import nl.qualero.guhs.block.entity.GuhWheelBlockEntity;
import nl.qualero.guhs.feature.barbecuether.BarbecuetherFeature;
import nl.qualero.guhs.feature.boerderij.BoerderijProtection;
import nl.qualero.guhs.feature.kaasmijn.KaasmijnFeature;
import nl.qualero.guhs.feature.kaasmijn.KaasmijnProtection;
import nl.qualero.guhs.feature.techmachine.VadsmolenBlockEntity;
import nl.qualero.guhs.feature.techsaus.SausvatBlockEntity;
import nl.qualero.guhs.feature.vadskracht.VadsKracht;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModItems;

/**
 * Gametests voor de bestaande bouwwerken die op vadskracht lopen.
 *
 * <p>Per sjabloon wordt nagegaan of de Guhraden draaien, of de machines die ze aandrijven werkelijk iets doen
 * (malen, bakken, pompen, vullen van kisten), en of de hendels naast de wielen het net stil- en weer aanzetten.
 * Sommige sjablonen worden ook gedraaid getoetst.</p>
 */
public class VadskrachtOudGameTests {

    /**
     * Shared batch name for every test in this class, so they are grouped together when the
     * gametests run.
     */
    private static final String BATCH = "vadskracht_oud";

    // --- Guhdorp -------------------------------------------------------------------------------------------

    @GuhTest(template = "guh_village/layout_a", batch = BATCH, timeoutTicks = 300)
    public static void dorpBakkerijA(GameTestHelper helper) {
        bakkerij(helper);
    }

    /**
     * Same check as the unrotated test; it still works because maalt and grilt locate machines
     * through the Gevonden result and the test bounds, not through hard-coded positions.
     */
    @GuhTest(template = "guh_village/layout_a", batch = BATCH, timeoutTicks = 300, rotationSteps = 1)
    public static void dorpBakkerijAGedraaid(GameTestHelper helper) {
        bakkerij(helper);
    }

    @GuhTest(template = "guh_village/layout_b", batch = BATCH, timeoutTicks = 300)
    public static void dorpBakkerijB(GameTestHelper helper) {
        bakkerij(helper);
    }

    /**
     * Layout C is tested only rotated by two steps; layouts A and B cover the unrotated case.
     */
    @GuhTest(template = "guh_village/layout_c", batch = BATCH, timeoutTicks = 300, rotationSteps = 2)
    public static void dorpBakkerijC(GameTestHelper helper) {
        bakkerij(helper);
    }

    @GuhTest(template = "guh_village/layout_a", batch = BATCH, timeoutTicks = 400)
    public static void dorpHendel(GameTestHelper helper) {
        // The village layout is expected to have exactly one lever touching a Guhrad.
        hendels(helper, 1);
    }

    /**
     * Shared by all three village layouts: the found machines must include exactly one grinding
     * Vadsmolen, and at least one oven must be found, with all of them lit.
     */
    private static void bakkerij(GameTestHelper helper) {
        KrachtProef.draait(helper, 1, 2, 3, g -> {
            maalt(helper, g, 1); // één Vadsmolen
            grilt(helper, g);
        });
    }

    // --- De kaasmijn ---------------------------------------------------------------------------------------

    @GuhTest(template = "kaasmijn", batch = BATCH, timeoutTicks = 600)
    public static void kaasmijnPomphuisEnKaasbrokken(GameTestHelper helper) {
        kaasmijn(helper);
    }

    @GuhTest(template = "kaasmijn", batch = BATCH, timeoutTicks = 600, rotationSteps = 3)
    public static void kaasmijnGedraaid(GameTestHelper helper) {
        kaasmijn(helper);
    }

    @GuhTest(template = "kaasmijn", batch = BATCH, timeoutTicks = 400)
    public static void kaasmijnHendels(GameTestHelper helper) {
        hendels(helper, 2);
    }

    private static void kaasmijn(GameTestHelper helper) {
        // De testzone staat in de beschermde gebieden zolang de proef loopt; ze wordt weer weggehaald zodra
        // de kaasbrokken in de kist liggen, of wanneer de proef met een fout afbreekt.
        AABB mijn = helper.getBounds();
        KaasmijnProtection.TEST_AREAS.add(mijn);
        try {
            // The check runs in a fixed order: exactly 5 Sausvaten with at least one filled,
            // kaasbrokken in a chest, protection lifted, then the scan for a mined-out vein.
            KrachtProef.draait(helper, 2, 3, 6, g -> {
                vatenVol(helper, g, 5);
                helper.assertTrue(inKist(helper, KaasmijnFeature.KAASBROK.get()) > 0,
                    "kaasbrokken in the chest (Knabbelaar -> Richtingstuk -> Knabbelbuis)");

                // The zone leaves the protection list only once the chest assertion above has
                // passed; if that assertion throws, the catch block below removes it instead.
                KaasmijnProtection.TEST_AREAS.remove(mijn);

                // De Knabbelaar heeft werkelijk iets gegnaagd: ergens ligt een uitgemijnde ader.
                boolean ader = false;
                // The whole bounds are scanned; |= keeps the flag true once any
                // UITGEMIJNDE_KAASADER block is seen, so a single mined-out block anywhere is
                // enough.
                for (BlockPos p : blokken(helper)) {
                    BlockState s = helper.getLevel().getBlockState(p);
                    ader |= s.is(KaasmijnFeature.UITGEMIJNDE_KAASADER.get());
                }
                helper.assertTrue(ader, "a mined-out kaasader where the Knabbelaar gnawed");
            });
        } catch (RuntimeException e) {
            // Remove the zone before rethrowing so a failed run does not leave the test area
            // protected; the exception is passed on unchanged so the test still fails.
            KaasmijnProtection.TEST_AREAS.remove(mijn);
            throw e;
        }
    }

    // --- De spiesburcht ------------------------------------------------------------------------------------

    @GuhTest(template = "spiesburcht/stuk_1_1", batch = BATCH, timeoutTicks = 300)
    public static void spiesburchtSpieskeuken(GameTestHelper helper) {
        spieskeuken(helper);
    }

    @GuhTest(template = "spiesburcht/stuk_1_1", batch = BATCH, timeoutTicks = 300, rotationSteps = 1)
    public static void spiesburchtSpieskeukenGedraaid(GameTestHelper helper) {
        spieskeuken(helper);
    }

    @GuhTest(template = "spiesburcht/stuk_1_1", batch = BATCH, timeoutTicks = 400)
    public static void spiesburchtHendel(GameTestHelper helper) {
        hendels(helper, 1);
    }

    private static void spieskeuken(GameTestHelper helper) {
        // Same checks as the village bakery (one Vadsmolen, lit ovens), only with different
        // numbers passed to draait.
        KrachtProef.draait(helper, 1, 3, 6, g -> {
            maalt(helper, g, 1);
            grilt(helper, g);
        });
    }

    // --- Het Grillpaleis -----------------------------------------------------------------------------------

    @GuhTest(template = "mika_grillpaleis/stuk_0_0", batch = BATCH, timeoutTicks = 300)
    public static void grillpaleisKeuken(GameTestHelper helper) {
        grillkeuken(helper);
    }

    @GuhTest(template = "mika_grillpaleis/stuk_0_0", batch = BATCH, timeoutTicks = 300, rotationSteps = 2)
    public static void grillpaleisKeukenGedraaid(GameTestHelper helper) {
        grillkeuken(helper);
    }

    @GuhTest(template = "mika_grillpaleis/stuk_0_0", batch = BATCH, timeoutTicks = 400)
    public static void grillpaleisHendel(GameTestHelper helper) {
        hendels(helper, 1);
    }

    private static void grillkeuken(GameTestHelper helper) {
        KrachtProef.draait(helper, 1, 2, 4, g -> {
            // This kitchen has no Vadsmolen check; it requires exactly 5 Sausvaten instead, with
            // at least one holding fluid.
            vatenVol(helper, g, 5);
            grilt(helper, g);
        });
    }

    // --- De woonblokken ------------------------------------------------------------------------------------

    @GuhTest(template = "mika_woonblokken/stuk_0_1", batch = BATCH, timeoutTicks = 900)
    public static void woonblokkenGrillkoolfabriek(GameTestHelper helper) {
        grillkoolfabriek(helper);
    }

    @GuhTest(template = "mika_woonblokken/stuk_0_1", batch = BATCH, timeoutTicks = 900, rotationSteps = 3)
    public static void woonblokkenGrillkoolfabriekGedraaid(GameTestHelper helper) {
        grillkoolfabriek(helper);
    }

    @GuhTest(template = "mika_woonblokken/stuk_0_1", batch = BATCH, timeoutTicks = 400)
    public static void woonblokkenHendel(GameTestHelper helper) {
        hendels(helper, 1);
    }

    private static void grillkoolfabriek(GameTestHelper helper) {
        KrachtProef.draait(helper, 2, 4, 7, g -> {
            // GRILLKOOL is converted with asItem() because inKist compares item stacks by Item.
            helper.assertTrue(inKist(helper, BarbecuetherFeature.GRILLKOOL.get().asItem()) > 0,
                "grillkool from the pers in the chest");
            helper.assertTrue(inKist(helper, ModItems.GEFRITUURDE_KAASKNABBELS.get()) > 0,
                "fried kaasknabbels from the frituur in the chest");
        });
    }

    // --- De boerderij --------------------------------------------------------------------------------------

    @GuhTest(template = "guhboerderij", batch = BATCH, timeoutTicks = 2400)
    public static void boerderijOogstEnPlantage(GameTestHelper helper) {
        boerderij(helper);
    }

    @GuhTest(template = "guhboerderij", batch = BATCH, timeoutTicks = 2400, rotationSteps = 1)
    public static void boerderijOogstEnPlantageGedraaid(GameTestHelper helper) {
        boerderij(helper);
    }

    @GuhTest(template = "guhboerderij", batch = BATCH, timeoutTicks = 400)
    public static void boerderijHendels(GameTestHelper helper) {
        hendels(helper, 2);
    }

    /**
     * Protection uses a BoundingBox of inclusive block positions. The AABB max edges are
     * exclusive, so 1 is subtracted before BlockPos.containing floors them; for example, bounds
     * from x = 0.0 to 10.0 give blocks 0 through 9.
     */
    private static void boerderij(GameTestHelper helper) {
        // De testzone wordt beschermd tot tarwe en hout in de kisten liggen, en bij een fout weer opgeruimd.
        BoundingBox boerderij = BoundingBox.fromCorners(
            BlockPos.containing(helper.getBounds().minX, helper.getBounds().minY, helper.getBounds().minZ),
            BlockPos.containing(helper.getBounds().maxX - 1d, helper.getBounds().maxY - 1d, helper.getBounds().maxZ - 1d));
        BoerderijProtection.TEST_AREAS.add(boerderij);

        try {
            KrachtProef.draait(helper, 2, 2, 5, g -> {
                helper.assertTrue(inKist(helper, Items.WHEAT) > 0, "wheat in the chest (Oogster -> Richtingstuk -> Knabbelbuis)");
                helper.assertTrue(inKist(helper, Items.OAK_LOG) > 0,
                    "oak logs in the chest by the Plantagebak (the klusjes-guh chopped the tree)");

                // Removed only after both chest assertions pass; on a thrown failure the catch
                // below cleans up.
                BoerderijProtection.TEST_AREAS.remove(boerderij);
            });
        } catch (RuntimeException e) {
            BoerderijProtection.TEST_AREAS.remove(boerderij);
            throw e;
        }
    }

    // --- Het bewijs van falen -----------------------------------------------------------------------------

    /**
     * Eerst moeten alle netten draaien; dan worden de hendels naast de wielen omgezet en moet alles stilstaan.
     * Met de hendels weer terug moeten de wielen en hun netten opnieuw lopen.
     */
    private static void hendels(GameTestHelper helper, int verwacht) {
        // Lever test as a three-phase state machine run by succeedWhen, which re-runs the lambda
        // every tick until it finishes without throwing or the timeout is hit.
        ServerLevel level = helper.getLevel();
        List<BlockPos> wielen = KrachtProef.zoek(helper).wielen();

        // De hendels direct naast de wielen opzoeken en tellen.
        List<BlockPos> hendels = new ArrayList<>();
        for (BlockPos w : wielen) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                // Only the four horizontal neighbours of each wheel count. The contains check
                // stops a lever touching two wheels from being counted twice; for example,
                // kaasmijn and boerderij expect 2.
                if (level.getBlockState(w.relative(d)).is(Blocks.LEVER) && !hendels.contains(w.relative(d))) {
                    hendels.add(w.relative(d).immutable());
                }
            }
        }
        // Checked once, before the tick loop starts; a wrong count fails straight away instead of
        // waiting for the timeout.
        helper.assertTrue(hendels.size() == verwacht,
            verwacht + " lever(s) next to the wheels, found " + hendels.size());

        // One-element arrays let the lambda change the phase between ticks, since captured locals
        // must be effectively final.
        int[] fase = {0}; // 0: wachten tot alles draait, 1: hendels erop, 2: hendels eraf
        long[] sinds = {0L};

        helper.succeedWhen(() -> {
            long nu = helper.getTick();
            switch (fase[0]) {
                case 0 -> {
                    // In phase 0, any net that is not yet running throws here, so the lambda
                    // retries next tick without touching the levers.
                    for (BlockPos w : wielen) {
                        helper.assertTrue(VadsKracht.net(level, w).draait(),
                            "the net of the Guhrad at " + w + " runs first");
                    }
                    for (BlockPos h : hendels) trek(level, h);
                    fase[0] = 1;
                    sinds[0] = nu;
                    // fail throws, which makes succeedWhen try again next tick; that is how the
                    // test moves into phase 1 instead of ending here.
                    helper.fail("levers pulled");
                }
                case 1 -> {
                    // All asserts come before the levers are pulled back, so a tick where the net
                    // has not stopped yet only retries and does not toggle the levers again.
                    for (BlockPos h : hendels) {
                        helper.assertTrue(level.getBlockState(h).getValue(LeverBlock.POWERED),
                            "the lever at " + h + " is on");
                    }
                    for (BlockPos w : wielen) {
                        GuhWheelBlockEntity be = (GuhWheelBlockEntity) level.getBlockEntity(w);
                        // The null check also fails the test if the wheel position does not hold a
                        // block entity; the cast assumes that any block entity found there is a
                        // GuhWheelBlockEntity.
                        helper.assertTrue(be != null && be.rust() && be.vadsAanbod() == 0,
                            "the guh in the wheel at " + w + " takes a break");
                        helper.assertFalse(level.getBlockState(w).getValue(GuhWheelBlock.RUNNING),
                            "the wheel at " + w + " stands still");
                        helper.assertFalse(VadsKracht.net(level, w).draait(),
                            "the net of the Guhrad at " + w + " stands still");
                    }
                    for (BlockPos h : hendels) trek(level, h);
                    fase[0] = 2;
                    helper.fail("levers pulled back");
                }
                // Phase 2 has no fail call, so the first tick where every wheel and net is running
                // again ends the test as a success.
                default -> {
                    for (BlockPos w : wielen) {
                        GuhWheelBlockEntity be = (GuhWheelBlockEntity) level.getBlockEntity(w);
                        helper.assertTrue(be != null && !be.rust() && be.vadsAanbod() > 0,
                            "the guh in the wheel at " + w + " runs again");
                        helper.assertTrue(VadsKracht.net(level, w).draait(),
                            "the net of the Guhrad at " + w + " runs again");
                    }
                }
            }
        });
    }

    /**
     * Each pull flips the lever's POWERED state, so two calls bring it back to where it started.
     */
    private static void trek(ServerLevel level, BlockPos h) {
        BlockState state = level.getBlockState(h);
        ((LeverBlock) state.getBlock()).pull(state, level, h, null);
    }

    // --- Het bewijs dat er werkelijk iets loopt -----------------------------------------------------------

    /** Telt de Vadsmolens en eist dat elk ervan iets in vak 1 heeft. */
    private static void maalt(GameTestHelper helper, KrachtProef.Gevonden g, int molens) {
        ServerLevel level = helper.getLevel();
        // Only VadsmolenBlockEntity instances are counted; the other machines in the list are
        // ignored for the count.
        long n = g.machines().stream().filter(m -> level.getBlockEntity(m) instanceof VadsmolenBlockEntity).count();
        helper.assertTrue(n == molens, molens + " Vadsmolen(s), found " + n);

        // Machines that are not Vadsmolens pass automatically. The count check above guarantees
        // the stream is not empty, since allMatch is true on an empty stream.
        helper.assertTrue(g.machines().stream().allMatch(m -> {
            BlockEntity entiteit = level.getBlockEntity(m);
            return !(entiteit instanceof VadsmolenBlockEntity molen) || molen.vakken().getAmountAsInt(1) > 0;
        }), "every Vadsmolen grinds");
    }

    /** Er is minstens één Guhoven, en elke Guhoven brandt. */
    private static void grilt(GameTestHelper helper, KrachtProef.Gevonden g) {
        // The isEmpty check is required because allMatch alone would pass when no ovens are found.
        helper.assertTrue(!g.ovens().isEmpty() && g.ovens().stream()
                .allMatch(o -> helper.getLevel().getBlockState(o).getValue(AbstractFurnaceBlock.LIT)),
            "every Guhoven bakes");
    }

    /** Telt de Sausvaten en eist dat minstens één ervan iets in de tank heeft. */
    private static void vatenVol(GameTestHelper helper, KrachtProef.Gevonden g, int vaten) {
        ServerLevel level = helper.getLevel();
        // Requires the exact count, while the fill check below only needs one vat with tank
        // contents above 0.
        helper.assertTrue(g.vaten().size() == vaten, vaten + " Sausvaten, found " + g.vaten().size());

        helper.assertTrue(g.vaten().stream().anyMatch(v -> {
            BlockEntity entiteit = level.getBlockEntity(v);
            return entiteit instanceof SausvatBlockEntity vat && vat.tank().inhoud() > 0;
        }), "the pumps fill the Sausvaten");
    }

    /** Hoeveel van dit ding ligt er samen in alle kisten binnen de testzone? */
    private static int inKist(GameTestHelper helper, Item item) {
        // Adds stack counts across every slot of every chest in the bounds; with no chest or no
        // matching stack the result is 0.
        int n = 0;
        for (BlockPos p : blokken(helper)) {
            // Each half of a double chest is its own ChestBlockEntity with its own slots, so
            // nothing is counted twice.
            if (helper.getLevel().getBlockEntity(p) instanceof ChestBlockEntity kist) {
                Container c = kist;
                for (int i = 0; i < c.getContainerSize(); i++) {
                    if (c.getItem(i).is(item)) n += c.getItem(i).getCount();
                }
            }
        }
        return n;
    }

    /**
     * Turns the AABB into inclusive block coordinates: min edges are floored and max edges ceiled
     * minus 1, so x from 3.0 to 8.0 gives columns 3 through 7.
     */
    private static Iterable<BlockPos> blokken(GameTestHelper helper) {
        var box = helper.getBounds();
        // betweenClosed reuses one mutable position while iterating, so callers use each position
        // straight away and do not store it.
        return BlockPos.betweenClosed(
            (int) Math.floor(box.minX), (int) Math.floor(box.minY), (int) Math.floor(box.minZ),
            (int) Math.ceil(box.maxX) - 1, (int) Math.ceil(box.maxY) - 1, (int) Math.ceil(box.maxZ) - 1);
    }
}
