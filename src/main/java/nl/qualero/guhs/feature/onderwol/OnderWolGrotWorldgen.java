/*
 * Places crystal-icicle cave decorations: icicle clusters over a rectangle of floor-to-ceiling
 * columns, single icicles on a small spread root, bell crystal coating cave rock next to air with
 * clusters hung on it, and a few rose-quartz drops stuck to sturdy rock. The shared helpers define
 * cave rock (the LAAGSTEEN tag or the vanilla dripstone-replaceable tag) and empty (air or water).
 * zetBlok converts only cave rock. groeiPegel only grows when the block behind its start is a
 * crystal-icicle block or cave rock, so the root layer has to be laid before the icicle is grown.
 */
package nl.qualero.guhs.feature.onderwol;

import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.ClampedNormalFloat;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DripstoneThickness;
import net.minecraft.world.level.levelgen.Column;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.DripstoneClusterConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.PointedDripstoneConfiguration;

import nl.qualero.guhs.Guhs;

/**
 * De worldgen-features van de grot: [KristalpegelCluster] en [KristalpegelPunt] zetten
 * kristalpegels, [Belletjes] zet belletjeskristal met trosjes, en [Druppels] hangt
 * rozenkwarts-druppels tegen grotsteen.
 */
public final class OnderWolGrotWorldgen {

    /**
     * Block tag of this mod; its members, together with the vanilla dripstone-replaceable tag,
     * count as cave rock that the features may convert or attach to.
     */
    public static final TagKey<Block> LAAGSTEEN = TagKey.create(Registries.BLOCK, Guhs.id("onderwol/laagsteen"));

    static boolean grotsteen(final BlockState staat) {
        return staat.is(LAAGSTEEN) || staat.is(BlockTags.DRIPSTONE_REPLACEABLE);
    }

    /**
     * Water counts as empty too, at any fluid level, so clusters and the taller-icicle check also
     * work in flooded caves.
     */
    static boolean leeg(final BlockState staat) {
        return staat.isAir() || staat.is(Blocks.WATER);
    }

    /**
     * A valid icicle root: an existing crystal-icicle block, or cave rock that zetBlok could still
     * convert.
     */
    static boolean isVoet(final BlockState staat) {
        return staat.is(OnderWolGrot.KRISTALPEGELBLOK.get()) || grotsteen(staat);
    }

    /** Vervangt grotsteen door een kristalpegelblok; geeft terug of dat gebeurd is. */
    static boolean zetBlok(final LevelAccessor niveau, final BlockPos b) {
        // Only cave rock is replaced, so any other block returns false, which laag uses to end a
        // layer; flag UPDATE_CLIENTS alone sets no neighbour-update flag.
        if (grotsteen(niveau.getBlockState(b))) {
            niveau.setBlock(b, OnderWolGrot.KRISTALPEGELBLOK.get().defaultBlockState(), Block.UPDATE_CLIENTS);
            return true;
        }
        return false;
    }

    private static BlockState pegel(final Direction richting, final DripstoneThickness dikte) {
        return OnderWolGrot.KRISTALPEGEL.get().defaultBlockState()
                .setValue(Kristalpegel.TIP_DIRECTION, richting)
                .setValue(Kristalpegel.THICKNESS, dikte);
    }

    /**
     * Zet `lengte` pegel-blokken vanaf `start` in `punt`-richting, maar alleen als het blok
     * achter `start` een voet is.
     */
    static void groeiPegel(
            final LevelAccessor niveau,
            final BlockPos start,
            final Direction punt,
            final int lengte,
            final boolean samen
    ) {
        // Zero or negative length places nothing, and so does a start whose block one step against
        // the tip direction is not a root; that root check happens once, before any block is set.
        if (lengte <= 0 || !isVoet(niveau.getBlockState(start.relative(punt.getOpposite())))) {
            return;
        }
        final BlockPos.MutableBlockPos p = start.mutable();
        for (int i = 0; i < lengte; i++) {
            final int rest = lengte - i;
            // Thickness runs from root to tip: the last block is TIP (TIP_MERGE when two icicles
            // meet), the one before it FRUSTUM, the first BASE and the rest MIDDLE. Length 4 gives
            // BASE, MIDDLE, FRUSTUM, TIP. Length 2 gives FRUSTUM, TIP and length 1 only TIP,
            // because the rest checks come before the i == 0 check.
            final DripstoneThickness dikte = rest == 1
                    ? (samen ? DripstoneThickness.TIP_MERGE : DripstoneThickness.TIP)
                    : rest == 2 ? DripstoneThickness.FRUSTUM : (i == 0 ? DripstoneThickness.BASE : DripstoneThickness.MIDDLE);
            // Each block is waterlogged exactly when its position held water before, and the
            // target is overwritten without checking what stands there.
            niveau.setBlock(p, pegel(punt, dikte).setValue(Kristalpegel.WATERLOGGED, niveau.isWaterAt(p)), Block.UPDATE_CLIENTS);
            p.move(punt);
        }
    }

    /** Een druipsteencluster met kristalpegels en kristalpegelblokken. */
    public static class KristalpegelCluster extends Feature<DripstoneClusterConfiguration> {

        public KristalpegelCluster() {
            super(DripstoneClusterConfiguration.CODEC);
        }

        @Override
        public boolean place(final FeaturePlaceContext<DripstoneClusterConfiguration> context) {
            final WorldGenLevel niveau = context.level();
            final BlockPos oorsprong = context.origin();
            final DripstoneClusterConfiguration c = context.config();
            final RandomSource random = context.random();
            // The origin must be air or water, else false; past this check the feature returns
            // true even if no column receives anything.
            if (!leeg(niveau.getBlockState(oorsprong))) {
                return false;
            }

            // Height, density and both radii are sampled once per cluster; the x and z radii are
            // drawn separately, so the footprint is a (2rx+1) by (2rz+1) rectangle of columns.
            final int hoogte = c.height.sample(random);
            final float dichtheid = c.density.sample(random);
            final int rx = c.radius.sample(random);
            final int rz = c.radius.sample(random);

            for (int dx = -rx; dx <= rx; dx++) {
                for (int dz = -rz; dz <= rz; dz++) {
                    // rand is the distance to the nearest rectangle edge; the column chance rises
                    // linearly from the configured edge chance at rand 0 to 1 at the configured
                    // maximum distance. With rx 3, rz 5, dx 2, dz 0: rand = min(1, 5) = 1.
                    final int rand = Math.min(rx - Math.abs(dx), rz - Math.abs(dz));
                    final double kans = Mth.clampedMap(
                            rand,
                            0.0F,
                            c.maxDistanceFromEdgeAffectingChanceOfDripstoneColumn,
                            c.chanceOfDripstoneColumnAtMaxDistanceFromCenter,
                            1.0F
                    );
                    kolom(niveau, random, oorsprong.offset(dx, 0, dz), dx, dz, kans, hoogte, dichtheid, c);
                }
            }

            return true;
        }

        private void kolom(
                final WorldGenLevel niveau,
                final RandomSource random,
                final BlockPos pos,
                final int dx,
                final int dz,
                final double kans,
                final int clusterHoogte,
                final float dichtheid,
                final DripstoneClusterConfiguration c
        ) {
            // Scans up and down from pos through empty blocks to the first non-empty block on each
            // side within the search range; floor and ceiling are the y of those bounding blocks,
            // each absent when not reached.
            final Optional<Column> scan = Column.scan(
                    niveau,
                    pos,
                    c.floorToCeilingSearchRange,
                    OnderWolGrotWorldgen::leeg,
                    s -> !leeg(s)
            );
            if (scan.isEmpty()) {
                return;
            }
            final Column kolom = scan.get();
            final OptionalInt plafond = kolom.getCeiling();
            final OptionalInt vloer = kolom.getFloor();
            if (plafond.isEmpty() && vloer.isEmpty()) {
                return;
            }

            int hangend = 0;
            // Ceiling and floor roll the column chance independently, and a lava bound is skipped.
            // The crystal layer is laid up into the ceiling rock before the length is drawn, and
            // the hanging length is capped by the gap to the floor when one exists.
            if (plafond.isPresent() && random.nextDouble() < kans
                    && !niveau.getBlockState(pos.atY(plafond.getAsInt())).is(Blocks.LAVA)) {
                laag(niveau, pos.atY(plafond.getAsInt()), c.dripstoneBlockLayerThickness.sample(random), Direction.UP);
                final int max = vloer.isPresent() ? Math.min(clusterHoogte, plafond.getAsInt() - vloer.getAsInt()) : clusterHoogte;
                hangend = lengte(random, dx, dz, dichtheid, max, c);
            }

            int staand = 0;
            if (vloer.isPresent() && random.nextDouble() < kans
                    && !niveau.getBlockState(pos.atY(vloer.getAsInt())).is(Blocks.LAVA)) {
                laag(niveau, pos.atY(vloer.getAsInt()), c.dripstoneBlockLayerThickness.sample(random), Direction.DOWN);
                // With a ceiling, the standing length is the hanging length plus a random offset
                // within the configured maximum difference, floored at 0; hangend is still 0 here
                // if the ceiling roll failed. Without a ceiling it is drawn on its own.
                staand = plafond.isPresent()
                        ? Math.max(
                        0,
                        hangend + Mth.randomBetweenInclusive(
                                random,
                                -c.maxStalagmiteStalactiteHeightDiff,
                                c.maxStalagmiteStalactiteHeightDiff
                        )
                )
                        : lengte(random, dx, dz, dichtheid, clusterHoogte, c);
            }

            // When the hanging icicle would reach the standing one, a meeting height onderkant is
            // chosen and both are cut to touch, together filling the gap exactly. Floor 60,
            // ceiling 70, hangend 6, staand 5: 64 ≤ 65, laagste 64, hoogste 65, onderkant 64 to
            // 66; 65 gives hangend 5 (y 69 down to 65) and staand 4 (y 61 to 64).
            if (plafond.isPresent() && vloer.isPresent() && plafond.getAsInt() - hangend <= vloer.getAsInt() + staand) {
                final int v = vloer.getAsInt();
                final int p = plafond.getAsInt();
                final int laagste = Math.max(p - hangend, v + 1);
                final int hoogste = Math.min(v + staand, p - 1);
                final int onderkant = Mth.randomBetweenInclusive(random, laagste, hoogste + 1);
                hangend = p - onderkant;
                staand = onderkant - 1 - v;
            }

            // Tips merge on a coin flip, and only when both icicles exist and together fill the
            // column's whole open height, which the step above produces.
            final boolean samen = random.nextBoolean()
                    && hangend > 0
                    && staand > 0
                    && kolom.getHeight().isPresent()
                    && hangend + staand == kolom.getHeight().getAsInt();

            // Hanging icicles start one below the ceiling block and standing ones one above the
            // floor; each still needs a root behind it, so a side whose layer failed on non-cave
            // rock stays bare.
            if (plafond.isPresent()) {
                groeiPegel(niveau, pos.atY(plafond.getAsInt() - 1), Direction.DOWN, hangend, samen);
            }
            if (vloer.isPresent()) {
                groeiPegel(niveau, pos.atY(vloer.getAsInt() + 1), Direction.UP, staand, samen);
            }
        }

        private static int lengte(
                final RandomSource random,
                final int dx,
                final int dz,
                final float dichtheid,
                final int max,
                final DripstoneClusterConfiguration c
        ) {
            // With probability 1 − density the column gets no icicle. Otherwise the mean falls
            // linearly from max/2 at the centre to 0 at the configured Manhattan distance, and a
            // normal sample with the configured deviation is clamped to [0, max] and truncated;
            // max 10 at the centre gives mean 5.
            if (random.nextFloat() > dichtheid) {
                return 0;
            }
            final float gemiddeld = (float) Mth.clampedMap(
                    Math.abs(dx) + Math.abs(dz),
                    0.0,
                    c.maxDistanceFromCenterAffectingHeightBias,
                    max / 2.0,
                    0.0
            );
            return (int) ClampedNormalFloat.sample(random, gemiddeld, c.heightDeviation, 0.0F, max);
        }

        private static void laag(final WorldGenLevel niveau, final BlockPos eerste, final int aantal, final Direction richting) {
            final BlockPos.MutableBlockPos p = eerste.mutable();
            // zetBlok is checked before each step, so the layer stops at the first block that is
            // not cave rock; aantal 0 or less places nothing.
            for (int i = 0; i < aantal && zetBlok(niveau, p); i++) {
                p.move(richting);
            }
        }
    }

    /** Een losse kristalpegel met een kleine voet van kristalpegelblokken. */
    public static class KristalpegelPunt extends Feature<PointedDripstoneConfiguration> {

        public KristalpegelPunt() {
            super(PointedDripstoneConfiguration.CODEC);
        }

        @Override
        public boolean place(final FeaturePlaceContext<PointedDripstoneConfiguration> context) {
            final WorldGenLevel niveau = context.level();
            final BlockPos pos = context.origin();
            final RandomSource random = context.random();
            final PointedDripstoneConfiguration c = context.config();

            // A root may sit above or below the origin; with neither the feature fails, with both
            // a coin flip picks the tip direction, otherwise the tip points away from the single
            // root.
            final boolean boven = isVoet(niveau.getBlockState(pos.above()));
            final boolean onder = isVoet(niveau.getBlockState(pos.below()));
            if (!boven && !onder) {
                return false;
            }

            final Direction punt = boven && onder
                    ? (random.nextBoolean() ? Direction.DOWN : Direction.UP)
                    : (boven ? Direction.DOWN : Direction.UP);

            // Cave rock here is converted and an existing crystal-icicle block stays, so either
            // way the root satisfies groeiPegel's check.
            final BlockPos wortel = pos.relative(punt.getOpposite());
            zetBlok(niveau, wortel);

            // Each horizontal side of the root may independently get a converted neighbour, which
            // may chain on to a second and third block in random directions out of all six; every
            // step converts only cave rock.
            for (final Direction richting : Direction.Plane.HORIZONTAL) {
                if (random.nextFloat() <= c.chanceOfDirectionalSpread) {
                    final BlockPos b2 = wortel.relative(richting);
                    zetBlok(niveau, b2);
                    if (random.nextFloat() <= c.chanceOfSpreadRadius2) {
                        final BlockPos b3 = b2.relative(Direction.getRandom(random));
                        zetBlok(niveau, b3);
                        if (random.nextFloat() <= c.chanceOfSpreadRadius3) {
                            zetBlok(niveau, b3.relative(Direction.getRandom(random)));
                        }
                    }
                }
            }

            // A two-block icicle (FRUSTUM, TIP) needs the block past the origin in tip direction
            // to be empty; otherwise a single TIP goes at the origin.
            final int lengte = random.nextFloat() < c.chanceOfTallerDripstone
                    && leeg(niveau.getBlockState(pos.relative(punt)))
                    ? 2
                    : 1;
            groeiPegel(niveau, pos, punt, lengte, false);
            return true;
        }
    }

    /** Belletjeskristal in grotsteen aan lucht binnen een bol, met trosjes op de vrije kanten. */
    public static class Belletjes extends Feature<NoneFeatureConfiguration> {

        /**
         * Chance that qualifying cave rock becomes bell crystal.
         */
        private static final float KRISTAL_KANS = 0.85F;

        /**
         * Chance per air block in the second pass to try placing a cluster.
         */
        private static final float TROSJE_KANS = 0.2F;

        public Belletjes() {
            super(NoneFeatureConfiguration.CODEC);
        }

        @Override
        public boolean place(final FeaturePlaceContext<NoneFeatureConfiguration> context) {
            final WorldGenLevel niveau = context.level();
            final BlockPos oorsprong = context.origin();
            final RandomSource random = context.random();
            // The origin must be air; water does not count here.
            if (!niveau.getBlockState(oorsprong).isAir()) {
                return false;
            }

            // r is 3 to 5, and each offset gets its own radius jitter in [r − 0.5, r + 0.5), so
            // the sphere edge is rough: for r 4, offset (4, 1, 0) has squared distance 17 and is
            // kept only when rr exceeds about 4.12.
            final int r = 3 + random.nextInt(3);
            final BlockState kristal = OnderWolGrot.BELLETJESKRISTAL.get().defaultBlockState();
            final BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
            int gezet = 0;
            for (int dx = -r; dx <= r; dx++) {
                for (int dy = -r; dy <= r; dy++) {
                    for (int dz = -r; dz <= r; dz++) {
                        final double rr = r + random.nextDouble() - 0.5;
                        if (dx * dx + dy * dy + dz * dz > rr * rr) {
                            continue;
                        }
                        m.setWithOffset(oorsprong, dx, dy, dz);
                        // Only cave rock with at least one air neighbour is converted, so the
                        // crystal coats cave walls instead of filling solid rock.
                        if (grotsteen(niveau.getBlockState(m)) && aanLucht(niveau, m)
                                && random.nextFloat() < KRISTAL_KANS) {
                            niveau.setBlock(m, kristal, Block.UPDATE_CLIENTS);
                            gezet++;
                        }
                    }
                }
            }
            // Without any crystal the cluster pass is skipped and the feature reports failure.
            if (gezet == 0) {
                return false;
            }

            final BlockState trosje = OnderWolGrot.BELLETJESTROSJE.get().defaultBlockState();
            // One block beyond the radius on each side, so air next to the outermost crystals is
            // reached.
            for (int dx = -r - 1; dx <= r + 1; dx++) {
                for (int dy = -r - 1; dy <= r + 1; dy++) {
                    for (int dz = -r - 1; dz <= r + 1; dz++) {
                        m.setWithOffset(oorsprong, dx, dy, dz);
                        if (!niveau.getBlockState(m).isAir() || random.nextFloat() >= TROSJE_KANS) {
                            continue;
                        }
                        // From a random side, stepping through all six by data value modulo 6, the
                        // first bell-crystal neighbour found gets the cluster facing away from it;
                        // bell crystal that was already in the world counts too.
                        Direction d = Direction.getRandom(random);
                        for (int i = 0; i < 6; i++) {
                            if (niveau.getBlockState(m.relative(d)).is(OnderWolGrot.BELLETJESKRISTAL.get())) {
                                niveau.setBlock(m, trosje.setValue(AmethystClusterBlock.FACING, d.getOpposite()), Block.UPDATE_CLIENTS);
                                break;
                            }
                            d = Direction.from3DDataValue((d.get3DDataValue() + 1) % 6);
                        }
                    }
                }
            }
            return true;
        }

        /**
         * True when any of the six neighbours is air; water does not count.
         */
        private static boolean aanLucht(final WorldGenLevel niveau, final BlockPos b) {
            for (final Direction d : Direction.values()) {
                if (niveau.getBlockState(b.relative(d)).isAir()) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Een paar rozenkwarts-druppels tegen grotsteen rond de oorsprong. */
    public static class Druppels extends Feature<NoneFeatureConfiguration> {

        /**
         * Upper bound on positions tried, however many drops are still wanted.
         */
        private static final int POGINGEN = 10;

        public Druppels() {
            super(NoneFeatureConfiguration.CODEC);
        }

        @Override
        public boolean place(final FeaturePlaceContext<NoneFeatureConfiguration> context) {
            final WorldGenLevel niveau = context.level();
            final BlockPos oorsprong = context.origin();
            final RandomSource random = context.random();

            final BlockState druppel = OnderWolGrot.ROZENKWARTS_DRUPPEL.get().defaultBlockState();
            final BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
            boolean iets = false;
            // 2 to 5 drops are wanted; the loop ends when all are placed or after POGINGEN tries,
            // so fewer may appear.
            int aantal = 2 + random.nextInt(4);

            for (int i = 0; i < POGINGEN && aantal > 0; i++) {
                // Offsets span 5 × 3 × 5 blocks around the origin; a filled position, including
                // one taken by an earlier drop, is skipped.
                m.setWithOffset(
                        oorsprong,
                        random.nextInt(5) - 2,
                        random.nextInt(3) - 1,
                        random.nextInt(5) - 2
                );
                if (!niveau.getBlockState(m).isAir()) {
                    continue;
                }
                // Twee op de drie druppels hangen aan het plafond; de rest kleeft aan een zijwand.
                final Direction d = random.nextInt(3) > 0 ? Direction.UP : Direction.Plane.HORIZONTAL.getRandomDirection(random);
                // achter is the block the drop hangs from (the one above for UP); it must be cave
                // rock with a sturdy face toward the drop, and the drop faces away from it, so a
                // ceiling drop faces DOWN.
                final BlockPos achter = m.relative(d);
                final BlockState steen = niveau.getBlockState(achter);
                if (!grotsteen(steen) || !steen.isFaceSturdy(niveau, achter, d.getOpposite())) {
                    continue;
                }
                niveau.setBlock(
                        m,
                        druppel.setValue(AmethystClusterBlock.FACING, d.getOpposite()),
                        Block.UPDATE_CLIENTS
                );
                iets = true;
                aantal--;
            }
            // True when at least one drop was placed.
            return iets;
        }
    }

    private OnderWolGrotWorldgen() {
    }
}
