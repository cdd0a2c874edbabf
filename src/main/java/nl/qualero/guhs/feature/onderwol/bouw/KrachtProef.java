/*
 * Game-test helpers that scan the test structure's bounding box for Guh wheels, wires, machines,
 * ovens, sauce vats, redstone lamps, switches and chests, then assert that the power setup works.
 * zoek builds one Gevonden snapshot of positions. draait checks minimum counts once, then hands
 * that snapshot to succeedWhen, which reruns every power check until all pass or the test times
 * out. heel, lampen and lampenBranden check parts of the snapshot. hendels and trek find levers
 * beside wheels and flip them without a player, while schakelaars and inKisten scan the box on
 * their own.
 */
package nl.qualero.guhs.feature.onderwol.bouw;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import nl.qualero.guhs.block.GuhWheelBlock;
import nl.qualero.guhs.block.GuhWheelPartBlock;
import nl.qualero.guhs.block.GuhWireBlock;
import nl.qualero.guhs.block.entity.GuhWheelBlockEntity;
import nl.qualero.guhs.feature.guhoven.GuhOvenBlockEntity;
import nl.qualero.guhs.feature.techbeurs.VadslampBlockEntity;
import nl.qualero.guhs.feature.techbeurs.VadsschakelaarBlock;
import nl.qualero.guhs.feature.techsaus.SausvatBlockEntity;
import nl.qualero.guhs.feature.vadskracht.MachineBlockEntity;
import nl.qualero.guhs.feature.vadskracht.Snoet;
import nl.qualero.guhs.feature.vadskracht.VadsKracht;
import nl.qualero.guhs.feature.vadskracht.VadsNet;
import nl.qualero.guhs.registry.ModBlocks;

/**
 * De **krachtproef** voor gametests: de Guhradjes in de bak moeten draaien,
 * de machines vadskracht hebben en de draden gloeien.
 */
public final class KrachtProef {

    private KrachtProef() {}

    /**
     * Het gevondene in de bak.
     */
    public record Gevonden(
        List<BlockPos> wielen,
        List<BlockPos> machines,
        List<BlockPos> ovens,
        List<BlockPos> draden,
        List<BlockPos> lampen,
        List<BlockPos> vaten) {}

    /**
     * Zoek de krachtdingen in de bak.
     */
    public static Gevonden zoek(GameTestHelper helper) {
        var level = helper.getLevel();
        var box = helper.getBounds();
        List<BlockPos> wielen = new ArrayList<>();
        List<BlockPos> machines = new ArrayList<>();
        List<BlockPos> ovens = new ArrayList<>();
        List<BlockPos> draden = new ArrayList<>();
        List<BlockPos> lampen = new ArrayList<>();
        List<BlockPos> vaten = new ArrayList<>();
        // The test bounds are a double AABB, so flooring the minimum and taking ceil minus one of
        // the maximum gives an inclusive block range; minX 10.0 and maxX 15.0 scan x 10 to 14,
        // five blocks, while maxX 15.5 would reach x 15.
        for (BlockPos p :
            BlockPos.betweenClosed(
                (int) Math.floor(box.minX),
                (int) Math.floor(box.minY),
                (int) Math.floor(box.minZ),
                (int) Math.ceil(box.maxX) - 1,
                (int) Math.ceil(box.maxY) - 1,
                (int) Math.ceil(box.maxZ) - 1)) {
            var state = level.getBlockState(p);
            if (state.is(ModBlocks.GUH_WHEEL.get())) {
                // betweenClosed reuses one mutable position while iterating, so every stored
                // position must be copied with immutable() or all entries would end up pointing at
                // the last block visited.
                wielen.add(p.immutable());
            } else if (state.is(ModBlocks.GUH_WIRE.get())) {
                draden.add(p.immutable());
                // A redstone lamp counts only when it sits directly below a wire; each lamp
                // position lies below exactly one position, so it is added at most once.
                if (level.getBlockState(p.below()).is(Blocks.REDSTONE_LAMP)) {
                    lampen.add(p.below().immutable());
                }
            }
            // This check runs separately from the wheel/wire branch, and the else-if chain puts a
            // block entity into only the first list whose type it matches, testing machines before
            // ovens before vats.
            if (state.hasBlockEntity()) {
                var be = level.getBlockEntity(p);
                if (be instanceof MachineBlockEntity) machines.add(p.immutable());
                else if (be instanceof GuhOvenBlockEntity) ovens.add(p.immutable());
                else if (be instanceof SausvatBlockEntity) vaten.add(p.immutable());
            }
        }
        return new Gevonden(wielen, machines, ovens, draden, lampen, vaten);
    }

    /**
     * De krachtproef zelf: eerst de aantallen, dan moeten alle wielen, machines,
     * ovens, draden en lampen aan staan; en het krachtnet van elk wiel draait.
     *
     * @param wielen   hoeveel Guhradjes minstens
     * @param machines hoeveel machines (vadskrachtbakken + guhhovens) minstens
     * @param lampen   hoeveel guhdraad-lampen minstens
     * @param extra    nog bewijs naast de vaste krachtwetten &#8212; wordt bij
     *                 elke poging van {@code succeedWhen} gevraagd
     */
    public static void draait(GameTestHelper helper, int wielen, int machines, int lampen, Consumer<Gevonden> extra) {
        // The box is scanned once, before the retry loop, so the later checks only look at blocks
        // that were found at the start of the test.
        Gevonden g = zoek(helper);
        // The count assertions run immediately and fail the test at once; they are not retried by
        // succeedWhen.
        helper.assertTrue(
            g.wielen().size() >= wielen,
            "at least " + wielen + " Guhrad(en), found " + g.wielen().size());
        // Machines and ovens are counted together, so with machines = 3, two machine entities plus
        // one oven pass.
        helper.assertTrue(
            g.machines().size() + g.ovens().size() >= machines,
            "at least " + machines + " machines, found " + (g.machines().size() + g.ovens().size()));
        helper.assertTrue(
            g.lampen().size() >= lampen,
            "at least " + lampen + " lamps under Guhdraad, found " + g.lampen().size());

        var level = helper.getLevel();
        // succeedWhen reruns this lambda each tick; a failed assertion only fails that attempt,
        // and the test succeeds on the first attempt in which nothing throws, or fails when its
        // time limit runs out.
        helper.succeedWhen(() -> {
            for (BlockPos wiel : g.wielen()) {
                // The wheel's parts are checked first, so a broken wheel fails with a part message
                // before its running state is examined.
                heel(helper, wiel);
                var be = (GuhWheelBlockEntity) level.getBlockEntity(wiel);
                helper.assertTrue(
                    be != null && be.hasGuh() && be.vadsAanbod() > 0,
                    "the Guhrad at " + wiel + " has a running guh");
                helper.assertTrue(
                    level.getBlockState(wiel).getValue(GuhWheelBlock.RUNNING),
                    "the Guhrad at " + wiel + " turns");
                // het netje eromheen: draait, voedt, telt mee
                VadsNet net = VadsKracht.net(level, wiel);
                // The net must be running, supply more than zero and pass teltMee for this wheel's
                // own block entity; the failure message shows the net status and its demand/supply
                // figures.
                helper.assertTrue(
                    net.draait() && net.aanbod() > 0 && net.teltMee(be),
                    "the net of the Guhrad at " + wiel + " runs ("
                        + net.status() + ", " + net.vraag() + "/" + net.aanbod() + " VK)");
            }
            for (BlockPos m : g.machines()) {
                var be = (MachineBlockEntity) level.getBlockEntity(m);
                // A machine passes only when it has power and its snoet state is anything other
                // than SLAAPT.
                helper.assertTrue(
                    be != null && be.heeftKracht() && be.snoet() != Snoet.SLAAPT,
                    "the machine " + level.getBlockState(m).getBlock() + " at " + m + " has vadskracht and is awake");
            }
            for (BlockPos o : g.ovens()) {
                // Ovens are checked by position through VadsKracht.heeftKracht, not through their
                // block entity.
                helper.assertTrue(
                    VadsKracht.heeftKracht(level, o), "the Guhoven at " + o + " has vadskracht");
            }
            for (BlockPos d : g.draden()) {
                helper.assertTrue(
                    level.getBlockState(d).getValue(GuhWireBlock.POWERED),
                    "the Guhdraad at " + d + " glows");
            }
            for (BlockPos l : g.lampen()) {
                helper.assertTrue(
                    level.getBlockState(l).getValue(RedstoneLampBlock.LIT),
                    "the lamp under the Guhdraad at " + l + " burns");
            }
            // The caller's extra checks run last, and only in attempts where every fixed check
            // above has already passed.
            extra.accept(g);
        });
    }

    /**
     * De vadslampen in de bak (alle machines die een vadslamp zijn).
     */
    public static List<BlockPos> lampen(GameTestHelper helper, Gevonden g) {
        List<BlockPos> uit = new ArrayList<>();
        // Only positions already in g.machines are considered, so a Vadslamp is found here only if
        // zoek classified its block entity as a MachineBlockEntity.
        for (BlockPos m : g.machines()) {
            if (helper.getLevel().getBlockEntity(m)
                instanceof VadslampBlockEntity) uit.add(m);
        }
        return uit;
    }

    /**
     * Een Vadslamp doet zijn werk: staat onder vadskracht, en om hem heen
     * branden lichten.
     */
    public static void lampenBranden(GameTestHelper helper, Gevonden g, int minstens) {
        List<BlockPos> lampen = lampen(helper, g);
        helper.assertTrue(
            lampen.size() >= minstens,
            "at least " + minstens + " Vadslampen, found " + lampen.size());
        // Unlike draait, these assertions run once at call time with no retrying; a Vadslamp
        // passes when it has power and its lichten list is not empty.
        for (BlockPos l : lampen) {
            var be = (VadslampBlockEntity)
                helper.getLevel().getBlockEntity(l);
            helper.assertTrue(
                be != null && be.heeftKracht() && !be.lichten().isEmpty(),
                "the Vadslamp at " + l + " burns and lights around it");
        }
    }

    /**
     * De hendels die horizontaal naast de Guhradjes staan, elk maar een keer.
     */
    public static List<BlockPos> hendels(GameTestHelper helper, List<BlockPos> wielen) {
        var level = helper.getLevel();
        List<BlockPos> uit = new ArrayList<>();
        for (BlockPos w : wielen) {
            // Only the four horizontal neighbours are checked, and the contains test keeps a lever
            // shared by two wheels in the list once, in the order it was first met.
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos h = w.relative(d).immutable();
                if (level.getBlockState(h).is(Blocks.LEVER)
                    && !uit.contains(h)) uit.add(h);
            }
        }
        return uit;
    }

    /**
     * Trek een hendel om, zonder speler.
     */
    public static void trek(ServerLevel level, BlockPos h) {
        // The block at h must be a lever, or the cast below fails; pull is called with a null
        // player.
        var state = level.getBlockState(h);
        ((LeverBlock) state.getBlock())
            .pull(state, level, h, null);
    }

    /**
     * De `vadsschakelaar`s in de bak.
     */
    public static List<BlockPos> schakelaars(GameTestHelper helper) {
        var level = helper.getLevel();
        var box = helper.getBounds();
        List<BlockPos> uit = new ArrayList<>();
        for (BlockPos p :
            BlockPos.betweenClosed(
                (int) Math.floor(box.minX), (int) Math.floor(box.minY), (int) Math.floor(box.minZ),
                (int) Math.ceil(box.maxX) - 1,
                (int) Math.ceil(box.maxY) - 1,
                (int) Math.ceil(box.maxZ) - 1)) {
            // This uses the same inclusive bounds as zoek, and the instanceof test also matches
            // subclasses of VadsschakelaarBlock.
            if (level.getBlockState(p).getBlock()
                instanceof VadsschakelaarBlock) uit.add(p.immutable());
        }
        return uit;
    }

    /**
     * Hoeveel van een item er in de kisten van de bak liggen, alleen in kisten
     * zonder loottabel.
     */
    public static int inKisten(GameTestHelper helper, Item item) {
        var level = helper.getLevel();
        var box = helper.getBounds();
        int n = 0;
        for (BlockPos p :
            BlockPos.betweenClosed(
                (int) Math.floor(box.minX), (int) Math.floor(box.minY), (int) Math.floor(box.minZ),
                (int) Math.ceil(box.maxX) - 1,
                (int) Math.ceil(box.maxY) - 1,
                (int) Math.ceil(box.maxZ) - 1)) {
            // Chests that still hold a loot table are skipped entirely, so their slots are never
            // read; the instanceof test also accepts subclasses of ChestBlockEntity.
            if (level.getBlockEntity(p)
                    instanceof ChestBlockEntity kist
                && kist.getLootTable() == null) {
                for (int i = 0; i < kist.getContainerSize(); i++) {
                    // Counts are summed over every matching slot, so stacks of 64 and 10 give 74;
                    // each half of a double chest is its own block entity and is counted
                    // separately.
                    if (kist.getItem(i).is(item)) n += kist.getItem(i).getCount();
                }
            }
        }
        return n;
    }

    /**
     * Bewijs dat het wiel heel is: elk deel staat op zijn plek en wijst met
     * `wheelPos` terug naar *dit* wiel.
     */
    public static void heel(GameTestHelper helper, BlockPos wiel) {
        var level = helper.getLevel();
        var state = level.getBlockState(wiel);
        Direction facing = state.getValue(GuhWheelBlock.FACING);
        // Each part must be a wheel-part block and must report this wheel's position through
        // wheelPos, so a part belonging to a neighbouring wheel fails; the first bad part throws
        // and ends the loop.
        for (BlockPos deel : GuhWheelBlock.partPositions(wiel, facing)) {
            var d = level.getBlockState(deel);
            helper.assertTrue(
                d.is(ModBlocks.GUH_WHEEL_PART.get())
                    && GuhWheelPartBlock.wheelPos(d, deel).equals(wiel),
                "the Guhrad at " + wiel + " (facing " + facing + ") has its part at " + deel + " (" + d + ")");
        }
    }
}
