/*
 * Scatters beaver signs over one chunk: up to two gnawed log stumps, a lone leaf block with litter
 * around it, and a trail of paw prints leading toward the stream. Each piece picks its columns
 * through grond, so it only builds on dirt or grass in the beaver-stream biome with replaceable
 * space above. The stream is found with Beek.diepte on the world seed, where a depth of zero means
 * no stream. place returns true as soon as any of the three pieces has set a block.
 */
package nl.qualero.guhs.feature.beverbeek;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

import nl.qualero.guhs.feature.safari.quests.SafariQuests;

/**
 * Beversporen in de beverbeek: per chunk soms een paar afgeknaagde stammetjes, een los
 * bladblok met strooisel eromheen en een spoor van pootafdrukken richting de beek.
 */
public class SporenFeature extends Feature<NoneFeatureConfiguration> {

    public SporenFeature() {
        super(NoneFeatureConfiguration.CODEC);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.level();
        RandomSource rnd = ctx.random();
        // Masking with ~15 snaps the origin to the chunk's minimum corner, e.g. x = 37 gives 32,
        // so x0 + nextInt(16) stays within 32..47.
        int x0 = ctx.origin().getX() & ~15;
        int z0 = ctx.origin().getZ() & ~15;
        boolean iets = false;

        // 1) Afgeknaagde stronkjes, soms met een gestript stuk erop.
        for (int i = 0; i < 2; i++) {
            BlockPos g = grond(level, x0 + rnd.nextInt(16), z0 + rnd.nextInt(16));
            // Each of the two stump attempts is dropped when the column is unsuitable, and also at
            // random with a chance of 1 in 3.
            if (g == null || rnd.nextInt(3) == 0) {
                continue;
            }
            // Birch is picked 1 time in 3, and the optional stripped log on top uses the same wood
            // as the stump.
            boolean berk = rnd.nextInt(3) == 0;
            level.setBlock(g.above(), (berk ? Blocks.BIRCH_LOG : Blocks.OAK_LOG).defaultBlockState(), 2);
            if (rnd.nextBoolean()) {
                level.setBlock(g.above(2), (berk ? Blocks.STRIPPED_BIRCH_LOG : Blocks.STRIPPED_OAK_LOG)
                        .defaultBlockState(), 2);
            }
            iets = true;
        }

        // 2) Een los eikenbladblok met strooisel eromheen.
        BlockPos g = grond(level, x0 + rnd.nextInt(16), z0 + rnd.nextInt(16));
        if (g != null && rnd.nextInt(2) == 0) {
            BlockPos top = g.above();
            // PERSISTENT keeps the leaf block from decaying, even though no log is next to it.
            level.setBlock(top, Blocks.OAK_LEAVES.defaultBlockState()
                    .setValue(LeavesBlock.PERSISTENT, true), 2);
            for (Direction d : Direction.Plane.HORIZONTAL) {
                // Each neighbour is measured at its own ground height, so litter follows slopes,
                // and it gets litter with a chance of 3 in 4.
                BlockPos n = grond(level, g.getX() + d.getStepX(), g.getZ() + d.getStepZ());
                if (n != null && rnd.nextInt(4) > 0) {
                    level.setBlock(n.above(), BeverpoelFeature.strooisel(rnd), 2);
                }
            }
            iets = true;
        }

        // 3) Een spoor van pootafdrukken richting de beek.
        iets |= spoor(level, rnd, x0, z0);

        return iets;
    }

    /** Een spoor van pootafdrukken in de eerste richting die binnen 6 blokken de beek raakt. */
    private static boolean spoor(WorldGenLevel level, RandomSource rnd, int x0, int z0) {
        long seed = level.getSeed();
        int x = x0 + 3 + rnd.nextInt(10);
        int z = z0 + 3 + rnd.nextInt(10);
        for (Direction d : Direction.Plane.HORIZONTAL) {
            for (int stap = 1; stap <= 6; stap++) {
                // Directions are tried north, east, south, west, each from step 1 outward; the
                // first step whose stream depth is nonzero decides the trail.
                if (Beek.diepte(seed, x + d.getStepX() * stap, z + d.getStepZ() * stap) == 0) {
                    continue; // op deze afstand nog geen beek
                }
                int n = 0;
                // Prints go on offsets 0 up to stap - 1, stopping just before the stream, e.g. a
                // stream at step 3 gives prints at 0, 1 and 2.
                for (int i = 0; i < stap && i < 6; i++) {
                    BlockPos g = grond(level, x + d.getStepX() * i, z + d.getStepZ() * i);
                    // A print is only placed on air, so existing plants or stumps are never
                    // overwritten.
                    if (g != null && level.getBlockState(g.above()).isAir()) {
                        level.setBlock(g.above(), SafariQuests.POOTAFDRUK.get().defaultBlockState()
                                .setValue(HorizontalDirectionalBlock.FACING, d), 2);
                        n++;
                    }
                }
                // The search ends at the first stream hit even when no print fit, so no other
                // direction is tried.
                return n > 0;
            }
        }
        return false;
    }

    private static BlockPos grond(WorldGenLevel level, int x, int z) {
        // The heightmap minus one gives the top block in the column that blocks motion, with
        // leaves skipped.
        BlockPos top = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1, z);
        BlockState s = level.getBlockState(top);
        if (!(s.is(BlockTags.DIRT) || s.is(BlockTags.GRASS_BLOCKS))
                || !level.getBlockState(top.above()).canBeReplaced()
                || !level.getBiome(top).is(BeverbeekFeature.BIOME)) {
            return null;
        }
        return top;
    }
}
