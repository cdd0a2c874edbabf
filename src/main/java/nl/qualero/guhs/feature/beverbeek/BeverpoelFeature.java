package nl.qualero.guhs.feature.beverbeek;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeafLitterBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SegmentableBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.material.Fluids;

/**
 * Maakt in de beek een beverpoel: we zoeken de diepste plek van de beek in het midden
 * van het chunk (dezelfde ruis als de generator), graven daar een ellipsvormig bekken
 * uit met een dam eromheen en bouwen aan de rand een burcht met een holle kamer erin.
 */
public class BeverpoelFeature extends Feature<NoneFeatureConfiguration> {

    /** Halve as van de ellips van het bekken. */
    static final int STRAAL = 5;

    public BeverpoelFeature() {
        super(NoneFeatureConfiguration.CODEC);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.level();
        RandomSource rnd = ctx.random();
        long seed = level.getSeed();
        // Masking with ~15 rounds down to the chunk corner, e.g. x = 37 gives 32 and x = -5 gives
        // -16, so the search covers the same columns wherever the origin lies inside the chunk.
        int x0 = ctx.origin().getX() & ~15;
        int z0 = ctx.origin().getZ() & ~15;

        // Diepste wateroppervlak in dit chunk van de safaribeek = de beste plek.
        BlockPos midden = null;
        int beste = 0;
        // Only the inner 8 by 8 columns are searched. The strict > keeps the first column found at
        // equal depth, and because beste starts at 0, a depth of 0 is never chosen.
        for (int x = x0 + 4; x <= x0 + 11; x++) {
            for (int z = z0 + 4; z <= z0 + 11; z++) {
                int d = Beek.diepte(seed, x, z);
                if (d > beste) {
                    // WORLD_SURFACE counts water, so minus 1 is the top water block when the
                    // column holds water.
                    BlockPos top = new BlockPos(x, level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1, z);
                    if (level.getFluidState(top).is(Fluids.WATER)
                            && level.getBiome(top).is(BeverbeekFeature.BIOME)) {
                        midden = top;
                        beste = d;
                    }
                }
            }
        }
        if (midden == null) {
            return false; // geen beek hier
        }

        int bodemY = midden.getY();            // waterniveau
        // rx and rz are each 5 or 4, so the basin is a circle or a slightly stretched ellipse.
        double rx = STRAAL - rnd.nextInt(2);   // licht ellipsvormig
        double rz = STRAAL - rnd.nextInt(2);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        // 1) Bekken + dam tot 1 boven water.
        for (int dx = -(STRAAL + 1); dx <= STRAAL + 1; dx++) {
            for (int dz = -(STRAAL + 1); dz <= STRAAL + 1; dz++) {
                // e is the normalized ellipse distance: up to 1 is basin and up to 1.7 is dam.
                // With rx = rz = 5, dx = 3 and dz = 3 give 0.36 + 0.36 = 0.72, which is basin but
                // not below 0.45. The loop stops at 6, so a wider dam ring is cut off at the
                // square's edge.
                double e = (dx * dx) / (rx * rx) + (dz * dz) / (rz * rz);
                int x = midden.getX() + dx;
                int z = midden.getZ() + dz;
                // OCEAN_FLOOR ignores water, so grond is the top solid block under any water.
                int grond = level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z) - 1;
                if (e <= 1.0) {
                    // binnen het bekken: vol water tot bodemY, lucht erboven
                    if (grond > bodemY + 3) {
                        continue; // te hoge grond laten staan
                    }
                    // ruwe poelbodem: in het midden een blok dieper dan aan de rand
                    int bodem = (e < 0.45) ? bodemY - 2 : bodemY - 1;
                    // Clearing starts 2 above whichever is higher, the ground or the water, so
                    // banks up to bodemY + 3 are levelled. Flag 2 updates clients without
                    // neighbour updates.
                    for (int y = Math.max(grond, bodemY) + 2; y > bodemY; y--) {
                        level.setBlock(p.set(x, y, z), Blocks.AIR.defaultBlockState(), 2);
                    }
                    for (int y = bodemY; y >= bodem; y--) {
                        level.setBlock(p.set(x, y, z), Blocks.WATER.defaultBlockState(), 2);
                        // water direct laten bijwerken
                        level.scheduleTick(p, Fluids.WATER, 0);
                    }
                    // The block just under the lowest water becomes clay 1 time in 3, otherwise
                    // mud.
                    level.setBlock(p.set(x, bodem - 1, z),
                            (rnd.nextInt(3) == 0 ? Blocks.CLAY : Blocks.MUD).defaultBlockState(), 2);
                } else if (e <= 1.7) {
                    // dam: bouwmateriaal tot 1 boven water + soms strooisel erop
                    if (grond <= bodemY) {
                        // The dam is only built where the ground is at or below water level. It
                        // fills from just above the ground to one block above the water, and only
                        // the top layer gets boven = true.
                        for (int y = grond + 1; y <= bodemY + 1; y++) {
                            level.setBlock(p.set(x, y, z), damBlok(rnd, y == bodemY + 1), 2);
                        }
                        if (rnd.nextInt(3) > 0) {
                            level.setBlock(p.set(x, bodemY + 2, z), strooisel(rnd), 2);
                        }
                    }
                }
            }
        }

        // 2) Burcht op een rand van het bekken (slaapkamer erin).
        int lx = midden.getX() + (rnd.nextBoolean() ? STRAAL - 3 : -(STRAAL - 3));
        int lz = midden.getZ() + rnd.nextInt(3) - 1;
        burcht(level, rnd, new BlockPos(lx, bodemY, lz));
        return true;
    }

    /** Dambouwmateriaal: stammen, gestripte eikenstammen of modder. */
    private static BlockState damBlok(RandomSource rnd, boolean boven) {
        // r 0-3 (40%) gives a birch (1 in 3) or oak log lying along X or Z. r 4-5 (20%) gives
        // stripped oak. r 6-9 gives muddy mangrove roots on the top layer, otherwise mud for 6-7
        // and packed mud for 8-9.
        int r = rnd.nextInt(10);
        if (r < 4) {
            BlockState log = (rnd.nextInt(3) == 0 ? Blocks.BIRCH_LOG : Blocks.OAK_LOG).defaultBlockState();
            return log.setValue(RotatedPillarBlock.AXIS, rnd.nextBoolean() ? Direction.Axis.X : Direction.Axis.Z);
        }
        if (r < 6) {
            return Blocks.STRIPPED_OAK_LOG.defaultBlockState()
                    .setValue(RotatedPillarBlock.AXIS, rnd.nextBoolean() ? Direction.Axis.X : Direction.Axis.Z);
        }
        return (boven ? Blocks.MUDDY_MANGROVE_ROOTS : (r < 8 ? Blocks.MUD : Blocks.PACKED_MUD)).defaultBlockState();
    }

    /** Strooisel: dode struiken of bladstrooisel. */
    static BlockState strooisel(RandomSource rnd) {
        if (rnd.nextInt(4) == 0) {
            return Blocks.DEAD_BUSH.defaultBlockState();
        }
        return Blocks.LEAF_LITTER.defaultBlockState()
                .setValue(SegmentableBlock.AMOUNT, 1 + rnd.nextInt(4))
                .setValue(LeafLitterBlock.FACING, Direction.Plane.HORIZONTAL.getRandomDirection(rnd));
    }

    /** Een ruwe koepel ("burcht"): dome van modder/stam met een lege kern, rand schuin afgerond. */
    static void burcht(WorldGenLevel level, RandomSource rnd, BlockPos voet) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                // This drops the 7 by 7 corners, e.g. (2,2) with d ≈ 2.83. The largest remaining d
                // is √5 ≈ 2.24.
                if (d > 2.7) {
                    continue;
                }
                // Example heights: d = 0 gives 3, d = 1 gives 2, and d = 2 or √5 give 1. That
                // makes hoog 1..3.
                int hoog = (int) Math.round(3.2 - d * 1.05); // koepel
                // Starting 2 below the foot sinks every column below water level.
                for (int dy = -2; dy <= hoog; dy++) {
                    p.set(voet.getX() + dx, voet.getY() + dy, voet.getZ() + dz);
                    // The hollow is only at dy = 1 for the centre and its four orthogonal
                    // neighbours (d = 1). Diagonals at d ≈ 1.41 stay solid.
                    boolean kamer = d < 1.3 && dy >= 1 && dy <= 1; // koepelholte = slaapkamer
                    level.setBlock(p, kamer ? Blocks.AIR.defaultBlockState() : damBlok(rnd, false), 2);
                }
                // strooisel op het dak
                if (hoog >= 0 && rnd.nextInt(3) > 0) {
                    level.setBlock(p.set(voet.getX() + dx, voet.getY() + hoog + 1, voet.getZ() + dz),
                            strooisel(rnd), 2);
                }
            }
        }
        // ingang: een watergang onder de rand door naar het midden
        level.setBlock(p.set(voet.getX() + 2, voet.getY() - 1, voet.getZ()), Blocks.WATER.defaultBlockState(), 2);
        // These run after the dome, so they overwrite dome blocks. The entrance is always on the
        // +x side, whichever rim the lodge is on.
        level.setBlock(p.set(voet.getX() + 1, voet.getY() - 1, voet.getZ()), Blocks.WATER.defaultBlockState(), 2);
        level.setBlock(p.set(voet.getX(), voet.getY(), voet.getZ()), Blocks.WATER.defaultBlockState(), 2);
    }
}
