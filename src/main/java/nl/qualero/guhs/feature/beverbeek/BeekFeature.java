/*
 * Carves a stream through the chunk that holds the feature origin, column by column, using the
 * depth that Beek.diepte gives from the world seed. Each column with depth 1 or 2 that is dry on
 * top and lies in the Beverbeek biome loses its top block and any plants above it. It then gets
 * water and a bed block, and oevers raises its dry neighbours into banks. place returns true only
 * if at least one column was dug.
 */
package nl.qualero.guhs.feature.beverbeek;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.material.Fluids;

/**
 * Graaft de beek uit in één chunk: per kolom de bovenkant weg, water erin, een bodem van grind,
 * zand of klei eronder en oevers ernaast.
 */
public class BeekFeature extends Feature<NoneFeatureConfiguration> {

    public BeekFeature() {
        super(NoneFeatureConfiguration.CODEC);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.level();
        RandomSource rnd = ctx.random();
        long seed = level.getSeed();

        // Clearing the low four bits snaps to the chunk corner, e.g. x = 37 gives 32 and x = -5
        // gives -16.
        int x0 = ctx.origin().getX() & ~15, z0 = ctx.origin().getZ() & ~15;
        boolean iets = false;

        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        for (int dx = 0; dx < 16; dx++) for (int dz = 0; dz < 16; dz++) {
            int x = x0 + dx, z = z0 + dz;
            int d = Beek.diepte(seed, x, z);
            if (d == 0) continue;

            // WORLD_SURFACE is one above the highest non-air block, so top is that block itself.
            int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
            p.set(x, top, z);
            // Alleen droge kolommen in het Beverbeek-biome.
            if (!level.getFluidState(p).isEmpty()) continue;
            if (!level.getBiome(p).is(BeverbeekFeature.BIOME)) continue;

            // Runs from top + 2 down to top; top is always cleared, higher blocks only if
            // replaceable or flowers.
            for (int y = top + 2; y >= top; y--) {
                p.setY(y);
                BlockState s = level.getBlockState(p);
                if (y == top || s.canBeReplaced() || s.is(BlockTags.FLOWERS)) {
                    level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
                }
            }

            // Water fills top - 1 down to top - d, so for d = 2 it sits at top - 1 and top - 2 and
            // the bed at top - 3.
            for (int i = 1; i <= d; i++) {
                p.setY(top - i);
                level.setBlock(p, Blocks.WATER.defaultBlockState(), 2);
                level.scheduleTick(p, Fluids.WATER, 0);
            }

            p.setY(top - d - 1);
            if (!level.getBlockState(p).isAir()) {
                // r 0–4 gives gravel (50%), 5–7 sand (30%), 8–9 clay (20%).
                int r = rnd.nextInt(10);
                level.setBlock(p, (r < 5 ? Blocks.GRAVEL : r < 8 ? Blocks.SAND : Blocks.CLAY)
                        .defaultBlockState(), 2);
            }

            oevers(level, seed, x, z, top);
            iets = true;
        }
        return iets;
    }

    /**
     * Vult de droge buurkolommen naast het water op tot de oorspronkelijke bovenkant: aarde met
     * gras erop.
     */
    private static void oevers(WorldGenLevel level, long seed, int x, int z, int top) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (Direction r : Direction.Plane.HORIZONTAL) {
            int nx = x + r.getStepX(), nz = z + r.getStepZ();
            // Neighbours that are water columns themselves are skipped.
            if (Beek.diepte(seed, nx, nz) != 0) continue;
            // OCEAN_FLOOR skips fluids, so filling starts right above solid ground and replaces
            // water or replaceable blocks up to top.
            int grond = level.getHeight(Heightmap.Types.OCEAN_FLOOR, nx, nz) - 1;
            for (int y = grond + 1; y <= top; y++) {
                p.set(nx, y, nz);
                if (level.getBlockState(p).canBeReplaced() || !level.getFluidState(p).isEmpty()) {
                    level.setBlock(p, (y == top ? Blocks.GRASS_BLOCK : Blocks.DIRT).defaultBlockState(), 2);
                }
            }
        }
    }
}
