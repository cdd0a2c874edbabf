/*
 * Game tests for the kermis build-out: two cases share test(), which builds a stone hill with a
 * chest, a tree in the surrounding band and a gold block on the fair itself, stamps once with
 * bouwNu and checks the result. Those checks cover cutting, filling, the sloping edge, protection
 * and, through ankers, anker and vrij, that each ride and stall stands facing right with clear
 * room. A third test checks the y 54 limit of KermisGrond.magVullen, and a fourth starts a normal
 * build on unloaded chunks and polls until it is done. All positions go through l, so the same
 * local numbers serve both rotations.
 */
package nl.qualero.guhs.feature.kermisuitbouw;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.kermisritten.KermisritBlockEntity;
import nl.qualero.guhs.feature.kermisritten.KermisritSoort;
import nl.qualero.guhs.feature.kermisritten2.SpookhuisBlockEntity;
import nl.qualero.guhs.feature.safari.rit.Pad;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.quest.Kermis;

public class KermisUitbouwGameTests {

    /** De uitbouw op een lege plek, niet gedraaid. */
    @GuhTest(template = "empty", batch = "kermis_uitbouw", timeoutTicks = 100)
    public static void kermisUitbouwRecht(GameTestHelper helper) {
        // Sites sit 4000 blocks apart from the rotated case, far more than the furthest point
        // checked (local x 200), so each test works on its own ground.
        test(helper, new BlockPos(24000, 0, 24000), Rotation.NONE);
    }

    /** Dezelfde uitbouw op een tweede plek, linksom gedraaid. */
    @GuhTest(template = "empty", batch = "kermis_uitbouw", timeoutTicks = 100)
    public static void kermisUitbouwGedraaid(GameTestHelper helper) {
        test(helper, new BlockPos(28000, 0, 28000), Rotation.COUNTERCLOCKWISE_90);
    }

    /** In een structuur onder y 54 komt geen grond; daarboven en buiten structuren wel. */
    @GuhTest(template = "empty", batch = "kermis_uitbouw", timeoutTicks = 100)
    public static void kermisGrondBlijftUitDeKaasmakerij(GameTestHelper helper) {
        // Both sides of the limit are tested: 53 inside a structure is refused, while 54 inside
        // and 53 outside are allowed.
        helper.assertTrue(!KermisGrond.magVullen(53, true), "no ground in a structure below y 54");
        helper.assertTrue(KermisGrond.magVullen(54, true) && KermisGrond.magVullen(53, false),
                "elsewhere it fills");
        helper.succeed();
    }

    /** De uitbouw start voordat de chunks geladen zijn en wordt afgemaakt zodra ze er zijn. */
    @GuhTest(template = "empty", batch = "kermis_uitbouw_later", timeoutTicks = 100_000)
    public static void kermisUitbouwWachtOpChunks(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Diep in het niets: de chunks van de plek bestaan nog niet.
        KermisUitbouw.Plek plek = new KermisUitbouw.Plek(new BlockPos(-26000, -40, 31000), Rotation.CLOCKWISE_90);
        // These are the chunk coordinates of the origin: -26000 >> 4 = -1625 and 31000 >> 4 =
        // 1937. getChunkNow only looks and does not load, so null means the chunk is not there
        // yet.
        helper.assertTrue(level.getChunkSource().getChunkNow(-1625, 1937) == null,
                "the chunks are not there yet");
        // Unlike bouwNu, this does not stamp at once, which is why protection is checked straight
        // after it, before any building.
        KermisUitbouw.startNormaal(level, plek);
        // Beschermd vanaf het begin.
        helper.assertTrue(Kermis.protectedAt(level, l(plek, 30, 3, 60)), "protected from the start");
        // succeedWhen retries every tick until no assertion fails or the 100000-tick timeout hits.
        // While the build runs, the version check fails and its message shows the current stand.
        helper.succeedWhen(() -> {
            helper.assertTrue(KermisUitbouwData.van(level).versie(plek) == 1,
                    "still at work: " + KermisUitbouw.stand(level, plek));
            // Als de uitbouw klaar is, ligt de straat er.
            BlockState s = level.getBlockState(l(plek, 18, 1, 40));
            helper.assertTrue(s.is(Blocks.WHITE_CONCRETE) || s.is(Blocks.PINK_CONCRETE), "the street");
        });
    }

    /**
     * Runs one full stamp at o with the given rotation and checks every effect. bouwNu needs the
     * plek's chunks loaded first.
     */
    private static void test(GameTestHelper helper, BlockPos o, Rotation draai) {
        ServerLevel level = helper.getLevel();
        // Loading the chunk first makes the heightmap below reflect real terrain; for o = 24000
        // this is chunk 1500.
        level.getChunk(o.getX() >> 4, o.getZ() >> 4);
        // WORLD_SURFACE gives the first free y above the highest block, so minus one is the top
        // solid block.
        int grond = level.getHeight(Heightmap.Types.WORLD_SURFACE, o.getX(), o.getZ()) - 1;

        // De vloer van de kermis ligt ver boven het terrein.
        int vloer = grond + 21;

        // The origin is one below the floor, so local y 1 is the floor itself and local y 0 is
        // vloer - 1.
        BlockPos oorsprong = new BlockPos(o.getX(), vloer - 1, o.getZ());
        KermisUitbouw.Plek plek = new KermisUitbouw.Plek(oorsprong, draai);

        // Every chunk of the plek is loaded so bouwNu can stamp in one go instead of waiting.
        for (ChunkPos c : plek.chunks()) level.getChunk(c.x(), c.z());

        // Een heuvel van steen die boven de vloer uitsteekt.
        for (int x = 28; x <= 32; x++)
            for (int z = 58; z <= 62; z++)
                for (int y = grond + 1; y <= vloer + 9; y++)
                    level.setBlock(l(plek, x, y - oorsprong.getY(), z), Blocks.STONE.defaultBlockState(), 2);

        // Iets kostbaars bovenop de heuvel.
        BlockPos kist = l(plek, 30, vloer + 10 - oorsprong.getY(), 60);
        // Flag 2 updates clients only, without neighbour updates. The chest sits at local y 11,
        // just above the hill's top at local y 10.
        level.setBlock(kist, Blocks.CHEST.defaultBlockState(), 2);
        ((Container) level.getBlockEntity(kist)).setItem(3, new ItemStack(Items.DIAMOND, 5));

        // Een boom in de band rond de kermis.
        BlockPos boom = l(plek, 86, grond + 1 - oorsprong.getY(), 60);
        // The trunk is at local x 86, one block past the edge column checked at x 85.
        for (int i = 0; i < 6; i++) level.setBlock(boom.above(i), Blocks.OAK_LOG.defaultBlockState(), 2);

        // Een blok op de kermis zelf, dat moet blijven zoals het is.
        BlockPos kermis = l(plek, 10, 1, 10);
        level.setBlock(kermis, Blocks.GOLD_BLOCK.defaultBlockState(), 2);

        // The second call must return false: a stamped plek is not stamped again.
        helper.assertTrue(KermisUitbouw.bouwNu(level, plek), "it stamps");
        helper.assertTrue(KermisUitbouwData.van(level).versie(plek) == 1, "the version is kept");
        // Door is door.
        helper.assertTrue(!KermisUitbouw.bouwNu(level, plek), "once");

        // The mast is worked out without l as an independent check on rotation. Local (-21, 21)
        // turned counterclockwise becomes (z, -x) = (21, 21), hence the two offsets.
        BlockPos mast = draai == Rotation.NONE
                ? oorsprong.offset(-21, 6, 21)
                : oorsprong.offset(21, 6, 21);
        helper.assertTrue(!level.getBlockState(mast).isAir(),
                "the Booster's mast stands at " + mast.toShortString());

        BlockPos weg = l(plek, 18, 1, 40);
        BlockState straat = level.getBlockState(weg);
        helper.assertTrue(straat.is(Blocks.WHITE_CONCRETE) || straat.is(Blocks.PINK_CONCRETE),
                "the main street at the floor, not " + straat);
        // The hill reached local y 10. After cutting, local y 11 is air while the floor at local y
        // 1 is filled.
        helper.assertTrue(level.getBlockState(l(plek, 30, 11, 60)).isAir()
                        && !level.getBlockState(l(plek, 30, 1, 60)).isAir(),
                "the hill is cut to the floor");
        // Local y 0 lies 20 blocks above the terrain, so this position was air before the build
        // and shows the fill.
        helper.assertTrue(level.getBlockState(l(plek, 70, 0, 60)).is(Blocks.PINK_WOOL),
                "the valley is filled");
        helper.assertTrue(level.getBlockState(l(plek, -41, 0, 102)).isAir(),
                "outside the band nothing happened");
        for (int i = 0; i < 6; i++)
            helper.assertTrue(!level.getBlockState(boom.above(i)).is(Blocks.OAK_LOG),
                    "the tree in the band is gone");
        helper.assertTrue(level.getBlockState(kermis).is(Blocks.GOLD_BLOCK), "the kermis itself is left alone");

        // De rand van de band loopt schuin af tussen grond en vloer.
        int y = -1;
        // Only x and z of rand are used. The scan runs down from just above the floor to the
        // ground, and the first non-air y is the top of the band.
        BlockPos rand = l(plek, 85, 0, 60);
        for (int yy = vloer + 1; yy >= grond; yy--) {
            if (!level.getBlockState(new BlockPos(rand.getX(), yy, rand.getZ())).isAir()) {
                y = yy; break;
            }
        }
        // Strict bounds reject a band left at ground level or raised flat to the floor. Either
        // would mean no slope.
        helper.assertTrue(y > grond && y < vloer, "the band slopes, it is at y " + y);

        // Two blocks, y 2 and 3, must be free where the stall guh stands. For example churros at
        // (14, 39) with step (-1, 0) gives (13, 39).
        for (int[] k : KRAMEN) for (int y2 = 2; y2 <= 3; y2++) {
            BlockPos plekje = l(plek, k[0] + k[2], y2, k[1] + k[3]);
            helper.assertTrue(level.getBlockState(plekje).isAir(), "room for the stall guh at " + plekje.toShortString());
        }
        ankers(helper, level, plek, draai);

        // De inhoud van de kist op de heuvel is bewaard.
        BlockPos bewaar = l(plek, 15, 2, 87);
        // The chest is expected at this new local spot, still holding the 5 diamonds from slot 3.
        helper.assertTrue(level.getBlockEntity(bewaar) instanceof ChestBlockEntity c
                        && c.countItem(Items.DIAMOND) == 5,
                "the player's things are saved");

        helper.assertTrue(Kermis.protectedAt(level, l(plek, 30, 3, 60)), "the field is protected");
        // The Booster's points lie well above the floor (y 50 and 41), so protection reaches high
        // there.
        helper.assertTrue(Kermis.protectedAt(level, l(plek, -20, 50, 20)), "the Booster's field too");
        helper.assertTrue(Kermis.protectedAt(level, l(plek, -44, 41, 25)), "and where the Booster's arm turns");
        // Local x 200 lies past the band, where protection must stop.
        helper.assertTrue(!Kermis.protectedAt(level, l(plek, 200, 3, 60)), "not further");

        helper.succeed();
    }

    /** Elke rit en kraam staat op z'n plek, goed gedraaid, en heeft ruimte om te werken. */
    private static void ankers(GameTestHelper helper, ServerLevel level, KermisUitbouw.Plek plek, Rotation draai) {
        // Each row holds the id suffix, the local x and z of the anchor at floor level, and the
        // facing before rotation.
        Object[][] ritten = {
                {"booster", -21, 21, Direction.SOUTH}, {"zweefmolen", 61, 44, Direction.SOUTH},
                {"reuzenrad", -6, 74, Direction.SOUTH}, {"twister", 66, 77, Direction.NORTH},
                {"botsguhs", 40, 71, Direction.NORTH},
                {"spookhuis", -20, 57, Direction.EAST}};
        for (Object[] r : ritten) {
            BlockPos p = l(plek, (int) r[1], 1, (int) r[2]);
            // The expected facing turns with the plek; for example SOUTH under COUNTERCLOCKWISE_90
            // becomes EAST.
            Direction keek = draai.rotate((Direction) r[3]);
            anker(helper, level, p, "kermisrit_" + r[0], keek);

            // Kaartjespaal, uitgang en elke stoel op elke zevende tick van de rit moeten vrij zijn.
            if (level.getBlockEntity(p) instanceof KermisritBlockEntity rit) {
                // Seat index -1 at tick 0 is the spot this check names the ticket post.
                vrij(helper, level, BlockPos.containing(rit.wereldPlek(-1, 0)), r[0] + " ticket post");
                vrij(helper, level, BlockPos.containing(rit.uitstapPlek()), r[0] + " way out");
                KermisritSoort soort = rit.soort();
                // Every seat is sampled every 7 ticks from 0 up to and including duur; a duur of
                // 20 tests t = 0, 7 and 14. Only the seat block itself is checked, not the one
                // above it as in vrij.
                for (int i = 0; i < soort.stoelen; i++) for (int t = 0; t <= soort.profiel.duur(); t += 7) {
                    BlockPos stoel = BlockPos.containing(rit.wereldPlek(i, t));
                    helper.assertTrue(level.getBlockState(stoel).getCollisionShape(level, stoel).isEmpty(),
                            r[0] + " seat " + i + " runs into " + level.getBlockState(stoel)
                                    + " at " + stoel.toShortString() + " t " + t);
                }
            }

            // Het spookpad moet elke halve meter vrij zijn.
            if (level.getBlockEntity(p) instanceof SpookhuisBlockEntity spook) {
                Pad pad = spook.pad();
                // The track is sampled every half block up to, but not including, its length.
                for (double d = 0; d < pad.lengte(); d += 0.5)
                    vrij(helper, level, BlockPos.containing(pad.op(d)), "the ghost track");
            }
        }

        // kramen, kant and the rows of KRAMEN are matched by index, so their order must stay the
        // same.
        String[] kramen = {"churros", "suikerspin", "poffertjes", "oliebollen", "blikken", "schieten", "vissen"};
        Direction[] kant = {Direction.EAST, Direction.EAST, Direction.SOUTH, Direction.SOUTH,
                Direction.WEST, Direction.WEST, Direction.EAST};
        for (int i = 0; i < kramen.length; i++) {
            BlockPos p = l(plek, KRAMEN[i][0], 2, KRAMEN[i][1]);
            Direction keek = draai.rotate(kant[i]);
            anker(helper, level, p, "kermiskraam_" + kramen[i], keek);
            // Achter de kraam staat de verkoper, ervoor de klant.
            helper.assertTrue(level.getBlockState(p.relative(keek.getOpposite())).isAir(),
                    "the stall guh stands behind " + kramen[i]);
            helper.assertTrue(level.getBlockState(p.relative(keek)).isAir(),
                    "customers reach " + kramen[i]);
        }
    }

    /**
     * Checks that the block at p is the Guhs block named id, that it faces the expected way, and
     * that it has a block entity.
     */
    private static void anker(GameTestHelper helper, ServerLevel level, BlockPos p, String id,
                              Direction facing) {
        BlockState s = level.getBlockState(p);
        // The id is resolved through the block registry, so the check compares against the
        // registered block instance.
        helper.assertTrue(s.is(BuiltInRegistries.BLOCK.getValue(Guhs.id(id))),
                id + " at " + p.toShortString() + " is " + s);
        // getValue throws if the block lacks HORIZONTAL_FACING, so a wrong block type fails here
        // even if the line above were skipped.
        helper.assertTrue(s.getValue(BlockStateProperties.HORIZONTAL_FACING) == facing,
                id + " faces " + facing + ", not " + s);
        helper.assertTrue(level.getBlockEntity(p) != null, id + " has its block entity");
    }

    /** Het blok en het blok erboven hebben geen botsvorm. */
    private static void vrij(GameTestHelper helper, ServerLevel level, BlockPos p, String wat) {
        // Two free blocks, p and the one above it, are needed, which fits a standing figure or a
        // rider.
        helper.assertTrue(level.getBlockState(p).getCollisionShape(level, p).isEmpty()
                        && level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty(),
                wat + ": no room at " + p.toShortString() + ", " + level.getBlockState(p));
    }

    /** Van coördinaten binnen de plek naar wereldcoördinaten. */
    private static BlockPos l(KermisUitbouw.Plek plek, int x, int y, int z) {
        // Plek.wereld applies the origin and rotation, so callers give local coordinates and local
        // y relative to the origin.
        return plek.wereld(new BlockPos(x, y, z));
    }

    /** Per kraam: x en z van de kraam, en de stap naar de plek van de verkoper. */
    private static final int[][] KRAMEN = {
            {14, 39, -1, 0}, {14, 48, -1, 0},   // churros, suikerspin
            {1, 54, 0, -1}, {-8, 54, 0, -1},    // poffertjes, oliebollen
            {22, 39, 1, 0}, {22, 48, 1, 0},     // blikken, schieten
            {44, 46, -1, 0}};                   // vissen
}
