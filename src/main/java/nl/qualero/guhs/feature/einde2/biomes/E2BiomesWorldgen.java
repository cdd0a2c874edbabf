/*
 * Places small terrain features on floating island ground: each nested class is a
 * configuration-free worldgen feature whose place call hands the level, origin and random source
 * to its own maak method. Most features first call vloer to find the first free block above island
 * ground near the origin. They then reject spots in or near a building, using bijGebouw or
 * BouwRuimte.inBuilding, and write blocks with the Block.UPDATE_CLIENTS flag, with many also
 * skipping cells above Y 119 through teHoog. Sausmeertje, Vijver and Oase dig their pools through
 * the shared poel helper, and Oase drops boulders through Kei.kei. Each maak returns true when it
 * counts the feature as placed.
 */
package nl.qualero.guhs.feature.einde2.biomes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.registry.ModBlocks;
import nl.qualero.guhs.world.BouwRuimte;

/**
 * Hulpjes en kleine worldgen-features voor de biomen van Einde 2: gaten,
 * poelen, keien, duinen, eilandjes, wolken, paddenstoelen, spitsen en bomen.
 */
public final class E2BiomesWorldgen {

    /** Begrens altijd tot dit bereik rond het feature-punt. */
    public static final int BEREIK = 12;
    /** Geen kleine feature dichter dan dit bij een gebouw. */
    public static final int AFSTAND = 4;

    /**
     * Holds only static helpers and nested feature classes, so no instance is ever made.
     */
    private E2BiomesWorldgen() {}

    /**
     * Island ground is whatever matches Einde2Ids.EILANDGROND; it decides where features may stand
     * and what Kaasgat may dig away.
     */
    static boolean grond(BlockState state) {
        return state.is(Einde2Ids.EILANDGROND);
    }

    /**
     * Free means air or any vegetation block; features build into free cells, and vloer treats
     * them as open space above the ground.
     */
    static boolean vrij(BlockState state) {
        return state.isAir() || state.getBlock() instanceof VegetationBlock;
    }

    /**
     * Vind de eilandbodem rond het punt (omhoog of omlaag zoeken). Geeft de
     * Y waarop de feature steunt of {@link Integer#MIN_VALUE}.
     */
    static int vloer(WorldGenLevel level, int x, int y, int z, int zoek) {
        // Starting on a free block, it walks down at most zoek steps and stops at the world's
        // minimum Y. The first non-free block ends the search, and the answer is the Y above it,
        // but only if that block is island ground. Example: ground top at 64, start at 66 in air,
        // zoek 6: 65 is air and 64 is ground, so 65 is returned.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, y, z);
        if (vrij(level.getBlockState(p))) {
            for (int i = 0; i < zoek && p.getY() > level.getMinY(); i++) {
                p.move(Direction.DOWN);
                if (!vrij(level.getBlockState(p))) {
                    return grond(level.getBlockState(p)) ? p.getY() + 1 : Integer.MIN_VALUE;
                }
            }
            // Reached when zoek steps passed without meeting a solid block, or when the bottom of
            // the world was hit.
            return Integer.MIN_VALUE;
        }
        // The start is solid, so the search walks up instead. onder remembers the block just left,
        // so the first free cell is accepted only when it rests on island ground; any other solid
        // block under it gives MIN_VALUE.
        for (int i = 0; i < zoek; i++) {
            BlockState onder = level.getBlockState(p);
            p.move(Direction.UP);
            if (vrij(level.getBlockState(p))) {
                return grond(onder) ? p.getY() : Integer.MIN_VALUE;
            }
        }
        // Still solid after zoek steps up, so the spot is buried too deep to use.
        return Integer.MIN_VALUE;
    }

    static boolean bijGebouw(
        WorldGenLevel level,
        int x0,
        int y0,
        int z0,
        int x1,
        int y1,
        int z1
    ) {
        // Grows the box by AFSTAND on every side before asking BouwRuimte, so the building test
        // covers a 4-block margin around the requested volume.
        return BouwRuimte.touchesBuilding(level, x0 - AFSTAND, y0 - AFSTAND, z0 - AFSTAND, x1 + AFSTAND, y1 + AFSTAND, z1 + AFSTAND);
    }

    /** Niet boven dit plafond bouwen. */
    static boolean teHoog(int y) {
        // Features that call this skip cells, or give up entirely, at any Y above 119.
        return y > 119;
    }

    /** Basis voor de kleine worldgen-features zonder configuratie. */
    private abstract static class Basis extends Feature<NoneFeatureConfiguration> {
        Basis() {
            // No configuration is read, so the empty NoneFeatureConfiguration codec is enough.
            super(NoneFeatureConfiguration.CODEC);
        }

        /**
         * Final so that subclasses only implement maak; the worldgen context is unpacked here into
         * level, origin and random.
         */
        @Override
        public final boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
            return maak(ctx.level(), ctx.origin(), ctx.random());
        }

        abstract boolean maak(WorldGenLevel level, BlockPos origin, RandomSource random);
    }

    /** Kaasgaten: een paar komvormige gaten in de eilandgrond. */
    public static class Kaasgat extends Basis {
        /**
         * Digs one to three holes. The first sits exactly on the origin column, and later ones are
         * offset by -6 to 6 on X and Z. Columns where vloer finds no island ground within 6 blocks
         * are skipped, and the feature succeeds if at least one hole removed a block.
         */
        @Override
        boolean maak(WorldGenLevel level, BlockPos origin, RandomSource random) {
            int gemaakt = 0;
            int n = 1 + random.nextInt(3);
            for (int i = 0; i < n; i++) {
                int x = origin.getX() + (i == 0 ? 0 : random.nextInt(13) - 6);
                int z = origin.getZ() + (i == 0 ? 0 : random.nextInt(13) - 6);
                int top = vloer(level, x, origin.getY(), z, 6);
                if (top == Integer.MIN_VALUE) {
                    continue;
                }
                // Half the holes are small (radius 1.3 to 2.1) and half are wide (2.3 to 4.5). The
                // radius goes into gat with top - 1, the top ground block, as the surface level.
                float r = random.nextBoolean()
                    ? 1.3f + random.nextFloat() * 0.8f
                    : 2.3f + random.nextFloat() * 2.2f;
                if (gat(level, x, top - 1, z, r)) {
                    gemaakt++;
                }
            }
            return gemaakt > 0;
        }

        /**
         * Carves a bowl that is rounded below and straight-walled above into the ground. It
         * returns false without changing anything when the support or building checks fail.
         */
        static boolean gat(WorldGenLevel level, int x, int sy, int z, float r) {
            double cy = sy + 0.5 - r * 0.3;
            // The sphere centre cy lies 0.3r below the middle of surface block sy, and bodem is
            // the lowest Y it reaches. Example r = 2: cy = sy - 0.1, bodem = floor(sy - 2.1) = sy
            // - 3, ri = 2.
            int bodem = Mth.floor(cy - r);
            int ri = Mth.ceil(r);
            // Steun in het midden en op vier zijden op grond, en niet bij een gebouw.
            for (int[] d : new int[][]{{0, 0}, {ri, 0}, {-ri, 0}, {0, ri}, {0, -ri}}) {
                // Two ground layers are required under bodem at the centre and at ri out on each
                // axis, so the bowl keeps ground below it at those five spots.
                if (!grond(level.getBlockState(new BlockPos(x + d[0], bodem - 1, z + d[1]))) ||
                    !grond(level.getBlockState(new BlockPos(x + d[0], bodem - 2, z + d[1])))) {
                    return false;
                }
            }
            // The building box spans the whole dig volume, from bodem up to sy + 4, where the
            // clearing loop also stops.
            if (bijGebouw(level, x - ri, bodem, z - ri, x + ri, sy + 4, z + ri)) {
                return false;
            }
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            boolean iets = false;
            for (int dx = -ri; dx <= ri; dx++) {
                for (int dz = -ri; dz <= ri; dz++) {
                    if (!grond(level.getBlockState(p.set(x + dx, bodem - 1, z + dz)))) {
                        continue; // geen grond onder de bodem
                    }
                    for (int y = bodem; y <= sy + 4; y++) {
                        // komvormige bodem, daarboven recht omhoog
                        double ddy = Math.min(y + 0.5 - cy, r * 0.3);
                        // Capping ddy at 0.3r makes every layer from the centre height upward the
                        // same disc of radius about 0.95r, so the bowl turns into a straight shaft
                        // there. For r = 2, that disc allows dx² + dz² ≤ 3.64, which takes offset
                        // (1,1) but not (2,0).
                        if (dx * dx + dz * dz + ddy * ddy > r * r) {
                            continue;
                        }
                        BlockState s = level.getBlockState(p.set(x + dx, y, z + dz));
                        // Only island ground, non-air vegetation and snow-layer blocks are
                        // removed. Other solid blocks stay, and air cells do not count toward
                        // iets.
                        if (grond(s) || (!s.isAir() && vrij(s)) || s.getBlock() instanceof SnowLayerBlock) {
                            level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                            iets = true;
                        }
                    }
                }
            }
            return iets;
        }
    }

    /**
     * Graaf een kuil en vul die met het gegeven vocht. Geeft de hoogte van de
     * vochtspiegel of {@link Integer#MIN_VALUE}.
     */
    static int poel(
        WorldGenLevel level,
        BlockPos origin,
        RandomSource random,
        float r,
        int diep,
        BlockState vocht
    ) {
        // Works in three passes: survey the surface, verify the ground, then carve and fill. Every
        // failing check returns before any block is changed, so a rejected pool leaves the world
        // untouched.
        int cx = origin.getX();
        int cz = origin.getZ();
        // The survey disc is 1.6 wider than the pool radius so the banks are checked too. Example
        // r = 2: ruim = 3.6, ri = 4, and top is a 9 by 9 grid indexed by offset + ri.
        float ruim = r + 1.6f;
        int ri = Mth.ceil(ruim);
        int laag = Integer.MAX_VALUE;
        int hoog = Integer.MIN_VALUE;
        int[][] top = new int[2 * ri + 1][2 * ri + 1];
        for (int dx = -ri; dx <= ri; dx++) {
            for (int dz = -ri; dz <= ri; dz++) {
                if (dx * dx + dz * dz > ruim * ruim) {
                    continue;
                }
                // Every column in the survey disc must find island ground within 5 blocks; a
                // single miss abandons the whole pool.
                int t = vloer(level, cx + dx, origin.getY(), cz + dz, 5);
                if (t == Integer.MIN_VALUE) {
                    return Integer.MIN_VALUE;
                }
                top[dx + ri][dz + ri] = t;
                // laag and hoog track the lowest and highest surface block (t - 1). More than 2
                // blocks of difference rejects the spot, and the liquid surface is later set at
                // laag.
                laag = Math.min(laag, t - 1);
                hoog = Math.max(hoog, t - 1);
                if (hoog - laag > 2) {
                    return Integer.MIN_VALUE; // te ongelijk terrein
                }
            }
        }
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Onder de hele kuil (incl. rand) moet grond zitten.
        for (int dx = -ri; dx <= ri; dx++) {
            for (int dz = -ri; dz <= ri; dz++) {
                if (dx * dx + dz * dz > ruim * ruim) {
                    continue;
                }
                // Each column needs ground from laag down to laag - (diep + 1), which puts two
                // layers of ground below the deepest liquid block.
                for (int d = 0; d <= diep + 1; d++) {
                    if (!grond(level.getBlockState(p.set(cx + dx, laag - d, cz + dz)))) {
                        return Integer.MIN_VALUE;
                    }
                }
            }
        }
        // The building box runs from the deepest fill at laag - diep up to two above the highest
        // surface.
        if (bijGebouw(level, cx - ri, laag - diep, cz - ri, cx + ri, hoog + 2, cz + ri)) {
            return Integer.MIN_VALUE;
        }
        // A random phase rotates the three-lobed edge so that pools differ in outline.
        float fase = random.nextFloat() * 6.28f;
        for (int dx = -ri; dx <= ri; dx++) {
            for (int dz = -ri; dz <= ri; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                // golvende rand met drie bulten
                double rand = r * (0.86 + 0.14 * Math.sin(Math.atan2(dz, dx) * 3 + fase));
                // The edge radius ranges from 0.72r to r, which always lies inside ruim, so every
                // column reached here had its top entry filled during the survey.
                if (d > rand) {
                    continue;
                }
                // Clears the column from one above the recorded free block down to just above
                // laag, so higher ground in uneven terrain is levelled to the liquid surface.
                for (int y = top[dx + ri][dz + ri] + 1; y > laag; y--) {
                    BlockState s = level.getBlockState(p.set(cx + dx, y, cz + dz));
                    if (!s.isAir()) {
                        level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                }
                // Only cells more than 1.4 blocks inside the edge get the full depth; the outer
                // ring gets a single block of liquid. Example rand = 3: cells with d below 1.6 are
                // deep, and cells from 1.6 to 3 are shallow.
                int diepte = d < rand - 1.4 ? diep : 1;
                for (int i = 0; i < diepte; i++) {
                    level.setBlock(p.set(cx + dx, laag - i, cz + dz), vocht, Block.UPDATE_CLIENTS);
                }
            }
        }
        // laag is the Y of the liquid surface, which callers use as the level from which to search
        // the banks.
        return laag;
    }

    /** Sausmeertje: een kuil vol kaassaus. */
    public static class Sausmeertje extends Basis {
        /**
         * Counts as placed only when poel returned a level, which means the sauce was poured.
         */
        @Override
        boolean maak(WorldGenLevel level, BlockPos origin, RandomSource random) {
            // Radius 1.8 to 3.4, depth 1 or 2.
            return poel(
                level,
                origin,
                random,
                1.8f + random.nextFloat() * 1.6f,
                1 + random.nextInt(2),
                ModBlocks.KAAS_SAUS.get().defaultBlockState()
            ) != Integer.MIN_VALUE;
        }
    }

    /** Vijver: een waterpoel met schimmelpaddenstoelen langs de oever. */
    public static class Vijver extends Basis {
        @Override
        boolean maak(WorldGenLevel level, BlockPos origin, RandomSource random) {
            // Radius 2.4 to 5.2 with depth 1 or 2; when poel fails, nothing has been changed yet.
            float r = 2.4f + random.nextFloat() * 2.8f;
            int y = poel(level, origin, random, r, 1 + random.nextInt(2), Blocks.WATER.defaultBlockState());
            if (y == Integer.MIN_VALUE) {
                return false;
            }
            BlockState zwam = E2BiomesFeature.SCHIMMELPADDENSTOEL.get().defaultBlockState();
            // Makes ten tries to put a mushroom 0.8 to 2.6 blocks beyond the pool radius,
            // searching from one above the water level. Tries without island ground or without an
            // air cell are dropped, and the pond counts as placed either way.
            for (int i = 0; i < 10; i++) {
                double a = random.nextFloat() * 6.28;
                double d = r + 0.8 + random.nextFloat() * 1.8;
                int x = origin.getX() + (int) Math.round(Math.cos(a) * d);
                int z = origin.getZ() + (int) Math.round(Math.sin(a) * d);
                int t = vloer(level, x, y + 1, z, 4);
                if (t != Integer.MIN_VALUE && level.getBlockState(new BlockPos(x, t, z)).isAir()) {
                    level.setBlock(new BlockPos(x, t, z), zwam, Block.UPDATE_CLIENTS);
                }
            }
            return true;
        }
    }

    /**
     * Oase: een waterpoel omringd door een krans van kaaskorst en korstgras,
     * met een paar keien op de oever.
     */
    public static class Oase extends Basis {
        @Override
        boolean maak(WorldGenLevel level, BlockPos origin, RandomSource random) {
            // Depth is always 2 here, and the radius is 2.6 to 4.2.
            float r = 2.6f + random.nextFloat() * 1.6f;
            int y = poel(level, origin, random, r, 2, Blocks.WATER.defaultBlockState());
            if (y == Integer.MIN_VALUE) {
                return false;
            }
            BlockState korst = GuheindeFeature.KAASKORST.get().defaultBlockState();
            BlockState gras = E2BiomesFeature.KORSTGRAS.get().defaultBlockState();
            float buiten = Math.min(r + 5.5f, 11f);
            int ri = Mth.ceil(buiten);
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            for (int dx = -ri; dx <= ri; dx++) {
                for (int dz = -ri; dz <= ri; dz++) {
                    double d = Math.sqrt(dx * dx + dz * dz);
                    // The crust ring's outer radius is r + 5.5, which is 8.1 to 9.7 for the drawn
                    // r. Subtracting up to 1.5 at random per column makes the outer edge ragged.
                    if (d > buiten - random.nextFloat() * 1.5f) {
                        continue;
                    }
                    int x = origin.getX() + dx;
                    int z = origin.getZ() + dz;
                    // The surface is searched from one above the water level. Columns with fluid
                    // under the found spot belong to the pool itself and are left alone.
                    int t = vloer(level, x, y + 1, z, 4);
                    if (t == Integer.MIN_VALUE || !level.getFluidState(p.set(x, t - 1, z)).isEmpty()) {
                        continue;
                    }
                    // Only cracked crust and crumble sand in the top three blocks turn into crust;
                    // other ground keeps its type.
                    for (int i = 1; i <= 3; i++) {
                        BlockState s = level.getBlockState(p.set(x, t - i, z));
                        if (s.is(E2BiomesFeature.GEBARSTEN_KORST.get()) || s.is(E2BiomesFeature.KRUIMELZAND.get())) {
                            level.setBlock(p, korst, Block.UPDATE_CLIENTS);
                        }
                    }
                    // The cell above the ground is cleared first. The grass then replaces whatever
                    // vegetation stood there, on 55% of columns within r + 3 and on 25% farther
                    // out.
                    BlockState er = level.getBlockState(p.set(x, t, z));
                    if (!er.isAir()) {
                        level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                    if (random.nextFloat() < (d < r + 3f ? 0.55f : 0.25f)) {
                        level.setBlock(p, gras, Block.UPDATE_CLIENTS);
                    }
                }
            }
            // Een paar keien op de oever.
            for (int i = 0; i < 2 + random.nextInt(2); i++) {
                // The loop bound is drawn anew on each pass, which yields two or three boulders.
                // Each sits on the ring r + 2.5 from the centre and goes straight to Kei.kei with
                // size 1 to 1.5, bypassing the building check in Kei.maak.
                double a = random.nextFloat() * 6.28;
                int x = origin.getX() + (int) Math.round(Math.cos(a) * (r + 2.5));
                int z = origin.getZ() + (int) Math.round(Math.sin(a) * (r + 2.5));
                int t = vloer(level, x, y + 1, z, 4);
                if (t != Integer.MIN_VALUE) {
                    E2BiomesWorldgen.Kei.kei(level, new BlockPos(x, t, z), random, 1f + random.nextFloat() * 0.5f);
                }
            }
            return true;
        }
    }

    /**
     * Kei: een klompje kruimelrots op de grond.
     */
    public static class Kei extends Basis {
        @Override
        boolean maak(WorldGenLevel level, BlockPos origin, RandomSource random) {
            // Rejects spots without island ground within 6 blocks. It also rejects spots where a
            // building lies near the 11-wide box from t - 2 to t + 6; the lump radius is 1.2 to
            // 2.7.
            int t = vloer(level, origin.getX(), origin.getY(), origin.getZ(), 6);
            if (t == Integer.MIN_VALUE || bijGebouw(level, origin.getX() - 5, t - 2, origin.getZ() - 5, origin.getX() + 5, t + 6, origin.getZ() + 5)) {
                return false;
            }
            return kei(level, new BlockPos(origin.getX(), t, origin.getZ()), random, 1.2f + random.nextFloat() * 1.5f);
        }

        /**
         * Builds three overlapping spheres of crumble rock. The first is centred on voet, and the
         * other two are shifted up to 0.8 r0 on X and Z, each with a radius of 0.65 to 1 times r0.
         * Each centre sits 0.35r above the bottom of voet, so part of every sphere falls in the
         * ground, where only free cells receive rock.
         */
        static boolean kei(WorldGenLevel level, BlockPos voet, RandomSource random, float r0) {
            BlockState rots = E2BiomesFeature.KRUIMELROTS.get().defaultBlockState();
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            boolean iets = false;
            int keien = 3;
            for (int k = 0; k < keien; k++) {
                float r = r0 * (0.65f + random.nextFloat() * 0.35f);
                double cx = voet.getX() + 0.5 + (k == 0 ? 0 : (random.nextFloat() - 0.5) * r0 * 1.6);
                double cz = voet.getZ() + 0.5 + (k == 0 ? 0 : (random.nextFloat() - 0.5) * r0 * 1.6);
                double cy = voet.getY() + r * 0.35;
                int ri = Mth.ceil(r);
                for (int dx = -ri; dx <= ri; dx++) {
                    for (int dz = -ri; dz <= ri; dz++) {
                        for (int dy = -ri; dy <= ri; dy++) {
                            p.set(Mth.floor(cx) + dx, Mth.floor(cy) + dy, Mth.floor(cz) + dz);
                            double ex = p.getX() + 0.5 - cx;
                            double ey = p.getY() + 0.5 - cy;
                            double ez = p.getZ() + 0.5 - cz;
                            // A cell is filled only if it is inside the sphere, free, at or below
                            // Y 119 and within BEREIK of voet, so existing solid blocks are never
                            // replaced.
                            if (ex * ex + ey * ey + ez * ez > r * r
                                || !vrij(level.getBlockState(p))
                                || teHoog(p.getY())
                                || Math.abs(p.getX() - voet.getX()) > BEREIK
                                || Math.abs(p.getZ() - voet.getZ()) > BEREIK) {
                                continue;
                            }
                            level.setBlock(p, rots, Block.UPDATE_CLIENTS);
                            iets = true;
                        }
                    }
                }
            }
            return iets;
        }
    }

    /** Duin: een ovale heuvel van kruimelzand. */
    public static class Duin extends Basis {
        @Override
        boolean maak(WorldGenLevel level, BlockPos origin, RandomSource random) {
            int t0 = vloer(level, origin.getX(), origin.getY(), origin.getZ(), 6);
            if (t0 == Integer.MIN_VALUE) {
                return false;
            }
            // a and b are the semi-axes along and across the dune (4 to 9 and 2.2 to 4.6 blocks).
            // hoog is the peak height in blocks (1.1 to 3.3), and hoek turns the long axis by 0 to
            // 180 degrees.
            float a = 4f + random.nextFloat() * 5f;
            float b = 2.2f + random.nextFloat() * 2.4f;
            float hoog = 1.1f + random.nextFloat() * 2.2f;
            double hoek = random.nextFloat() * Math.PI;
            double cos = Math.cos(hoek);
            double sin = Math.sin(hoek);
            int ri = Math.min(Mth.ceil(a), 11);
            if (bijGebouw(level, origin.getX() - ri, t0 - 1, origin.getZ() - ri, origin.getX() + ri, t0 + 5, origin.getZ() + ri)) {
                return false;
            }
            BlockState zand = E2BiomesFeature.KRUIMELZAND.get().defaultBlockState();
            BlockState laag = E2BiomesFeature.KRUIMELZANDLAAG.get().defaultBlockState();
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            boolean iets = false;
            for (int dx = -ri; dx <= ri; dx++) {
                for (int dz = -ri; dz <= ri; dz++) {
                    // u and v rotate the offset into the dune's axes and scale it by a and b, so
                    // d2 < 1 means the column is inside the ellipse.
                    double u = (dx * cos + dz * sin) / a;
                    double v = (-dx * sin + dz * cos) / b;
                    double d2 = u * u + v * v;
                    if (d2 >= 1) {
                        continue;
                    }
                    // Height is counted in eighths of a block and falls off as (1 - d2)^1.3.
                    // Example hoog = 2: the centre gets 16 eighths, or two full blocks, while at
                    // d2 = 0.75 it gets round(2 × 0.165 × 8) = 3 thin layers.
                    int lagen = (int) Math.round(hoog * Math.pow(1 - d2, 1.3) * 8);
                    int x = origin.getX() + dx;
                    int z = origin.getZ() + dz;
                    // Each column searches only 3 blocks from the origin's surface level. It is
                    // skipped if its own surface differs from that level by more than one block,
                    // so the dune stays on roughly level ground.
                    int t = vloer(level, x, t0, z, 3);
                    if (lagen <= 0 || t == Integer.MIN_VALUE || Math.abs(t - t0) > 1) {
                        continue;
                    }
                    BlockState onder = level.getBlockState(p.set(x, t - 1, z));
                    // The base must be a full collision block or crumble sand, so blocks with
                    // partial shapes are refused as a base.
                    if (!onder.isCollisionShapeFullBlock(level, p) && !onder.is(E2BiomesFeature.KRUIMELZAND.get())) {
                        continue;
                    }
                    int y = t;
                    // Per 8 lagen een volle blok zand; de rest als laag kruimelzand.
                    while (lagen >= 8) {
                        // Meeting a non-free block or the ceiling ends the column and drops the
                        // leftover eighths, so no thin layer is placed above an obstruction.
                        if (!vrij(level.getBlockState(p.set(x, y, z))) || teHoog(y)) {
                            lagen = 0;
                            break;
                        }
                        level.setBlock(p, zand, Block.UPDATE_CLIENTS);
                        iets = true;
                        lagen -= 8;
                        y++;
                    }
                    // The remainder, 1 to 7, becomes the LAYERS value of the thin crumble-sand
                    // block.
                    if (lagen > 0 && vrij(level.getBlockState(p.set(x, y, z))) && !teHoog(y)) {
                        level.setBlock(p, laag.setValue(SnowLayerBlock.LAYERS, lagen), Block.UPDATE_CLIENTS);
                        iets = true;
                    }
                }
            }
            return iets;
        }
    }

    /**
     * Kruimeleilandje: een zwevend eilandje van kaaskorst en kruimelrots, soms
     * met kleinere eilandjes ernaast.
     */
    public static class Kruimeleilandje extends Basis {
        @Override
        boolean maak(WorldGenLevel level, BlockPos origin, RandomSource random) {
            // The origin is used directly as the island's top, with no ground search. The main
            // island has radius 2.5 to 5.5, gets grass, and must succeed for the feature to count.
            float r = 2.5f + random.nextFloat() * 3f;
            if (teHoog(origin.getY() + 3) || !eilandje(level, origin, random, r, true)) {
                return false;
            }
            // Soms nog een paar kleine eilandjes om het hoofdeiland heen.
            for (int i = 0; i < random.nextInt(4); i++) {
                // The loop bound is redrawn on each pass, giving zero to three satellites. Each is
                // offset -7 to 7 on X and Z and -5 to 3 in Y, has radius 1 to 2.2 and no grass,
                // and its failure is ignored.
                BlockPos naast = origin.offset(random.nextInt(15) - 7, random.nextInt(9) - 5, random.nextInt(15) - 7);
                eilandje(level, naast, random, 1f + random.nextFloat() * 1.2f, false);
            }
            return true;
        }

        private static boolean eilandje(WorldGenLevel level, BlockPos top, RandomSource random, float r, boolean gras) {
            int ri = Mth.ceil(r);
            // Depth below the top is 0.8 to 1.4 times r; di adds one block to that and sets how
            // deep the emptiness check reaches.
            float diep = r * (0.8f + random.nextFloat() * 0.6f);
            int di = Mth.ceil(diep) + 1;
            // Keeps the bottom at least 8 blocks above the world's floor and the grass layer at or
            // below the ceiling.
            if (top.getY() - di < level.getMinY() + 8 || teHoog(top.getY() + 2)) {
                return false;
            }
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            // The whole box must be air, from di below to two above the top and one block wider
            // than the island on each side. Islands therefore never touch terrain, or islands
            // placed earlier.
            for (int dx = -ri - 1; dx <= ri + 1; dx++) {
                for (int dz = -ri - 1; dz <= ri + 1; dz++) {
                    for (int dy = -di; dy <= 2; dy++) {
                        if (!level.getBlockState(p.set(top.getX() + dx, top.getY() + dy, top.getZ() + dz)).isAir()) {
                            return false;
                        }
                    }
                }
            }
            if (bijGebouw(level, top.getX() - ri, top.getY() - di, top.getZ() - ri, top.getX() + ri, top.getY() + 2, top.getZ() + ri)) {
                return false;
            }
            BlockState korst = GuheindeFeature.KAASKORST.get().defaultBlockState();
            BlockState rots = E2BiomesFeature.KRUIMELROTS.get().defaultBlockState();
            float fase = random.nextFloat() * 6.28f;
            for (int dx = -ri; dx <= ri; dx++) {
                for (int dz = -ri; dz <= ri; dz++) {
                    // d is the distance divided by a three-lobed radius that varies between 0.7
                    // and 1 times r, so d ≤ 1 marks a column inside the outline.
                    double d = Math.sqrt(dx * dx + dz * dz) / (r * (0.85 + 0.15 * Math.sin(Math.atan2(dz, dx) * 3 + fase)));
                    if (d > 1) {
                        continue;
                    }
                    // Column depth thins toward the rim as (1 - d²)^0.7 with ±20% jitter; for
                    // example, diep = 4 at the centre gives 3 to 5. The top cell is always crust,
                    // and cells below are crust one time in five and rock otherwise.
                    int onder = (int) Math.round(diep * Math.pow(1 - d * d, 0.7) * (0.8 + random.nextFloat() * 0.4));
                    for (int dy = 0; dy >= -onder; dy--) {
                        level.setBlock(
                            p.set(top.getX() + dx, top.getY() + dy, top.getZ() + dz),
                            dy == 0 || random.nextInt(5) == 0 ? korst : rots,
                            Block.UPDATE_CLIENTS
                        );
                    }
                    // One top cell in six gets grass on the main island, in a cell the emptiness
                    // check already found to be air.
                    if (gras && random.nextInt(6) == 0) {
                        level.setBlock(
                            p.set(top.getX() + dx, top.getY() + 1, top.getZ() + dz),
                            E2BiomesFeature.KORSTGRAS.get().defaultBlockState(),
                            Block.UPDATE_CLIENTS
                        );
                    }
                }
            }
            return true;
        }
    }

    /** Wolk: een paar aaneengesloten ellipsoïden van kruimelwolk in de lucht. */
    public static class Wolk extends Basis {
        @Override
        boolean maak(WorldGenLevel level, BlockPos origin, RandomSource random) {
            // Rejects when origin + 4 is above the ceiling, or when a building lies near the
            // BEREIK square from 4 below to 4 above the origin.
            if (teHoog(origin.getY() + 4) || bijGebouw(level, origin.getX() - BEREIK, origin.getY() - 4, origin.getZ() - BEREIK, origin.getX() + BEREIK, origin.getY() + 4, origin.getZ() + BEREIK)) {
                return false;
            }
            BlockState wolk = E2BiomesFeature.KRUIMELWOLK.get().defaultBlockState();
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            boolean iets = false;
            double cx = origin.getX() + 0.5;
            double cy = origin.getY() + 0.5;
            double cz = origin.getZ() + 0.5;
            int n = 2 + random.nextInt(3);
            for (int k = 0; k < n; k++) {
                // Each puff is flat and wide, with semi-axes of 2.5 to 5.5 on X, 1.1 to 2.1 on Y
                // and 2.2 to 4.8 on Z.
                float rx = 2.5f + random.nextFloat() * 3f;
                float ry = 1.1f + random.nextFloat() * 1.0f;
                float rz = 2.2f + random.nextFloat() * 2.6f;
                for (int dx = -Mth.ceil(rx); dx <= Mth.ceil(rx); dx++) {
                    for (int dz = -Mth.ceil(rz); dz <= Mth.ceil(rz); dz++) {
                        for (int dy = -Mth.ceil(ry); dy <= Mth.ceil(ry); dy++) {
                            p.set(Mth.floor(cx) + dx, Mth.floor(cy) + dy, Mth.floor(cz) + dz);
                            double ex = (p.getX() + 0.5 - cx) / rx;
                            double ey = (p.getY() + 0.5 - cy) / ry;
                            double ez = (p.getZ() + 0.5 - cz) / rz;
                            if (ex * ex + ey * ey + ez * ez > 1) {
                                continue;
                            }
                            // Only air turns into cloud, and only within BEREIK of the origin and
                            // under the ceiling, so cells already filled by an earlier puff are
                            // skipped.
                            if (Math.abs(p.getX() - origin.getX()) > BEREIK || Math.abs(p.getZ() - origin.getZ()) > BEREIK || teHoog(p.getY()) || !level.getBlockState(p).isAir()) {
                                continue;
                            }
                            level.setBlock(p, wolk, Block.UPDATE_CLIENTS);
                            iets = true;
                        }
                    }
                }
                // After each puff, the centre drifts up to 3.5 on X, one block up or down or not
                // at all, and up to 3 on Z before the next puff is drawn.
                cx += (random.nextFloat() - 0.5) * 7;
                cy += random.nextInt(3) - 1;
                cz += (random.nextFloat() - 0.5) * 6;
            }
            return iets;
        }
    }

    /** Schimmelreus: een reuzenpaddenstoel van schimmelsteel onder een hoed. */
    public static class Schimmelreus extends Basis {
        @Override
        boolean maak(WorldGenLevel level, BlockPos origin, RandomSource random) {
            int t = vloer(level, origin.getX(), origin.getY(), origin.getZ(), 6);
            if (t == Integer.MIN_VALUE) {
                return false;
            }
            // Stem height is 4 to 9; stems of 7 or more get a cap radius of 3 and shorter ones 2.
            // The ceiling test at t + hoog + 2 also covers the bump at hoog + 1.
            int hoog = 4 + random.nextInt(6);
            int straal = hoog >= 7 ? 3 : 2;
            if (teHoog(t + hoog + 2)) {
                return false;
            }
            BlockPos voet = new BlockPos(origin.getX(), t, origin.getZ());
            // Genoeg vrije ruimte op de plek voor stam en hoed.
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            // The space check covers a single column up to hoog - 2 and the full cap square on the
            // top three layers, hoog - 1 to hoog + 1. Any non-free cell cancels the mushroom
            // before a block is placed.
            for (int y = 0; y <= hoog + 1; y++) {
                int rr = y >= hoog - 1 ? straal : 0;
                for (int dx = -rr; dx <= rr; dx++) {
                    for (int dz = -rr; dz <= rr; dz++) {
                        if (!vrij(level.getBlockState(p.set(voet.getX() + dx, voet.getY() + y, voet.getZ() + dz)))) {
                            return false;
                        }
                    }
                }
            }
            // The building test here covers only the foot position.
            if (BouwRuimte.inBuilding(level, voet)) {
                return false;
            }
            BlockState steel = E2BiomesFeature.SCHIMMELSTEEL.get().defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
            BlockState hoed = E2BiomesFeature.SCHIMMELHOED.get().defaultBlockState();
            for (int y = 0; y < hoog; y++) {
                level.setBlock(voet.above(y), steel, Block.UPDATE_CLIENTS);
            }
            // The cap is a square of side 2·straal + 1 with its four corners cut. Rim cells hang
            // one layer lower four times in five, and a radius-3 cap gets a 3 by 3 bump on top.
            for (int dx = -straal; dx <= straal; dx++) {
                for (int dz = -straal; dz <= straal; dz++) {
                    boolean hoek = Math.abs(dx) == straal && Math.abs(dz) == straal;
                    boolean rand = Math.max(Math.abs(dx), Math.abs(dz)) == straal;
                    if (hoek) {
                        continue;
                    }
                    level.setBlock(voet.offset(dx, hoog, dz), hoed, Block.UPDATE_CLIENTS);
                    if (rand && random.nextInt(5) != 0) {
                        level.setBlock(voet.offset(dx, hoog - 1, dz), hoed, Block.UPDATE_CLIENTS);
                    }
                    if (straal == 3 && Math.max(Math.abs(dx), Math.abs(dz)) <= 1) {
                        level.setBlock(voet.offset(dx, hoog + 1, dz), hoed, Block.UPDATE_CLIENTS);
                    }
                }
            }
            BlockState zwam = E2BiomesFeature.SCHIMMELPADDENSTOEL.get().defaultBlockState();
            // The loop bound is redrawn on each pass, giving two to five small mushrooms within 3
            // blocks of the stem. Each needs island ground within 3 blocks of the foot level and
            // an air cell.
            for (int i = 0; i < 2 + random.nextInt(4); i++) {
                int x = voet.getX() + random.nextInt(7) - 3;
                int z = voet.getZ() + random.nextInt(7) - 3;
                int y = vloer(level, x, voet.getY(), z, 3);
                if (y != Integer.MIN_VALUE && level.getBlockState(p.set(x, y, z)).isAir()) {
                    level.setBlock(p, zwam, Block.UPDATE_CLIENTS);
                }
            }
            return true;
        }
    }

    /**
     * Kristalspitsen: spitsen van klipkaas, gespikkeld met erts en bezet met
     * kristalkaaskristallen.
     */
    public static class Kristalspits extends Basis {
        @Override
        boolean maak(WorldGenLevel level, BlockPos origin, RandomSource random) {
            // Rejects if there is no ground within 6 blocks, or if a building lies near the BEREIK
            // square from 3 below to 32 above the surface. That range covers the tallest spire of
            // 30.
            int t0 = vloer(level, origin.getX(), origin.getY(), origin.getZ(), 6);
            if (t0 == Integer.MIN_VALUE || bijGebouw(level, origin.getX() - BEREIK, t0 - 3, origin.getZ() - BEREIK, origin.getX() + BEREIK, t0 + 32, origin.getZ() + BEREIK)) {
                return false;
            }
            // Places three to six spires. The first, on the origin column, is 16 to 30 tall with
            // base radius 2.6 to 4.4; the others, offset up to 6 on X and Z, are 6 to 18 tall with
            // radius 1.6 to 3.4.
            int n = 3 + random.nextInt(4);
            boolean iets = false;
            for (int i = 0; i < n; i++) {
                int x = origin.getX() + (i == 0 ? 0 : random.nextInt(13) - 6);
                int z = origin.getZ() + (i == 0 ? 0 : random.nextInt(13) - 6);
                int t = vloer(level, x, t0, z, 5);
                if (t == Integer.MIN_VALUE) {
                    continue;
                }
                int hoog = (i == 0 ? 16 : 6) + random.nextInt(i == 0 ? 15 : 13);
                // The feature succeeds if at least one spire placed a block.
                iets |= spits(level, origin, new BlockPos(x, t, z), random, hoog, 1.6f + random.nextFloat() * 1.8f + (i == 0 ? 1f : 0f));
            }
            return iets;
        }

        /**
         * Grows a tapering, slightly tilted column ring by ring, then adds crystals. top records
         * the highest block placed and is what places the tip and bounds the side-crystal heights.
         */
        private static boolean spits(WorldGenLevel level, BlockPos origin, BlockPos voet, RandomSource random, int hoog, float r0) {
            BlockState klip = E2BiomesFeature.KLIPKAAS.get().defaultBlockState();
            BlockState erts = E2BiomesFeature.KRISTALKAAS_ERTS.get().defaultBlockState();
            BlockState kristal = E2BiomesFeature.KRISTALKAAS_KRISTAL.get().defaultBlockState();
            // Lichte scheefstand van de spits.
            double scheefX = (random.nextFloat() - 0.5) * 0.2;
            // The offset of up to ±0.1 per block of height means a 30-block spire leans at most 3
            // blocks.
            double scheefZ = (random.nextFloat() - 0.5) * 0.2;
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            int top = Integer.MIN_VALUE;
            for (int y = -2; y <= hoog; y++) {
                if (teHoog(voet.getY() + y)) {
                    break;
                }
                // Rows below the foot keep r0, while above it the radius shrinks as (1 -
                // y/(hoog+1))^0.8 plus 0.3. Example r0 = 3, hoog = 19, y = 10: 3 × 0.5^0.8 ≈ 1.72,
                // and adding 0.3 gives about 2.0.
                double r = y < 0 ? r0 : r0 * Math.pow(1 - (double) y / (hoog + 1), 0.8) + 0.3;
                double cx = voet.getX() + 0.5 + scheefX * Math.max(y, 0);
                double cz = voet.getZ() + 0.5 + scheefZ * Math.max(y, 0);
                int ri = Mth.ceil(r);
                for (int dx = -ri; dx <= ri; dx++) {
                    for (int dz = -ri; dz <= ri; dz++) {
                        p.set(Mth.floor(cx) + dx, voet.getY() + y, Mth.floor(cz) + dz);
                        double ex = p.getX() + 0.5 - cx;
                        double ez = p.getZ() + 0.5 - cz;
                        if (ex * ex + ez * ez > r * r
                            || Math.abs(p.getX() - origin.getX()) > BEREIK
                            || Math.abs(p.getZ() - origin.getZ()) > BEREIK) {
                            continue;
                        }
                        BlockState s = level.getBlockState(p);
                        // Only free cells and earlier crystals are overwritten, so the two rows
                        // under the foot fill only free gaps beside the ground. One placed cell in
                        // 60 becomes ore.
                        if (vrij(s) || s.is(kristal.getBlock())) {
                            level.setBlock(p, random.nextInt(60) == 0 ? erts : klip, Block.UPDATE_CLIENTS);
                            top = Math.max(top, p.getY());
                        }
                    }
                }
            }
            if (top == Integer.MIN_VALUE) {
                return false;
            }
            // Een kristal op de top en wat kristallen aan de zijkanten.
            int tx = Mth.floor(voet.getX() + 0.5 + scheefX * (top - voet.getY()));
            int tz = Mth.floor(voet.getZ() + 0.5 + scheefZ * (top - voet.getY()));
            // The tip crystal goes on the tilted axis at the top row, and only if that cell is
            // klipkaas with air above it and under the ceiling.
            if (level.getBlockState(p.set(tx, top, tz)).is(klip.getBlock()) && level.getBlockState(p.set(tx, top + 1, tz)).isAir() && !teHoog(top + 1)) {
                level.setBlock(p, kristal.setValue(AmethystClusterBlock.FACING, Direction.UP), Block.UPDATE_CLIENTS);
            }
            // Makes 2 + hoog/4 side-crystal tries, for example 6 for height 16; a failed try is
            // not repeated.
            for (int i = 0; i < 2 + hoog / 4; i++) {
                // Each side crystal starts on the axis at a random height between foot + 1 and the
                // top. It then walks outward in a random horizontal direction while still inside
                // klipkaas.
                int y = voet.getY() + 1 + random.nextInt(Math.max(1, top - voet.getY()));
                Direction d = Direction.Plane.HORIZONTAL.getRandomDirection(random);
                double cx = voet.getX() + 0.5 + scheefX * (y - voet.getY());
                double cz = voet.getZ() + 0.5 + scheefZ * (y - voet.getY());
                p.set(Mth.floor(cx), y, Mth.floor(cz));
                int stap = 0;
                while (stap++ < 6 && level.getBlockState(p).is(klip.getBlock())) {
                    p.move(d);
                }
                // stap ≤ 1 means the axis cell was not klipkaas and no step was taken, and the
                // walk gives up after six steps. The crystal is placed only on air within BEREIK
                // and faces the walk direction.
                if (stap <= 1 || !level.getBlockState(p).isAir()) {
                    continue;
                }
                if (Math.abs(p.getX() - origin.getX()) > BEREIK || Math.abs(p.getZ() - origin.getZ()) > BEREIK) {
                    continue;
                }
                level.setBlock(p, kristal.setValue(AmethystClusterBlock.FACING, d), Block.UPDATE_CLIENTS);
            }
            return true;
        }
    }

    /**
     * Knabbelkoorboom: geplaatst door worldgen op de grond, of gekweekt op de
     * plek van een knabbelkoorbloem.
     */
    public static class KnabbelkoorBoom extends Basis {
        /**
         * True means the tree grows in place of a bloom at the given position; false means
         * worldgen placement with a ground search.
         */
        private final boolean gekweekt;

        public KnabbelkoorBoom(boolean gekweekt) {
            this.gekweekt = gekweekt;
        }

        @Override
        boolean maak(WorldGenLevel level, BlockPos origin, RandomSource random) {
            BlockPos voet = origin;
            if (!gekweekt) {
                // Zoek de grond.
                int t = vloer(level, origin.getX(), origin.getY(), origin.getZ(), 6);
                if (t == Integer.MIN_VALUE) {
                    return false;
                }
                voet = new BlockPos(origin.getX(), t, origin.getZ());
                // Worldgen placement needs a free foot cell outside any building.
                if (!level.getBlockState(voet).isAir() && !vrij(level.getBlockState(voet)) || BouwRuimte.inBuilding(level, voet)) {
                    return false;
                }
            } else if (!level.getBlockState(voet).is(E2BiomesFeature.KNABBELKOORBLOEM.get()) && !level.getBlockState(voet).isAir()) {
                // A grown tree needs the bloom itself, or air, at its position.
                return false;
            }
            // The block under the foot must be Knabbelkoor.GROND or the plant block, the cell
            // above must be empty, and foot + 24 must stay under the ceiling.
            BlockState onder = level.getBlockState(voet.below());
            if (!(onder.is(Knabbelkoor.GROND) || onder.is(E2BiomesFeature.KNABBELKOORPLANT.get())) || !level.isEmptyBlock(voet.above()) || teHoog(voet.getY() + 24)) {
                return false;
            }
            // All four side neighbours must be free, and non-air vegetation beside the foot is
            // cleared as each neighbour passes the check.
            for (Direction d : Direction.Plane.HORIZONTAL) {
                if (!vrij(level.getBlockState(voet.relative(d)))) {
                    return false;
                }
                if (!level.getBlockState(voet.relative(d)).isAir()) {
                    level.setBlock(voet.relative(d), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
            // The growth itself is done by Knabbelkoor.groei with 8 as its last argument; maak
            // reports success once the checks have passed.
            Knabbelkoor.groei(level, voet, random, 8);
            return true;
        }
    }
}
