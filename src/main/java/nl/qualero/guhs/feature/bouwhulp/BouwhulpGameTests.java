/*
 * Game tests for the build feature. They cover the cost rules in Materiaal.kost, turning an
 * Ontwerp and saving and loading it, and Spookbouw building a box from a player's inventory,
 * including shortage, building anyway with alsnog, and undo. The last two tests cover a Bouwkeet's
 * levels and a keet taking a project. The helper speler gives each test a survival mock player
 * with a known plank count, so planken can check exact use. Building runs over ticks after bouw
 * returns, so those tests check their results in succeedWhen or runAfterDelay.
 */
package nl.qualero.guhs.feature.bouwhulp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.SlabType;

import nl.qualero.guhs.feature.bouwhulp.keet.BouwNiveau;
import nl.qualero.guhs.feature.bouwhulp.keet.BouwkeetBlockEntity;
import nl.qualero.guhs.feature.bouwhulp.kern.Materiaal;
import nl.qualero.guhs.feature.bouwhulp.kern.Ontwerp;
import nl.qualero.guhs.feature.bouwhulp.kern.Spoken;
import nl.qualero.guhs.feature.bouwhulp.kern.Spook;
import nl.qualero.guhs.feature.bouwhulp.kern.Spookbouw;
import nl.qualero.guhs.feature.vadskracht.VadskrachtFeature;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * De Bouwhulp onder test: kosten, draaien, en het bouwen zelf.
 */
public class BouwhulpGameTests {

    /**
     * One batch name for every test here, so they are grouped together.
     */
    private static final String BATCH = "bouwhulp";
    /**
     * Template for tests that build in the world; the tests that build nothing use "empty".
     */
    private static final String VLOER = "px_test_16";

    /** Een speler met een voorraad blokken, op overleven. */
    private static ServerPlayer speler(GameTestHelper helper, int planken) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        // The inventory is cleared first so the plank count starts at exactly the number asked
        // for; with zero nothing is added.
        p.getInventory().clearContent();
        if (planken > 0) p.getInventory().add(new ItemStack(Items.OAK_PLANKS, planken));
        return p;
    }

    /**
     * Counts oak planks over every slot, because a stack can be split across slots; 10 planks
     * minus a four-block box gives 6.
     */
    private static int planken(ServerPlayer p) {
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (s.is(Items.OAK_PLANKS)) n += s.getCount();
        }
        return n;
    }

    /**
     * All checks here are direct calls with no ticking, so a short timeout is enough.
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 20)
    public static void bouwhulpKosten(GameTestHelper helper) {
        // een dubbele plaat is twee platen
        var dub = Materiaal.kost(Blocks.OAK_SLAB.defaultBlockState()
                .setValue(SlabBlock.TYPE, SlabType.DOUBLE));
        // The null check comes first because kost returns null for a state that cannot be built,
        // as the fire check shows.
        helper.assertTrue(dub != null && dub.item() == Items.OAK_SLAB && dub.aantal() == 2,
                "a double slab is two slabs");

        // de bovenkant van een deur kost niets
        var topdeur = Materiaal.kost(Blocks.OAK_DOOR.defaultBlockState()
                .setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        helper.assertTrue(topdeur != null && topdeur.aantal() == 0,
                "the top half of a door is free");

        // vuur is niet te bouwen
        helper.assertTrue(Materiaal.kost(Blocks.FIRE.defaultBlockState()) == null,
                "fire cannot be built");

        // lucht kost niets
        helper.assertTrue(Materiaal.kost(Blocks.AIR.defaultBlockState()).aantal() == 0,
                "digging out is free");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 20)
    public static void bouwhulpDraaien(GameTestHelper helper) {
        // A row of three stone at y 0 with a north-facing stair on the middle one, so the box
        // spans x 0..2, y 0..1, z 0.
        Map<BlockPos, BlockState> m = new LinkedHashMap<>();
        for (int x = 0; x < 3; x++) m.put(new BlockPos(x, 0, 0), Blocks.STONE.defaultBlockState());
        m.put(new BlockPos(1, 1, 0), Blocks.OAK_STAIRS.defaultBlockState()
                .setValue(StairBlock.FACING, Direction.NORTH));
        Ontwerp o = Ontwerp.van(m);
        // The size is the extent per axis: x 0..2 gives 3, y 0..1 gives 2, and the single z layer
        // gives 1.
        helper.assertTrue(o.grootte().getX() == 3 && o.grootte().getY() == 2 && o.grootte().getZ() == 1,
                "the box is 3x2x1");

        // 90 graden de wijzers mee: x en z wisselen om
        BlockPos oorsprong = new BlockPos(100, 64, 100);
        // The test expects a clockwise turn to lay the x row of three along z and put the single z
        // layer at origin x + 1.
        List<Map.Entry<BlockPos, BlockState>> gedraaid =
                o.geplaatst(oorsprong, Rotation.CLOCKWISE_90, Mirror.NONE);
        // The extremes start at the opposite limits so the first block sets both.
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        for (var e : gedraaid) {
            helper.assertTrue(e.getKey().getX() == oorsprong.getX() + 1,
                    "turned, every block lies on one x line: " + e.getKey());
            minZ = Math.min(minZ, e.getKey().getZ());
            maxZ = Math.max(maxZ, e.getKey().getZ());
            if (e.getValue().is(Blocks.OAK_STAIRS))
                helper.assertTrue(e.getValue().getValue(StairBlock.FACING) == Direction.EAST,
                        "the stair turned along (north -> east)");
        }
        // Three z positions in a row give a spread of 2.
        helper.assertTrue(maxZ - minZ == 2, "three long along z");
        // van laag naar hoog
        helper.assertTrue(gedraaid.get(0).getKey().getY() == 64, "built from the bottom up");

        // opgeslagen en teruggelezen: hetzelfde ontwerp
        Ontwerp terug = Ontwerp.laad(o.opslaan());
        // A round trip through opslaan and laad must give equal blokken.
        helper.assertTrue(terug.blokken().equals(o.blokken()), "saved and loaded: the same ontwerp");
        helper.succeed();
    }

    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 100)
    public static void bouwhulpBouwtUitInventaris(GameTestHelper helper) {
        // Ten planks for a 2x1x2 box of four, so nothing is short and 6 should remain.
        ServerPlayer p = speler(helper, 10);
        BlockPos plek = helper.absolutePos(new BlockPos(3, 2, 3));
        Spook s = Spookbouw.start(p, Ontwerp.doos(2, 1, 2, Blocks.OAK_PLANKS.defaultBlockState()),
                plek, Rotation.NONE, Mirror.NONE);
        helper.assertTrue(s != null, "a ghost");

        // false means no alsnog: with a shortage the build would not start.
        Spoken.Bouwen b = Spookbouw.bouw(p, s, false);
        helper.assertTrue(b.begonnen() && b.tekort().isEmpty(), "it starts, nothing missing");

        // bouw only starts the build; succeedWhen repeats the checks each tick until they all pass
        // or the timeout is hit.
        helper.succeedWhen(() -> {
            for (int x = 0; x < 2; x++) for (int z = 0; z < 2; z++)
                helper.assertBlockPresent(Blocks.OAK_PLANKS, new BlockPos(3 + x, 2, 3 + z));
            helper.assertTrue(planken(p) == 6, "four planks used (" + planken(p) + " left)");
            // After the last block the ghost is no longer found by its id.
            helper.assertTrue(Spookbouw.get(helper.getLevel(), s.id()) == null,
                    "the ghost is gone when it is done");
        });
    }

    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 100)
    public static void bouwhulpTekortEnAlsnog(GameTestHelper helper) {
        // Two planks for a box needing four, which leaves a shortage of two.
        ServerPlayer p = speler(helper, 2);
        BlockPos plek = helper.absolutePos(new BlockPos(3, 2, 3));
        Spook s = Spookbouw.start(p, Ontwerp.doos(2, 1, 2, Blocks.OAK_PLANKS.defaultBlockState()),
                plek, Rotation.NONE, Mirror.NONE);
        helper.assertTrue(s != null, "a ghost");

        // te weinig: het begint niet
        Spoken.Bouwen b = Spookbouw.bouw(p, s, false);
        // Without alsnog nothing starts, and tekort holds the missing count per item: 4 needed
        // minus 2 owned is 2.
        helper.assertTrue(!b.begonnen()
                        && b.tekort().getOrDefault(Items.OAK_PLANKS, 0) == 2,
                "two planks short, nothing starts");
        // alsnog: het bouwt wat kan
        helper.assertTrue(Spookbouw.bouw(p, s, true).begonnen(), "alsnog: it starts");

        helper.succeedWhen(() -> {
            // With alsnog it places what the two planks cover, then waits in WACHT for the rest.
            helper.assertTrue(s.status() == Spook.Status.WACHT, "it waits for the rest");
            helper.assertTrue(planken(p) == 0, "both planks used");
            int staan = 0;
            for (int x = 0; x < 2; x++) for (int z = 0; z < 2; z++)
                if (helper.getBlockState(new BlockPos(3 + x, 2, 3 + z)).is(Blocks.OAK_PLANKS)) staan++;
            helper.assertTrue(staan == 2, "two built (" + staan + ")");
            // het is nog niet af
            helper.assertTrue(Spookbouw.get(helper.getLevel(), s.id()) != null, "the ghost stays");
            // Cancelling is only reached once every check above has passed, because a failing
            // assert throws first; it removes the unfinished ghost.
            Spookbouw.annuleer(helper.getLevel(), s);
        });
    }

    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 120)
    public static void bouwhulpTerugDraaien(GameTestHelper helper) {
        // Exactly four planks, so after the build the inventory should be empty.
        ServerPlayer p = speler(helper, 4);
        // Stone inside the box's footprint, which the build replaces and the undo must restore.
        helper.setBlock(new BlockPos(4, 2, 4), Blocks.STONE);
        BlockPos plek = helper.absolutePos(new BlockPos(3, 2, 3));
        Spook s = Spookbouw.start(p, Ontwerp.doos(2, 1, 2, Blocks.OAK_PLANKS.defaultBlockState()),
                plek, Rotation.NONE, Mirror.NONE);
        helper.assertTrue(s != null && Spookbouw.bouw(p, s, false).begonnen(), "it builds");

        // A fixed delay rather than succeedWhen, so the build must be done within 30 ticks.
        helper.runAfterDelay(30, () -> {
            // vier platen staan er al
            helper.assertBlockPresent(Blocks.OAK_PLANKS, new BlockPos(4, 2, 4));
            helper.assertTrue(planken(p) == 0, "four planks used");
            // ongedaan reverts the player's last build and reports whether there was one.
            helper.assertTrue(Spookbouw.ongedaan(p), "there is something to undo");

            // de steen stond er eerder, en staat er nu weer
            helper.assertBlockPresent(Blocks.STONE, new BlockPos(4, 2, 4));
            // This spot was empty before the build, so the undo leaves air.
            helper.assertBlockPresent(Blocks.AIR, new BlockPos(3, 2, 3));
            // precies de vier platen terug, het aantal klopt
            helper.assertTrue(planken(p) == 4, "the four planks are back (" + planken(p) + ")");
            // Counts slots holding stone or cobblestone; the restored stone must not also come
            // back as an item.
            int steen = 0;
            for (int i = 0; i < p.getInventory().getContainerSize(); i++)
                if (p.getInventory().getItem(i).is(Items.STONE)
                        || p.getInventory().getItem(i).is(Items.COBBLESTONE)) steen++;
            helper.assertTrue(steen == 0, "the stone stands again, so no stone item as well");
            // de kans is weg
            helper.assertTrue(!Spookbouw.ongedaan(p), "nothing more to undo");
            helper.succeed();
        });
    }

    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 40)
    public static void bouwhulpKeetNiveaus(GameTestHelper helper) {
        // Where the keet is placed; the machine part is expected two blocks above it.
        BlockPos kern = new BlockPos(7, 2, 3);
        helper.setBlock(kern, BouwhulpFeature.BOUWKEET.get().defaultBlockState());
        BouwkeetBlockEntity keet = (BouwkeetBlockEntity) helper.getLevel()
                .getBlockEntity(helper.absolutePos(kern));
        helper.assertTrue(keet != null, "the keet has its block entity");
        // het machinedeel staat twee blokken erboven
        helper.assertBlockPresent(VadskrachtFeature.MACHINE_DEEL.get(), kern.above(2));
        // A fresh keet asks for no VK and works at HANDWERK.
        helper.assertTrue(keet.vadsVraag() == 0 && keet.werkNiveau() == BouwNiveau.HANDWERK,
                "level 0: no VK");

        // je kunt geen niveau overslaan
        helper.assertTrue(!keet.upgrade(BouwNiveau.ZOUT), "level 2 before level 1: no");
        // upgrade returns false when a level is skipped and true for the next level.
        helper.assertTrue(keet.upgrade(BouwNiveau.GUHRAD), "level 1: yes");
        // After the upgrade the demand equals the level's vk, even without power.
        helper.assertTrue(keet.vadsVraag() == BouwNiveau.GUHRAD.vk,
                "level 1 asks " + BouwNiveau.GUHRAD.vk + " VK");
        // zonder vadskracht werkt de keet als handwerk, maar vraagt hij wel
        helper.assertTrue(keet.werkNiveau() == BouwNiveau.HANDWERK,
                "without vadskracht it works as handwerk");

        // Switching off drops the demand back to 0.
        keet.zetAan(false);
        helper.assertTrue(keet.vadsVraag() == 0, "switched off: no VK");
        helper.succeed();
    }

    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 200)
    public static void bouwhulpKeetBouwtProject(GameTestHelper helper) {
        // No planks, and creative mode, so the inventory does not limit this build and the test
        // checks the keet.
        ServerPlayer p = speler(helper, 0);
        p.setGameMode(GameType.CREATIVE);

        BlockPos kern = new BlockPos(12, 2, 3);
        helper.setBlock(kern, BouwhulpFeature.BOUWKEET.get().defaultBlockState());
        BouwkeetBlockEntity keet = (BouwkeetBlockEntity) helper.getLevel()
                .getBlockEntity(helper.absolutePos(kern));

        Spook s = Spookbouw.start(p, Ontwerp.doos(3, 2, 2, Blocks.PINK_WOOL.defaultBlockState()),
                helper.absolutePos(new BlockPos(2, 2, 9)), Rotation.NONE, Mirror.NONE);
        // zetProject reports whether the keet took the ghost.
        helper.assertTrue(s != null && keet.zetProject(helper.getLevel(), s),
                "the keet takes the project");
        helper.assertTrue(keet.project() == s, "it is the keet's project");
        // The tempo for this ghost is at least 5.0.
        helper.assertTrue(keet.tempo(helper.getLevel(), s) >= 5.0,
                "at least the base tempo");

        // en het bouwt
        helper.assertTrue(Spookbouw.bouw(p, s, false).begonnen(), "it builds");
        helper.succeedWhen(() -> {
            // The box from (2,2,9) spans x 2..4, y 2..3 and z 9..10, so this is its far upper
            // corner.
            helper.assertBlockPresent(Blocks.PINK_WOOL, new BlockPos(4, 3, 10));
            // klaar: de keet is vrij voor het volgende
            helper.assertTrue(keet.project() == null, "done: the keet is free again");
            helper.assertTrue(!keet.bouwt(), "and not building any more");
        });
    }
}
