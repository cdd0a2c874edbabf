/*
 * Game tests for the mijnhuisje, a block that takes in tame Guhs as residents, mines a chosen area
 * below itself and sends what it digs to a bag, a chest or a bank. Each test builds its world
 * through the shared helpers (speler, huisje, guh, kist, vul), sets the static
 * MijnhuisjeBlockEntity.testMinY to fix the lowest y that may be mined, then drives the block
 * entity directly with testStap, tick or werk and checks blocks, counts and state. Because
 * testMinY is static and shared by every test in the batch, each test that sets it clears it again
 * through weg in a finally block, together with its entities and mock players.
 */
package nl.qualero.guhs.feature.mijnhuisje;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.block.entity.BankGuhBlockEntity;
import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.bank.BankFeature;
import nl.qualero.guhs.feature.bank.BankSleutelItem;
import nl.qualero.guhs.feature.huisje.Huisjes;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.item.PickedUpGuhItem;
import nl.qualero.guhs.registry.ModBlocks;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModItems;
import nl.qualero.guhs.storage.Nbt;

/**
 * Every test is a static method run by the GuhTest annotation in the one BATCH; the tests on pure
 * logic use the "empty" template, the others build on VLOER.
 */
public class MijnhuisjeGameTests {

    /**
     * Template for the tests that need blocks placed around the huisje; all local positions below
     * are relative to it.
     */
    private static final String VLOER = "px_test_16";
    private static final String BATCH = "mijnhuisje";
    /**
     * Local spot of the huisje. The mined columns centre on its x and z, so in the tests the
     * pilaar column is local x 8, z 8 and the top mined layer is local y 7.
     */
    private static final BlockPos HUIS = new BlockPos(8, 8, 8);

    /** Een mockspeler in survival op (1, 9, 1). */
    private static ServerPlayer speler(GameTestHelper helper) {
        // The +0.5 on x and z puts the player in the middle of the block rather than on its
        // corner.
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        BlockPos b = helper.absolutePos(new BlockPos(1, 9, 1));
        p.snapTo(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
        return p;
    }

    /** De werkelijke y van een lokale hoogte. */
    private static int y(GameTestHelper helper, int lokaal) {
        // stel, testMinY and gebied().bodem() all work in absolute world y, so the tests turn
        // local heights into world heights here, e.g. y(helper, 5) is the structure's origin y
        // plus 5.
        return helper.absolutePos(new BlockPos(0, lokaal, 0)).getY();
    }

    /** Vult een lokaal blok met {@code blok}. */
    private static void vul(GameTestHelper helper, int x0, int x1, int y0, int y1, int z0, int z1, Block blok) {
        // All three ranges are inclusive, so vul(helper, 5, 11, 3, 7, 5, 11, STONE) fills 7 x 5 x
        // 7 = 245 blocks.
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    helper.setBlock(new BlockPos(x, y, z), blok);
                }
            }
        }
    }

    /** Het mijnhuisje op {@link #HUIS}, naar het noorden, eigendom van {@code p}. */
    private static MijnhuisjeBlockEntity huisje(GameTestHelper helper, ServerPlayer p) {
        // Clears local x 3..13, y 2..11, z 3..13 first, so blocks left in the template cannot
        // change what gets mined. Facing north matters: the ladder is then expected at z 7, north
        // of the pilaar. The cast holds only because the placed block creates a
        // MijnhuisjeBlockEntity.
        vul(helper, 3, 13, 2, 11, 3, 13, Blocks.AIR);
        helper.setBlock(HUIS, MijnhuisjeFeature.BLOK.get().defaultBlockState().setValue(MijnhuisjeBlock.FACING, Direction.NORTH));
        MijnhuisjeBlockEntity be = (MijnhuisjeBlockEntity) helper.getLevel().getBlockEntity(helper.absolutePos(HUIS));
        be.zetEigenaar(p);
        return be;
    }

    /** Een tamme Guh van {@code p}, volgroeid. */
    private static GuhEntity guh(GameTestHelper helper, ServerPlayer p, BlockPos at) {
        // tame(p) is what makes trekIn accept the Guh; mijnhuisjeBewoners shows that an untamed
        // Guh or one of another owner is refused.
        GuhEntity guh = helper.spawn(ModEntities.GUH.get(), at);
        guh.setAge(0);
        guh.tame(p);
        return guh;
    }

    /** Laat het huisje werken tot het klaar is, hoogstens {@code max} stappen. */
    private static void werk(MijnhuisjeBlockEntity be, ServerLevel level, int max) {
        // max is a cap, not a count: the loop stops as soon as klaar() is true. testStap is used
        // where the tick timing checked in mijnhuisjeSnelheid does not matter.
        for (int i = 0; i < max && !be.klaar(); i++) {
            be.testStap(level);
        }
    }

    /** Hoeveel er van {@code item} in een container ligt. */
    private static int tel(Container c, Item item) {
        // Sums over every slot, so stacks split across slots add up; a container without the item
        // gives 0.
        int n = 0;
        for (int i = 0; i < c.getContainerSize(); i++) {
            if (c.getItem(i).is(item)) {
                n += c.getItem(i).getCount();
            }
        }
        return n;
    }

    /** Een kist op een lokale plek. */
    private static Container kist(GameTestHelper helper, BlockPos lokaal) {
        // Setting the chest block first is what creates the block entity that is then read back at
        // the absolute position.
        helper.setBlock(lokaal, Blocks.CHEST);
        return (Container) helper.getLevel().getBlockEntity(helper.absolutePos(lokaal));
    }

    /** De test-hook terugzetten en de entiteiten en de speler opruimen. */
    private static void weg(GameTestHelper helper, ServerPlayer p, Entity... es) {
        // testMinY is reset first because it is static: left set, it would move the lowest y for
        // every later test in the batch.
        MijnhuisjeBlockEntity.testMinY = null;
        for (Entity e : es) {
            e.discard();
        }
        helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
    }

    // ---------------------------------------------------------------------
    // Het gebied
    // ---------------------------------------------------------------------

    @GuhTest(template = "empty", batch = BATCH)
    public static void mijnhuisjeGebiedEnGrenzen(GameTestHelper helper) {
        // Huis in (100, 60, 100), naar het oosten.
        MijnGebied g = new MijnGebied(new BlockPos(100, 60, 100), Direction.EAST, 25, -3, 2, 10);
        // 25 is lowered to the largest radius, 20, and -3 is raised to 0.
        helper.assertTrue(g.rx() == 20 && g.rz() == 0, "20 to each side at most, never less than 0");
        // boven is one below the huisje (60 - 1 = 59); the asked floor 2 is raised to the lowest
        // allowed y, 10.
        helper.assertTrue(g.boven() == 59 && g.bodem() == 10, "from right under the huisje down to y 10 (never deeper)");
        // A layer is (2 * 20 + 1) columns along x times (2 * 0 + 1) along z = 41.
        helper.assertTrue(g.perLaag() == 41, "41 x 1 per layer");
        // Facing east puts the ladder column at x + 1 = 101; x 99 is behind the huisje.
        helper.assertTrue(g.isPilaar(new BlockPos(100, 30, 100)) && g.isLadder(new BlockPos(101, 30, 100))
                        && !g.isLadder(new BlockPos(99, 30, 100)),
                "the pilaar under it, the ladder in front of the door (east)");
        // x 80 is 100 - 20, the last column inside, and 79 is just outside; y 9 is under the
        // floor, y 60 is the huisje's own layer, and z 101 falls outside because rz is 0.
        helper.assertTrue(g.binnen(new BlockPos(80, 10, 100)) && !g.binnen(new BlockPos(79, 10, 100))
                        && !g.binnen(new BlockPos(100, 9, 100)) && !g.binnen(new BlockPos(100, 60, 100))
                        && !g.binnen(new BlockPos(100, 30, 101)),
                "inside: the columns, from y 59 to y 10");
        // Een bodem boven de bovenkant: alleen de bovenlaag.
        MijnGebied hoog = new MijnGebied(new BlockPos(0, 64, 0), Direction.NORTH, 3, 3, 200, 10);
        // An asked floor of 200 lies above boven 63, so the floor is pulled up to 63 and only that
        // one layer is left.
        helper.assertTrue(hoog.bodem() == 63, "a floor above the top: only the top layer");
        // Een huisje dat onder y 11 staat: er is niets te mijnen.
        MijnGebied diep = new MijnGebied(new BlockPos(0, 9, 0), Direction.NORTH, 3, 3, 0, 10);
        // With the huisje at y 9, boven is 8, already under the lowest y 10, so the area holds no
        // layer at all.
        helper.assertTrue(diep.leeg(), "a huisje below y 11: nothing to mine");
        // Rij voor rij.
        helper.assertTrue(g.plek(59, 0).equals(new BlockPos(80, 59, 100)) && g.plek(59, 40).equals(new BlockPos(120, 59, 100)),
                "row by row");
        // De rand om te laten zien.
        helper.assertTrue(!g.rand(2).isEmpty(), "an outline to show");
        // plek(59, i) walks a layer by index: with rz 0, index 0 lands on x 80 and index 40 on x
        // 120.
        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // Het menu: de knoppen
    // ---------------------------------------------------------------------

    @GuhTest(template = VLOER, batch = BATCH)
    public static void mijnhuisjeMenuKnoppen(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        ServerPlayer ander = GuhMockPlayer.of(helper);
        MijnhuisjeBlockEntity be = huisje(helper, p);
        // From here on the floor can never go under local y 3, which the clamp check further down
        // relies on.
        MijnhuisjeBlockEntity.testMinY = y(helper, 3);
        try {
            MijnhuisjeMenu menu = new MijnhuisjeMenu(1, p.getInventory(), be);
            // The button ids used here map as the assertions show: a small id sets rx, 100 plus a
            // value sets rz, 1100 plus an absolute y sets the floor, 50 turns the outline on and
            // 51 pauses. Each call returns true when it was taken.
            helper.assertTrue(menu.clickMenuButton(p, 7) && be.gebied().rx() == 7, "x to 7");
            helper.assertTrue(menu.clickMenuButton(p, 120) && be.gebied().rz() == 20, "z to 20");
            helper.assertTrue(menu.clickMenuButton(p, 1100 + y(helper, 5)) && be.gebied().bodem() == y(helper, 5),
                    "down to (local) y 5");
            // Asks for local y 0, which is under testMinY at local 3, so the floor lands on local
            // 3 instead.
            menu.clickMenuButton(p, 1100 + y(helper, 0)); // lager dan de laagste y
            helper.assertTrue(be.gebied().bodem() == y(helper, 3), "never below the lowest y");
            helper.assertTrue(menu.clickMenuButton(p, 50) && be.toont(), "laat zien: the outline shows");
            helper.assertTrue(menu.clickMenuButton(p, 51) && !be.aan(), "pause");
            // Een ander mag het niet wijzigen.
            MijnhuisjeMenu vreemd = new MijnhuisjeMenu(2, ander.getInventory(), be);
            helper.assertTrue(!vreemd.clickMenuButton(ander, 1) && be.gebied().rx() == 7,
                    "someone else changes nothing");
        } finally {
            // ander is removed here because weg only removes the player passed to it.
            helper.getLevel().removePlayerImmediately(ander, Entity.RemovalReason.DISCARDED);
            weg(helper, p);
        }
        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // Het mijnen: een lege mijn
    // ---------------------------------------------------------------------

    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 200)
    public static void mijnhuisjeMijntHetGebiedLeeg(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer p = speler(helper);
        MijnhuisjeBlockEntity be = huisje(helper, p);
        // Stone over local x 5..11, y 3..7, z 5..11: wider than the mined area on every side and
        // one layer deeper than the floor, so the edge checks below have stone to look at.
        vul(helper, 5, 11, 3, 7, 5, 11, Blocks.STONE);
        // The chest sits next to the huisje at local y 8, above boven 7, so it is never in the
        // mined area itself.
        Container kist = kist(helper, new BlockPos(9, 8, 8));
        GuhEntity guh = guh(helper, p, new BlockPos(11, 8, 11));

        // Set before stel, so the floor asked for below is clamped to local y 5.
        MijnhuisjeBlockEntity.testMinY = y(helper, 5);
        try {
            // isBewoner is static and reads the Guh itself, while bewoners() is the huisje's own
            // list; both must agree after moving in.
            helper.assertTrue(be.trekIn(guh) && MijnhuisjeBlockEntity.isBewoner(guh) && be.bewoners().size() == 1,
                    "the guh moves in");
            helper.assertTrue(!guh.isTeleportEnabled(), "it lives here: no popping over to its owner");

            // Gevraagd y 2, maar de laagste y is 5.
            be.stel(2, 2, y(helper, 2));
            helper.assertTrue(be.gebied().bodem() == y(helper, 5), "asked for y 2, the floor is y 5");

            werk(be, level, 300);
            helper.assertTrue(be.klaar(), "done");
            // 5 x 5 = 25 columns per layer, minus the pilaar column = 24, over layers local 7, 6
            // and 5 = 72. The ladder column is mined too; its ladder is checked after.
            helper.assertTrue(be.gemijnd() == 72, "every block but the pilaar: " + be.gemijnd());
            for (int x = 6; x <= 10; x++) {
                for (int z = 6; z <= 10; z++) {
                    for (int yy = 5; yy <= 7; yy++) {
                        BlockState s = helper.getBlockState(new BlockPos(x, yy, z));
                        String waar = x + " " + yy + " " + z + ": " + s;
                        // Per column and layer: the pilaar keeps stone except for a froglight at
                        // local y 5; the ladder at z 7 faces north; the four corners of the floor
                        // layer hold a froglight; the edge midpoints of that layer may hold one or
                        // be air; every other block is air or a froglight.
                        if (x == 8 && z == 8) {
                            // De pilaar blijft, met een lampje in de onderste laag.
                            helper.assertTrue(s.is(yy == 5 ? Blocks.PEARLESCENT_FROGLIGHT : Blocks.STONE),
                                    "the pilaar stays (a lampje in the lamp layer) " + waar);
                        } else if (x == 8 && z == 7) {
                            helper.assertTrue(s.is(Blocks.LADDER) && s.getValue(LadderBlock.FACING) == Direction.NORTH,
                                    "a ladder down on the pilaar " + waar);
                        } else if (yy == 5 && Math.abs(x - 8) == 2 && Math.abs(z - 8) == 2) {
                            helper.assertTrue(s.is(Blocks.PEARLESCENT_FROGLIGHT), "a lampje in the corner " + waar);
                        } else if (yy == 5 && (x == 6 || x == 10 || z == 6 || z == 10) && (x == 8 || z == 8)) {
                            helper.assertTrue(s.is(Blocks.PEARLESCENT_FROGLIGHT) || s.isAir(), "the edge " + waar);
                        } else {
                            helper.assertTrue(s.isAir() || s.is(Blocks.PEARLESCENT_FROGLIGHT), "mined " + waar);
                        }
                    }
                    // Local y 4 is under the floor and must still be stone in every column.
                    helper.assertBlockPresent(Blocks.STONE, new BlockPos(x, 4, z));
                }
            }
            // Buiten het gebied blijft alles staan.
            helper.assertBlockPresent(Blocks.STONE, new BlockPos(5, 7, 8));
            helper.assertBlockPresent(Blocks.STONE, new BlockPos(11, 6, 8));
            helper.assertBlockPresent(Blocks.STONE, new BlockPos(8, 7, 11));
            // One more cobblestone than mined blocks: per the assertion text, the pilaar stone
            // taken out for its lampje also ends in the chest.
            helper.assertTrue(tel(kist, Items.COBBLESTONE) == be.gemijnd() + 1,
                    "all in the chest (and the pilaar's lampje stone): " + tel(kist, Items.COBBLESTONE));

            // Moving out by UUID gives the Guh its own teleport setting back, which the next line
            // checks.
            be.trekUit(guh.getUUID());
            helper.assertTrue(!MijnhuisjeBlockEntity.isBewoner(guh) && guh.isTeleportEnabled() && be.bewoners().isEmpty(),
                    "moved out: its own setting back");
        } finally {
            weg(helper, p, guh);
        }
        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // Veilig mijnen: water, bouwsels en zand blijven
    // ---------------------------------------------------------------------

    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 200)
    public static void mijnhuisjeVeilig(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer p = speler(helper);
        MijnhuisjeBlockEntity be = huisje(helper, p);
        // Stone over local x 6..11, y 4..7, z 6..10; the area below (rx 1, rz 1) is only x 7..9, z
        // 7..9, y 5..7.
        vul(helper, 6, 11, 4, 7, 6, 10, Blocks.STONE);
        // The water at x 10 is just outside the area, next to the stone at (9, 6, 8) inside it;
        // that stone must stay, or the water would run into the mine.
        helper.setBlock(new BlockPos(10, 6, 8), Blocks.WATER);
        // Planks and a barrel inside the area are not natural terrain and must stay put.
        helper.setBlock(new BlockPos(7, 6, 9), Blocks.OAK_PLANKS);
        helper.setBlock(new BlockPos(7, 7, 9), Blocks.BARREL);
        // The sand sits at huisje level on the stone at (9, 7, 9), so that stone is kept to hold
        // the sand up.
        helper.setBlock(new BlockPos(9, 8, 9), Blocks.SAND);
        // The chest is at huisje level, above the top mined layer.
        Container kist = kist(helper, new BlockPos(7, 8, 8));
        GuhEntity guh = guh(helper, p, new BlockPos(11, 8, 11));

        MijnhuisjeBlockEntity.testMinY = y(helper, 5);
        try {
            be.trekIn(guh);
            be.stel(1, 1, y(helper, 5));
            werk(be, level, 200);
            helper.assertTrue(be.klaar(), "done");
            // De steen naast het water blijft staan.
            helper.assertBlockPresent(Blocks.STONE, new BlockPos(9, 6, 8));
            // The stone at (9, 6, 7) having no fluid shows the water never got past the kept
            // stone.
            helper.assertTrue(helper.getBlockState(new BlockPos(10, 6, 8)).is(Blocks.WATER)
                    && helper.getBlockState(new BlockPos(9, 6, 7)).getFluidState().isEmpty(),
                    "the water stays in its pocket");
            // Geen natuurlijk terrein: blijft.
            helper.assertBlockPresent(Blocks.OAK_PLANKS, new BlockPos(7, 6, 9));
            helper.assertBlockPresent(Blocks.BARREL, new BlockPos(7, 7, 9));
            // De steen onder het zand blijft.
            helper.assertBlockPresent(Blocks.STONE, new BlockPos(9, 7, 9));
            helper.assertBlockPresent(Blocks.SAND, new BlockPos(9, 8, 9));
            // Keeping a block does not stop its column: (9, 5, 9), under the kept stone, is still
            // mined.
            helper.assertTrue(helper.getBlockState(new BlockPos(9, 5, 9)).isAir(), "under a block that stays it mines on");

            // With no planks in the chest but some cobblestone, the kept blocks were not mined and
            // dropped.
            helper.assertTrue(tel(kist, Items.OAK_PLANKS) == 0 && tel(kist, Items.COBBLESTONE) > 0, "only stone came out");

            // Onder de laagste y nooit.
            helper.assertTrue(!MijnhuisjeBlockEntity.magMijnen(level, helper.absolutePos(new BlockPos(5, 2, 5)),
                    Blocks.STONE.defaultBlockState()), "never below the lowest y");
            // Geen natuurlijk terrein: nooit.
            helper.assertTrue(!MijnhuisjeBlockEntity.magMijnen(level, helper.absolutePos(new BlockPos(5, 6, 5)),
                    Blocks.OBSIDIAN.defaultBlockState()), "not natural terrain: no");
        } finally {
            weg(helper, p, guh);
        }
        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // Het eten: de snelheid van de mijn
    // ---------------------------------------------------------------------

    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 200)
    public static void mijnhuisjeSnelheid(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer p = speler(helper);
        MijnhuisjeBlockEntity be = huisje(helper, p);
        // The stone reaches past rx 4, rz 4 and down to the floor, so there is always a block to
        // mine while the ticks are counted.
        vul(helper, 4, 12, 3, 7, 4, 12, Blocks.STONE);
        kist(helper, new BlockPos(9, 8, 8));
        GuhEntity guh = guh(helper, p, new BlockPos(11, 8, 11));

        // testMinY and the floor are the same local y 3, giving five layers of stone to mine.
        MijnhuisjeBlockEntity.testMinY = y(helper, 3);
        try {
            be.trekIn(guh);
            be.stel(4, 4, y(helper, 3));
            // With one resident and no food a block takes 80 ticks (4 s at 20 ticks a second), so
            // 79 ticks must mine nothing; status 1 is the state expected while it works.
            for (int i = 0; i < 79; i++) {
                be.tick(level);
            }
            helper.assertTrue(be.gemijnd() == 0 && be.status() == 1, "79 ticks: not yet (" + be.punten() + " points)");
            be.tick(level);
            helper.assertTrue(be.gemijnd() == 1, "tick 80: one block for one guh (4 s)");

            // Gevoerd met kaasknabbels: sneller.
            be.vakken.setItem(0, new ItemStack(ModItems.KAAS_KNABBELS.get(), 2));
            for (int i = 0; i < 20; i++) {
                be.tick(level);
            }
            helper.assertTrue(be.gemijnd() == 2, "fed: a block in 20 ticks (1 s)");
            helper.assertTrue(be.vakken.getItem(0).getCount() == 1, "the first knabbel is eaten");
            // Een knabbel per 100 gemijnde blokken.
            for (int i = 0; i < 100; i++) {
                be.testStap(level);
            }
            helper.assertTrue(be.gemijnd() == 102 && be.vakken.getItem(0).isEmpty() && be.gevoerd(),
                    "one knabbel per 100 blocks: after 101 fed blocks the second is going");

            // Shift-klik stapelt voorbij de 64.
            MijnhuisjeMenu menu = new MijnhuisjeMenu(0, p.getInventory(), be);
            p.getInventory().clearContent();
            p.getInventory().setItem(0, new ItemStack(ModItems.KAAS_KNABBELS.get(), 64));
            p.getInventory().setItem(1, new ItemStack(ModItems.KAAS_KNABBELS.get(), 64));
            // 500 already lies past the normal stack limit of 64; the two shift-clicks of 64 each
            // then add up to 500 + 64 + 64 = 628.
            be.vakken.setItem(0, new ItemStack(ModItems.KAAS_KNABBELS.get(), 500));
            // Het eerste hotbarvak in het menu.
            int hotbar0 = 33;
            menu.quickMoveStack(p, hotbar0);
            menu.quickMoveStack(p, hotbar0 + 1);
            helper.assertTrue(be.vakken.getItem(0).getCount() == 628, "shift-click adds past 64 (" + be.vakken.getItem(0).getCount() + ")");

            // De grote stapel overleeft een save.
            CompoundTag tag = be.saveWithoutMetadata(level.registryAccess());
            MijnhuisjeBlockEntity kopie = new MijnhuisjeBlockEntity(be.getBlockPos(), be.getBlockState());
            kopie.loadWithComponents(Nbt.input(level.registryAccess(), tag));
            helper.assertTrue(kopie.vakken.getItem(0).getCount() == 628, "the big knabbel stack survives a save (" + kopie.vakken.getItem(0).getCount() + ")");
            // Eruit gaat een gewone stapel tegelijk.
            helper.assertTrue(menu.getSlot(0).tryRemove(628, Integer.MAX_VALUE, p).map(ItemStack::getCount).orElse(0) == 64,
                    "taken out a normal stack at a time");
            // The big stack is emptied before cleanup so it is not left in the block entity.
            be.vakken.clearContent();
            p.getInventory().clearContent();
        } finally {
            weg(helper, p, guh);
        }
        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // Wat eruit komt, gaat naar de rugzak, de kist of de bank
    // ---------------------------------------------------------------------

    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 200)
    public static void mijnhuisjeOpbrengst(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer p = speler(helper);
        MijnhuisjeBlockEntity be = huisje(helper, p);
        // A 3 x 2 x 3 block of stone with one coal ore, matching the area from stel(1, 1, y6):
        // local x 7..9, z 7..9, y 6..7.
        vul(helper, 7, 9, 6, 7, 7, 9, Blocks.STONE);
        helper.setBlock(new BlockPos(9, 7, 9), Blocks.COAL_ORE);
        GuhEntity guh = guh(helper, p, new BlockPos(11, 8, 11));

        MijnhuisjeBlockEntity.testMinY = y(helper, 6);
        try {
            be.trekIn(guh);
            be.stel(1, 1, y(helper, 6));
            // Zonder zak en zonder kist kan het nergens heen.
            werk(be, level, 5);
            helper.assertTrue(be.status() == 6 && be.gemijnd() == 0, "nowhere to put it: nothing mined");

            // Een rugzakzadel: de steen in de zak, de kolen in de kist.
            guh.wear(GuhClothes.RUGZAKZADEL);
            Container kist = kist(helper, new BlockPos(9, 8, 8));
            // 25 fixed steps first, then werk, to give the mine room to finish whatever werk's cap
            // would leave.
            for (int i = 0; i < 25; i++) {
                be.testStap(level);
            }
            werk(be, level, 100);
            helper.assertTrue(be.klaar(), "done");
            long inZak = Rugzak.inhoud(guh).getOrDefault(Items.COBBLESTONE, 0L);
            // The bag holds one cobblestone fewer than the mined count while the chest has none;
            // the coal goes to the chest.
            helper.assertTrue(inZak == be.gemijnd() - 1 && tel(kist, Items.COBBLESTONE) == 0,
                    "the stone in the bag: " + inZak);
            helper.assertTrue(tel(kist, Items.COAL) >= 1, "the coal in the chest");

            // Een bank met een sleutel: de zak gaat de bank in.
            helper.setBlock(new BlockPos(3, 8, 3), ModBlocks.BANK_GUH.get());
            BankGuhBlockEntity bank = (BankGuhBlockEntity) level.getBlockEntity(helper.absolutePos(new BlockPos(3, 8, 3)));
            ItemStack sleutel = new ItemStack(BankFeature.BANK_SLEUTEL.get());
            // The key remembers this bank and sits in vakken slot 1; be.bank() then resolves the
            // bank from it.
            BankSleutelItem.onthoud(sleutel, bank);
            be.vakken.setItem(1, sleutel);
            helper.assertTrue(be.bank() != null, "the key finds its bank");
            // naarBank returns how many items moved; all of the bag must land in the bank's
            // storage and leave the bag total at 0.
            long naarBank = Rugzak.naarBank(guh, be.bank());
            helper.assertTrue(naarBank == inZak && bank.getStorage().count(new ItemStack(Items.COBBLESTONE)) == inZak
                    && Rugzak.totaal(guh) == 0L, "the bag goes into the bank");

            // Een gewone rugzak en een volle kist: de mijn wacht.
            be.vakken.setItem(1, ItemStack.EMPTY);
            guh.wear(GuhClothes.GUH_BACKPACK);
            for (int i = 0; i < kist.getContainerSize(); i++) {
                kist.setItem(i, new ItemStack(Items.DIRT, 64));
            }
            vul(helper, 7, 9, 6, 7, 7, 9, Blocks.STONE);
            // rz 0 narrows the area to the z 8 row: local x 7..9, layers 7 and 6.
            be.stel(1, 0, y(helper, 6));
            for (int i = 0; i < 30; i++) {
                be.testStap(level);
            }
            // Status 2 is the waiting state the test expects once the chest is full.
            helper.assertTrue(be.status() == 2, "the chest is full: the work pauses (" + be.status() + ")");
            int gemijnd = be.gemijnd();
            for (int i = 0; i < 30; i++) {
                be.testStap(level);
            }
            // While waiting, further steps must not raise gemijnd.
            helper.assertTrue(be.gemijnd() == gemijnd, "nothing more is mined while it waits");
            // Ruimte maken in de kist en hij gaat weer.
            kist.setItem(0, ItemStack.EMPTY);
            for (int i = 0; i < 30; i++) {
                be.testStap(level);
            }
            helper.assertTrue(be.gemijnd() > gemijnd && tel(kist, Items.COBBLESTONE) >= 1,
                    "room again: on it goes, the waiting stone went in first");

            // Er viel niets op de grond.
            helper.assertTrue(level.getEntitiesOfClass(ItemEntity.class,
                    new AABB(helper.absolutePos(HUIS)).inflate(8.0)).isEmpty(),
                    "nothing was dropped");
        } finally {
            weg(helper, p, guh);
        }
        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // De bewoners
    // ---------------------------------------------------------------------

    @GuhTest(template = VLOER, batch = BATCH)
    public static void mijnhuisjeBewoners(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        ServerPlayer ander = GuhMockPlayer.of(helper);
        MijnhuisjeBlockEntity be = huisje(helper, p);
        GuhEntity[] guhs = new GuhEntity[5];
        for (int i = 0; i < 5; i++) {
            guhs[i] = guh(helper, p, new BlockPos(4 + i, 8, 12));
        }
        // vreemd belongs to ander and wild is never tamed, so trekIn must refuse both.
        GuhEntity vreemd = guh(helper, ander, new BlockPos(4, 8, 4));
        GuhEntity wild = helper.spawn(ModEntities.GUH.get(), new BlockPos(5, 8, 4));
        try {
            helper.assertTrue(!be.trekIn(vreemd) && !be.trekIn(wild), "not someone else's guh, not a wild one");
            for (int i = 0; i < 4; i++) {
                helper.assertTrue(be.trekIn(guhs[i]), "guh " + i + " moves in");
            }
            // Four residents fill the huisje, so the fifth is refused.
            helper.assertTrue(be.isVol() && !be.trekIn(guhs[4]), "four at most");
            // Huisjes.isBewoner stays false: living in a mijnhuisje is kept apart from that
            // residency, and thuisVan finds this block entity.
            helper.assertTrue(!Huisjes.isBewoner(guhs[0]) && MijnhuisjeBlockEntity.thuisVan(guhs[0]) == be,
                    "it knows its home");
            be.trekUit(guhs[0].getUUID());
            helper.assertTrue(!be.isVol() && be.trekIn(guhs[4]), "a place came free");
            helper.assertTrue(!MijnhuisjeBlockEntity.teVer(guhs[2]), "near its home");
            // Moving the Guh 150 blocks along x makes teVer true, which per the assertion means it
            // will be set free.
            guhs[2].snapTo(guhs[2].getX() + 150.0, guhs[2].getY(), guhs[2].getZ());
            helper.assertTrue(MijnhuisjeBlockEntity.teVer(guhs[2]), "carried far away: it will be set free");
            // Het huisje weg: iedereen weer vrij.
            helper.setBlock(HUIS, Blocks.AIR);
            helper.assertTrue(!MijnhuisjeBlockEntity.isBewoner(guhs[1]) && guhs[1].isTeleportEnabled(),
                    "the huisje is gone: everyone is free again");
        } finally {
            helper.getLevel().removePlayerImmediately(ander, Entity.RemovalReason.DISCARDED);
            // All seven Guhs are discarded together with p; ander is removed just before.
            weg(helper, p, guhs[0], guhs[1], guhs[2], guhs[3], guhs[4], vreemd, wild);
        }
        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // Wat mijnbaar is
    // ---------------------------------------------------------------------

    @GuhTest(template = "empty", batch = BATCH)
    public static void mijnhuisjeMijnbaar(GameTestHelper helper) {
        // Each id is looked up in the block registry; an id that is not registered resolves to air
        // in this defaulted registry, which the b != AIR check catches before the tag test.
        for (String id : new String[]{"guhs:compressed_super_vahoege_vads", "guhs:vahoegiet_erts",
                "guhs:kaaskorrelerts", "guhs:kristalkaas_erts", "guhs:houtskoolsteen_kaasknabbelerts",
                "guhs:fossielmijn_zoutkristalerts", "guhs:parelmoer", "guhs:houtskoolsteen", "guhs:kaaskorst",
                "minecraft:diamond_ore", "minecraft:deepslate_iron_ore", "minecraft:orange_terracotta",
                "minecraft:netherrack", "guhs:kristalpegelblok", "guhs:kaasmos", "guhs:roze_zand",
                "guhs:bloesemmeertje_meerslib_diep", "guhs:kruimelrots", "guhs:zeegroen_steen", "guhs:gloeikool",
                "minecraft:soul_soil", "minecraft:crimson_nylium"}) {
            Block b = BuiltInRegistries.BLOCK.getValue(Identifier.parse(id));
            helper.assertTrue(b != Blocks.AIR && b.defaultBlockState().is(MijnhuisjeFeature.MIJNBAAR),
                    id + " is mijnbaar");
        }
        // Logs and bedrock are outside the MIJNBAAR tag.
        helper.assertTrue(!Blocks.OAK_LOG.defaultBlockState().is(MijnhuisjeFeature.MIJNBAAR)
                && !Blocks.BEDROCK.defaultBlockState().is(MijnhuisjeFeature.MIJNBAAR), "no trees, no bedrock");
        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // Teksten en tags
    // ---------------------------------------------------------------------

    @GuhTest(template = "empty", batch = BATCH)
    public static void mijnhuisjeTeksten(GameTestHelper helper) {
        // Checks that the translation keys the mijnhuisje uses are loaded, including status texts
        // 1 and 8.
        Language taal = Language.getInstance();
        for (String k : new String[]{"block.guhs.mijn_guhhuisje", "item.guhs.rugzakzadel",
                "quest.guhs.mijnhulpje.vraag", "quest.guhs.mijnhulpje.klaar", "gui.guhs.mijnhuisje.status.1",
                "gui.guhs.mijnhuisje.status.8"}) {
            helper.assertTrue(taal.has(k), "text " + k);
        }
        // Rugzak.GROND is the item tag that decides bag or chest in mijnhuisjeOpbrengst:
        // cobblestone in, coal out.
        helper.assertTrue(new ItemStack(Items.COBBLESTONE).is(Rugzak.GROND)
                && !new ItemStack(Items.COAL).is(Rugzak.GROND), "ground blocks, not ores");
        // MIJNBAAR is a block tag and holds pink wool and coal ore but not planks.
        helper.assertTrue(Blocks.PINK_WOOL.defaultBlockState().is(MijnhuisjeFeature.MIJNBAAR)
                && Blocks.COAL_ORE.defaultBlockState().is(MijnhuisjeFeature.MIJNBAAR)
                && !Blocks.OAK_PLANKS.defaultBlockState().is(MijnhuisjeFeature.MIJNBAAR), "natural terrain only");
        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // Bewoners slepen in het menu
    // ---------------------------------------------------------------------

    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 100)
    public static void mijnhuisjeBewonersSlepen(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer p = speler(helper);
        MijnhuisjeBlockEntity be = huisje(helper, p);
        GuhEntity guh = guh(helper, p, new BlockPos(10, 8, 10));
        // The UUID is kept because the Guh leaves the world when picked up and comes back under
        // the same UUID when dropped in.
        UUID id = guh.getUUID();
        ServerPlayer ander = GuhMockPlayer.of(helper);
        GuhEntity zijne = guh(helper, ander, new BlockPos(5, 8, 5));
        // Het eerste bewonersvak in het menu.
        int vak0 = 2;
        ContainerInput PICKUP = ContainerInput.PICKUP;
        try {
            p.getInventory().clearContent();
            helper.assertTrue(be.trekIn(guh), "the guh moves in");
            MijnhuisjeMenu menu = new MijnhuisjeMenu(0, p.getInventory(), be);
            // The resident slot shows an item for the resident while the Guh itself stays in the
            // world.
            ItemStack lijkt = menu.getSlot(vak0).getItem();
            helper.assertTrue(lijkt.is(ModItems.PICKED_UP_GUH.get())
                    && menu.getSlot(vak0 + 1).getItem().isEmpty(), "the resident shows as a picked-up guh");

            // Oppakken: de echte opgepakte Guh aan de cursor.
            menu.clicked(vak0, 0, PICKUP, p);
            ItemStack opgepakt = menu.getCarried();
            helper.assertTrue(opgepakt.is(ModItems.PICKED_UP_GUH.get())
                    && !PickedUpGuhItem.guhData(opgepakt).contains("MijnVoorbeeld")
                    && PickedUpGuhItem.guhData(opgepakt).contains("Variant"), "on the cursor: the real picked-up guh");
            helper.assertTrue(guh.isRemoved() && be.bewoners().isEmpty() && menu.getSlot(vak0).getItem().isEmpty(),
                    "out of the world and out of the house");

            // Neerleggen: hij woont er weer.
            menu.clicked(vak0 + 2, 0, PICKUP, p);
            helper.assertTrue(menu.getCarried().isEmpty() && be.bewoners().size() == 1
                    && level.getEntity(id) instanceof GuhEntity g2 && MijnhuisjeBlockEntity.isBewoner(g2),
                    "dropped in: it lives here again");
            helper.assertTrue(menu.getSlot(vak0).getItem().is(ModItems.PICKED_UP_GUH.get()),
                    "its slot is filled again");

            // Shift-klik: naar de inventaris en weer terug.
            menu.clicked(vak0, 0, ContainerInput.QUICK_MOVE, p);
            int waar = -1;
            for (int i = 0; i < 36; i++) {
                if (p.getInventory().getItem(i).is(ModItems.PICKED_UP_GUH.get())) {
                    waar = i;
                }
            }
            helper.assertTrue(waar >= 0 && be.bewoners().isEmpty(), "shift-click: into your inventory");
            // Turns an inventory index into a menu slot: hotbar 0..8 becomes 33..41 and main 9..35
            // becomes 6..32, e.g. index 0 gives 6 + 27 = 33.
            int slot = 6 + (waar < 9 ? 27 + waar : waar - 9);
            menu.quickMoveStack(p, slot);
            helper.assertTrue(p.getInventory().getItem(waar).isEmpty() && be.bewoners().size() == 1,
                    "shift-click from the inventory: it moves in");

            // Middelklik maakt geen kopie.
            menu.clicked(vak0, 0, ContainerInput.CLONE, p);
            helper.assertTrue(menu.getCarried().isEmpty(), "middle-click: no copy");

            // Rechtsklik: hij trekt uit en blijft in de wereld.
            Entity nu = level.getEntity(id);
            // Button 1 moves the Guh out but leaves it in the world instead of putting it on the
            // cursor.
            menu.clicked(vak0, 1, PICKUP, p);
            helper.assertTrue(be.bewoners().isEmpty() && nu != null && !nu.isRemoved()
                    && !MijnhuisjeBlockEntity.isBewoner(nu), "right-click: moves out, stays");

            // Een Guh van een ander blijft aan de cursor.
            ItemStack vreemd = PickedUpGuhItem.pickUp(zijne);
            menu.setCarried(vreemd);
            menu.clicked(vak0, 0, PICKUP, p);
            helper.assertTrue(menu.getCarried().is(ModItems.PICKED_UP_GUH.get()) && be.bewoners().isEmpty(),
                    "someone else's guh stays on the cursor");
            // The cursor is emptied and the freed Guh discarded here, since weg only discards the
            // entities passed to it.
            menu.setCarried(ItemStack.EMPTY);
            if (nu != null) {
                nu.discard();
            }
        } finally {
            // ander is removed after weg, as weg only removes p.
            weg(helper, p, guh, zijne);
            helper.getLevel().removePlayerImmediately(ander, Entity.RemovalReason.DISCARDED);
        }
        helper.succeed();
    }
}
