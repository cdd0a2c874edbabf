/*
 * Game tests for the lava conversion and for the settings that keep lava out of new terrain. The
 * first test walls in a small stone room and places lava as a source, as flowing and as falling,
 * plus one water block. It then runs BbqZonderLava.zetOm over every chunk the room touches and
 * checks each resulting state. The second test checks the level check, the per-state lookup and a
 * Stand's save/load round trip without placing blocks. The third reads the registered carver and
 * noise settings from the level's registries.
 */
package nl.qualero.guhs.feature.barbecuether;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * GameTests voor het omzetten van lava in kaasfrituursaus in de Barbecuether.
 */
public class BbqZonderLavaGameTests {

    private static final String EMPTY = "empty";

    /**
     * Sums the counts BbqZonderLava.zetOm returns for each chunk the 5×4×5 test area overlaps,
     * passing the same absolute box with every chunk; the test area runs from relative (0,0,0) to
     * (4,3,4).
     */
    private static int zetOm(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos a = helper.absolutePos(new BlockPos(0, 0, 0));
        BlockPos b = helper.absolutePos(new BlockPos(4, 3, 4));
        BoundingBox box = BoundingBox.fromCorners(a, b);
        int om = 0;
        // Shifting right by 4 turns a block coordinate into a chunk coordinate, rounding down also
        // for negatives: absolute x 30..34 gives 30>>4 = 1 and 34>>4 = 2, so two chunk columns are
        // visited, and x -1 gives chunk -1.
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++)
            for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++)
                om += BbqZonderLava.zetOm(level, level.getChunk(cx, cz), box);
        return om;
    }

    /** Bron, stromend, vallend en water: alleen lava wordt kaasfrituursaus, de toestand blijft staan. */
    @GuhTest(template = EMPTY)
    public static void bbqLavaWordtKaasfrituursaus(GameTestHelper helper) {
        // The default lava state is a source with LEVEL 0; the flowing and falling cases below are
        // made from it with setValue.
        BlockState lava = Blocks.LAVA.defaultBlockState();
        // Een kamer van stenen, zodat lava niet wegstroomt terwijl we meten.
        for (int x = 0; x <= 4; x++)
            for (int z = 0; z <= 4; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                for (int y = 1; y <= 2; y++) {
                    // Only the border columns (x or z equal to 0 or 4) get stone at y 1 and 2,
                    // leaving a 3×3 air interior at x and z 1..3 above a full stone floor.
                    boolean rand = x == 0 || z == 0 || x == 4 || z == 4;
                    helper.setBlock(new BlockPos(x, y, z), rand ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState());
                }
            }

        // All four positions lie in the air interior, so the stone walls enclose them.
        BlockPos bron = new BlockPos(1, 1, 1);      // bron
        BlockPos stromend = new BlockPos(3, 1, 3);  // stroomt
        BlockPos vallend = new BlockPos(2, 2, 2);   // valt
        BlockPos water = new BlockPos(1, 1, 3);     // gewoon water

        helper.setBlock(bron, lava);
        // LEVEL 3 is a flowing state; LEVEL 8 at the next line is the falling state, because in
        // LiquidBlock values of 8 and up mean falling.
        helper.setBlock(stromend, lava.setValue(LiquidBlock.LEVEL, 3));
        helper.setBlock(vallend, lava.setValue(LiquidBlock.LEVEL, 8));
        helper.setBlock(water, Blocks.WATER.defaultBlockState());

        // The expected count of 3 is the three lava placements; the water block must not add to
        // it.
        int om = zetOm(helper);
        helper.assertTrue(om == 3, "three lava blocks converted (got " + om + ")");

        BlockState saus = BarbecuetherFeature.KAASFRITUURSAUS_BLOCK.get().defaultBlockState();
        BlockState s = helper.getBlockState(bron);
        // The source must stay a source: LEVEL 0 on the block, and a fluid state whose isSource is
        // true.
        helper.assertTrue(s.is(saus.getBlock()) && s.getValue(LiquidBlock.LEVEL) == 0, "source -> source");
        helper.assertTrue(helper.getLevel().getFluidState(helper.absolutePos(bron)).isSource(),
                "the sauce source is a source fluid");

        BlockState s1 = helper.getBlockState(stromend);
        helper.assertTrue(s1.is(saus.getBlock()) && s1.getValue(LiquidBlock.LEVEL) == 3, "flowing keeps its level");

        BlockState s2 = helper.getBlockState(vallend);
        helper.assertTrue(s2.is(saus.getBlock()) && s2.getValue(LiquidBlock.LEVEL) == 8, "falling stays falling");
        // Checks the fluid type at the flowing position through Kaasfrituursaus.isSauce, not only
        // the block, so the fluid state must match as well.
        helper.assertTrue(Kaasfrituursaus.isSauce(helper.getLevel().getFluidState(helper.absolutePos(stromend)).getType()),
                "flowing sauce fluid");

        BlockState s3 = helper.getBlockState(water);
        helper.assertTrue(s3.is(Blocks.WATER), "water is left alone");

        // Een tweede ronde vindt niets meer.
        helper.assertTrue(zetOm(helper) == 0, "a second pass finds nothing");
        helper.succeed();
    }

    /** Het gaat alleen om de Barbecuether, en de stand onthoudt wat er al is omgezet. */
    @GuhTest(template = EMPTY)
    public static void bbqLavaAlleenInDeBarbecuether(GameTestHelper helper) {
        // The GameTest level is not the Barbecuether, so hoortErbij must be false there.
        helper.assertTrue(!BbqZonderLava.hoortErbij(helper.getLevel()),
                "the test level is not the Barbecuether: no conversion there");
        // saus returns null for any state it does not convert; water and stone are checked.
        helper.assertTrue(BbqZonderLava.saus(Blocks.WATER.defaultBlockState()) == null, "only lava is converted");
        helper.assertTrue(BbqZonderLava.saus(Blocks.STONE.defaultBlockState()) == null, "only lava is converted");

        BbqZonderLava.Stand stand = new BbqZonderLava.Stand();
        // A chunk position with a negative coordinate, so the save and load must keep negative
        // values.
        ChunkPos pos = new ChunkPos(12, -7);
        helper.assertTrue(!stand.heeft(pos), "a chunk starts unconverted");
        stand.markeer(pos);
        // The round trip saves into a fresh CompoundTag and loads a new Stand from it, which must
        // still report the marked chunk.
        helper.assertTrue(stand.heeft(pos) && BbqZonderLava.Stand.load(stand.save(new CompoundTag())).heeft(pos),
                "a converted chunk stays marked, also after saving and loading");
        helper.succeed();
    }

    /** De grotten gebruiken de sausgrot, de zee is kaasfrituursaus, geen aquifers en niets onder y -54. */
    @GuhTest(template = EMPTY)
    public static void bbqNieuweGrottenZonderLava(GameTestHelper helper) {
        // lookupOrThrow throws if the registry is absent, but getValue can give null for a missing
        // key, hence the null check in the assert.
        Registry<ConfiguredWorldCarver<?>> carvers = helper.getLevel().registryAccess().lookupOrThrow(Registries.CONFIGURED_CARVER);
        ConfiguredWorldCarver<?> grot = carvers.getValue(ResourceKey.create(Registries.CONFIGURED_CARVER, Guhs.id("barbecuegrot")));
        helper.assertTrue(grot != null && grot.worldCarver() == BbqZonderLava.SAUS_GROT.get(),
                "the Barbecuether caves use guhs:sausgrot (vanilla's nether_cave fills them with lava below y 31)");

        NoiseGeneratorSettings noise = helper.getLevel().registryAccess().lookupOrThrow(Registries.NOISE_SETTINGS)
                .getValue(ResourceKey.create(Registries.NOISE_SETTINGS, Guhs.id("barbecuether")));
        // One assert covers all three noise conditions, so a failure does not show which one
        // broke.
        helper.assertTrue(noise != null
                && noise.defaultFluid().is(BarbecuetherFeature.KAASFRITUURSAUS_BLOCK.get())
                && !noise.aquifersEnabled()
                && noise.noiseSettings().minY() >= -54,
                "the sea is kaasfrituursaus, no aquifers and nothing below y -54 (where the generator puts lava)");
        helper.succeed();
    }
}
