/*
 * Turns the singing-meadow drawing routines into world-generation features. Most Feature
 * subclasses first call start, which rejects an origin without ground below, with fluid, or
 * outside the biome, and otherwise reports which WeideDeel lies there. Each feature then filters
 * by that part and a random chance, picks random sizes and passes them to a WeideTeken routine
 * through a Zet that writes into the WorldGenLevel. Reuzenboom and Boompje skip start and only
 * require a solid block below. Every false return happens before anything is written.
 */
package nl.qualero.guhs.feature.zingendeweide;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.material.Fluids;

/**
 * De features van de zingende weide; het tekenwerk zelf zit in {@link WeideTeken}.
 */
public final class WeideFeatures {
    private WeideFeatures() {}

    /** Een {@link WeideTeken.Zet} die tijdens het genereren in de {@link WorldGenLevel} schrijft. */
    static WeideTeken.Zet zet(WorldGenLevel level) {
        return new WeideTeken.Zet() {
            // One mutable position is shared by both methods of this Zet, and each call overwrites
            // it. scheduleTick therefore gets an immutable copy, because the mutable one changes
            // on the next call.
            final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            @Override public void zet(int x, int y, int z, BlockState s) {
                p.set(x, y, z);
                // ensureCanWrite is false outside the area the generator currently lets this
                // feature write, so a large shape near that edge is clipped instead of failing.
                if (!level.ensureCanWrite(p)) return; // buiten het beschrijfbare gebied: overslaan
                level.setBlock(p, s, Block.UPDATE_CLIENTS);
                if (!s.getFluidState().isEmpty())
                    level.scheduleTick(p.immutable(), s.getFluidState().getType(), 0);
            }

            @Override public BlockState get(int x, int y, int z) {
                return level.getBlockState(p.set(x, y, z));
            }
        };
    }

    /** Gemeenschappelijke startvoorwaarde: op grond, zonder vloeistof, in een zingende weide. */
    @Nullable
    static WeideDeel start(FeaturePlaceContext<NoneFeatureConfiguration> c) {
        BlockPos o = c.origin();
        // grond decides what counts as ground under the origin. The fluid check keeps the origin
        // itself out of water.
        if (!WeideTeken.grond(c.level().getBlockState(o.below())) || !c.level().getFluidState(o).isEmpty()) {
            return null;
        }
        return WeideDeel.op(c.level(), o); // null buiten de zingende weide
    }

    /**
     * Zet een willekeurig plantje (gras, hoog gras of bloemetje) op een lege plek.
     */
    public static void plantje(WeideTeken.Zet z, int x, int y, int zz, RandomSource r) {
        // Both random values are drawn before the air check, so every call consumes two draws
        // whether or not anything is placed. k below 34 gives ROZE_GRAS, 34-67 gives
        // LICHTROZE_GRAS, 68-89 gives a tall plant, and 90-99 gives a flower whose kind bloem
        // picks from three.
        int k = r.nextInt(100), bloem = r.nextInt(3);
        if (!z.get(x, y, zz).isAir()) return;
        if (k < 34) { z.zet(x, y, zz, ZingendeWeideFeature.ROZE_GRAS.get().defaultBlockState()); }
        else if (k < 68) { z.zet(x, y, zz, ZingendeWeideFeature.LICHTROZE_GRAS.get().defaultBlockState()); }
        else if (k < 90) {
            // The tall plant needs air in both blocks; if the upper one is taken, nothing is
            // placed. A k of 68-78 picks HOOG_ROZE_GRAS and 79-89 picks HOOG_LICHTROZE_GRAS, and
            // the lower half uses the default state.
            if (z.get(x, y + 1, zz).isAir()) {
                DoublePlantBlock b = k < 79 ? ZingendeWeideFeature.HOOG_ROZE_GRAS.get() : ZingendeWeideFeature.HOOG_LICHTROZE_GRAS.get();
                z.zet(x, y, zz, b.defaultBlockState());
                z.zet(x, y + 1, zz, b.defaultBlockState().setValue(DoublePlantBlock.HALF, DoubleBlockHalf.UPPER));
            }
        } else {
            FlowerBlock f = switch (bloem) {
                case 0 -> ZingendeWeideFeature.ZINGBLOEMETJE_ROZE.get();
                case 1 -> ZingendeWeideFeature.ZINGBLOEMETJE_GEEL.get();
                default -> ZingendeWeideFeature.ZINGBLOEMETJE_BLAUW.get();
            };
            z.zet(x, y, zz, f.defaultBlockState());
        }
    }

    /** Zet een plantje direct in een serverwereld. */
    static void plantje(ServerLevel level, BlockPos pos, RandomSource r) {
        plantje(new WeideTeken.Zet() {
            // Unlike the generation Zet, this one uses UPDATE_ALL, so neighbours are notified, and
            // it does not check a write area.
            @Override public void zet(int x, int y, int z, BlockState s) { level.setBlock(new BlockPos(x, y, z), s, Block.UPDATE_ALL); }
            @Override public BlockState get(int x, int y, int z) { return level.getBlockState(new BlockPos(x, y, z)); }
        }, pos.getX(), pos.getY(), pos.getZ(), r);
    }

    /** Waar met kans {@code p}. */
    private static boolean kans(RandomSource r, double p) {
        // nextDouble lies in [0, 1), so p = 0 never passes and p = 1 always does.
        return r.nextDouble() < p;
    }

    // --- pilaar ---
    public static class Pilaar extends Feature<NoneFeatureConfiguration> {
        public Pilaar() { super(NoneFeatureConfiguration.CODEC); }

        @Override
        public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> c) {
            WeideDeel d = start(c);
            RandomSource r = c.random();
            // In WOLKJESBOS only 30% of starts go on, and in WIEGWEIDE 50%; every other part
            // always goes on. Because of short-circuit evaluation, a chance is drawn only for
            // those two parts.
            if (d == null || (d == WeideDeel.WOLKJESBOS && !kans(r, 0.30)) || (d == WeideDeel.WIEGWEIDE && !kans(r, 0.5))) return false;
            BlockPos o = c.origin();
            // A giant (15%) is 34-51 high with radius 3.2-4.6; otherwise the pillar is 12-27 high
            // with radius 1.6-3.4. A slanted one (22%) gets dx and dz in [-4, 4), a straight one
            // in [-0.75, 0.75). kap is 0 in 55% of cases, and otherwise 2-6 for a giant or 2-4 for
            // the rest.
            boolean reus = kans(r, 0.15);
            int h = reus ? 34 + r.nextInt(18) : 12 + r.nextInt(16);
            double rad = reus ? 3.2 + r.nextDouble() * 1.4 : 1.6 + r.nextDouble() * 1.8;
            boolean scheef = kans(r, 0.22);
            double dx = scheef ? (r.nextDouble() - 0.5) * 8 : (r.nextDouble() - 0.5) * 1.5;
            double dz = scheef ? (r.nextDouble() - 0.5) * 8 : (r.nextDouble() - 0.5) * 1.5;
            int kap = kans(r, 0.45) ? 2 + r.nextInt(reus ? 5 : 3) : 0;
            WeideTeken.pilaar(zet(c.level()), r, o.getX(), o.getY(), o.getZ(), h, rad, dx, dz, kap,
                    kans(r, 0.28), kans(r, 0.2));
            return true;
        }
    }

    // --- boog ---
    public static class Boog extends Feature<NoneFeatureConfiguration> {
        public Boog() { super(NoneFeatureConfiguration.CODEC); }

        @Override
        public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> c) {
            WeideDeel d = start(c);
            // Allowed in every part except WOLKJESBOS. The two sizes fall in 14-21 and 10-15. The
            // boolean fills the slot that the command sets from whether the player faces along the
            // Z axis.
            if (d == null || d == WeideDeel.WOLKJESBOS) return false;
            RandomSource r = c.random();
            BlockPos o = c.origin();
            WeideTeken.boog(zet(c.level()), r, o.getX(), o.getY(), o.getZ(),
                    14 + r.nextInt(8), 10 + r.nextInt(6), r.nextBoolean());
            return true;
        }
    }

    // --- reuzenboom ---
    public static class Reuzenboom extends Feature<NoneFeatureConfiguration> {
        public Reuzenboom() { super(NoneFeatureConfiguration.CODEC); }

        @Override
        public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> c) {
            BlockPos o = c.origin();
            RandomSource r = c.random();
            // There is no start call here, so only a solid block below is required. An origin
            // outside the meadow (part null) or in WOLKJESBOS always places, while other parts
            // pass 25% of the time. The height is 16-27.
            if (!c.level().getBlockState(o.below()).isSolid()) return false;
            WeideDeel d = WeideDeel.op(c.level(), o);
            if (d != null && d != WeideDeel.WOLKJESBOS && !kans(r, 0.25)) return false;
            WeideTeken.reuzenboom(zet(c.level()), r, o.getX(), o.getY(), o.getZ(),
                    16 + r.nextInt(12), kans(r, 0.4));
            return true;
        }
    }

    // --- boompje — losstaand ---
    public static class Boompje extends Feature<NoneFeatureConfiguration> {
        public Boompje() { super(NoneFeatureConfiguration.CODEC); }

        @Override
        public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> c) {
            BlockPos o = c.origin();
            // Only a solid block below is checked; neither the biome nor fluid at the origin is
            // checked.
            if (!c.level().getBlockState(o.below()).isSolid()) return false;
            WeideTeken.boompje(zet(c.level()), c.random(), o.getX(), o.getY(), o.getZ());
            return true;
        }
    }

    // --- boompjes — altijd in het wolkjesbos, elders met kans, nooit in het schildjeszand ---
    public static class Boompjes extends Feature<NoneFeatureConfiguration> {
        public Boompjes() { super(NoneFeatureConfiguration.CODEC); }

        @Override
        public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> c) {
            WeideDeel d = start(c);
            RandomSource r = c.random();
            // WOLKJESBOS passes without drawing a chance. SCHILDJESZAND and null stop before any
            // draw. The other parts draw once and pass 25% of the time.
            if (d == null || d == WeideDeel.SCHILDJESZAND || !(d == WeideDeel.WOLKJESBOS || kans(r, 0.25))) return false;
            BlockPos o = c.origin();
            WeideTeken.boompje(zet(c.level()), r, o.getX(), o.getY(), o.getZ());
            return true;
        }
    }

    // --- kristallen ---
    public static class Kristallen extends Feature<NoneFeatureConfiguration> {
        public Kristallen() { super(NoneFeatureConfiguration.CODEC); }

        @Override
        public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> c) {
            WeideDeel d = start(c);
            // ZINGKLOOFJES always passes, and the draw is skipped for it; other parts pass half
            // the time.
            if (d == null || !(d == WeideDeel.ZINGKLOOFJES || kans(c.random(), 0.5))) return false;
            BlockPos o = c.origin();
            WeideTeken.kristallen(zet(c.level()), c.random(), o.getX(), o.getY(), o.getZ());
            return true;
        }
    }

    // --- poeltje ---
    public static class Poeltje extends Feature<NoneFeatureConfiguration> {
        public Poeltje() { super(NoneFeatureConfiguration.CODEC); }

        @Override
        public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> c) {
            WeideDeel d = start(c);
            if (d == null || d == WeideDeel.SCHILDJESZAND) return false;
            RandomSource r = c.random();
            BlockPos o = c.origin();
            // Two sizes in [3, 7) and a whole number of 2 or 3. The command uses 5.0, 4.0 and 2
            // for the same slots.
            WeideTeken.poel(zet(c.level()), r, o.getX(), o.getY(), o.getZ(),
                    3 + r.nextDouble() * 4, 3 + r.nextDouble() * 4, 2 + r.nextInt(2));
            return true;
        }
    }

    // --- holletje ---
    public static class Holletje extends Feature<NoneFeatureConfiguration> {
        public Holletje() { super(NoneFeatureConfiguration.CODEC); }

        @Override
        public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> c) {
            WeideDeel d = start(c);
            // Kept out of SCHILDJESZAND and ZINGKLOOFJES. The direction is any of the four
            // horizontal ones.
            if (d == null || d == WeideDeel.SCHILDJESZAND || d == WeideDeel.ZINGKLOOFJES) return false;
            BlockPos o = c.origin();
            WeideTeken.holletje(zet(c.level()), c.random(), o.getX(), o.getY(), o.getZ(),
                    Direction.Plane.HORIZONTAL.getRandomDirection(c.random()));
            return true;
        }
    }

    // --- schildrots ---
    public static class Schildrots extends Feature<NoneFeatureConfiguration> {
        public Schildrots() { super(NoneFeatureConfiguration.CODEC); }

        @Override
        public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> c) {
            // start returns null outside the biome, so comparing with SCHILDJESZAND alone rules
            // out every other case.
            if (start(c) != WeideDeel.SCHILDJESZAND) return false;
            BlockPos o = c.origin();
            WeideTeken.schildrots(zet(c.level()), c.random(), o.getX(), o.getY(), o.getZ());
            return true;
        }
    }

    // --- kloof ---
    public static class Kloof extends Feature<NoneFeatureConfiguration> {
        public Kloof() { super(NoneFeatureConfiguration.CODEC); }

        @Override
        public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> c) {
            if (start(c) != WeideDeel.ZINGKLOOFJES) return false;
            RandomSource r = c.random();
            BlockPos o = c.origin();
            // The direction is random and the last value is 18-27; the command uses 26 for the
            // same slot.
            WeideTeken.kloof(zet(c.level()), r, o.getX(), o.getY(), o.getZ(),
                    Direction.Plane.HORIZONTAL.getRandomDirection(r), 18 + r.nextInt(10));
            return true;
        }
    }

    /**
     * Strooit plantjes rond de oorsprong: per poging een willekeurige kolom, waarin van boven naar
     * beneden de eerste lege, droge plek boven aarde een plantje krijgt. In het schildjeszand
     * zijn er veel minder pogingen.
     */
    public static class Begroeiing extends Feature<NoneFeatureConfiguration> {
        public Begroeiing() { super(NoneFeatureConfiguration.CODEC); }

        @Override
        public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> c) {
            WeideDeel d = start(c);
            if (d == null) return false;
            RandomSource r = c.random();
            WorldGenLevel level = c.level();
            WeideTeken.Zet z = zet(level);
            int pogingen = d == WeideDeel.SCHILDJESZAND ? 4 : 28;
            BlockPos o = c.origin();
            for (int i = 0; i < pogingen; i++) {
                // nextInt(9) - 4 gives -4 to 4, so each attempt picks a column in the 9 by 9
                // square around the origin. SCHILDJESZAND gets 4 attempts and other parts get 28.
                // The scan covers the seven levels from three above to three below the origin.
                int x = o.getX() + r.nextInt(9) - 4;
                int zz = o.getZ() + r.nextInt(9) - 4;
                for (int y = o.getY() + 3; y >= o.getY() - 3; y--) {
                    BlockState onder = z.get(x, y - 1, zz);
                    // The fluid check reads the level directly, not through the Zet. The break
                    // ends the column at the first qualifying spot even if plantje places nothing
                    // there, for example when a tall plant has no room above.
                    if (z.get(x, y, zz).isAir() && onder.is(BlockTags.DIRT)
                            && level.getFluidState(new BlockPos(x, y, zz)).getType() == Fluids.EMPTY) {
                        plantje(z, x, y, zz, r);
                        break;
                    }
                }
            }
            // Returns true once start has passed, even if no attempt found a spot.
            return true;
        }
    }
}
