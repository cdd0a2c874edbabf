/*
 * Fills broad, soft-edged pools of the KAAS_SAUS block into air between heights BODEM_Y and
 * SAUS_Y. sausgebied decides per column from seed-based simplex noise, cached in static fields and
 * rebuilt only when the seed changes; Sauszee walks every column of the origin's chunk, asks
 * sausgebied, and fills each chosen column.
 */
package nl.qualero.guhs.feature.onderwol;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

import nl.qualero.guhs.registry.ModBlocks;

public final class OnderWolWorldgen {
    /** Hoogste blok dat met kaassaus gevuld wordt. */
    public static final int SAUS_Y = 10;
    /** Laagste blok dat met kaassaus gevuld wordt. */
    public static final int BODEM_Y = 5;

    /**
     * Block coordinates are divided by this before sampling, so one noise wave spans hundreds of
     * blocks and pools stay large.
     */
    private static final double SAUS_SCHAAL = 320;
    /**
     * Only noise values above this make a column sauce; raising it shrinks the pools.
     */
    private static final double SAUS_DREMPEL = 0.38;
    /**
     * Shared by all calls; rebuilt whenever sausZaad no longer matches the requested seed.
     */
    private static volatile SimplexNoise sausRuis;
    private static volatile long sausZaad;

    /**
     * {@code true} als op deze kolom kaassaus komt. Grootschalige zachte ruis:
     * grote plassen, geen spikkels. De ruis wordt per zaad opnieuw aangemaakt.
     */
    public static boolean sausgebied(long zaad, int x, int z) {
        SimplexNoise n = sausRuis;
        if (n == null || sausZaad != zaad) {
            // The same world seed always gives the same noise, so neighbouring chunks agree on
            // pool edges.
            n = new SimplexNoise(new LegacyRandomSource(zaad ^ 0x5A055A05L));
            sausRuis = n;
            sausZaad = zaad;
        }
        return n.getValue(x / SAUS_SCHAAL, z / SAUS_SCHAAL) > SAUS_DREMPEL;
    }

    /**
     * Vult in het sausgebied van de chunk alle lucht tussen {@link #BODEM_Y} en
     * {@link #SAUS_Y} met kaassaus.
     */
    public static class Sauszee extends Feature<NoneFeatureConfiguration> {
        public Sauszee() { super(NoneFeatureConfiguration.CODEC); }

        @Override
        public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
            WorldGenLevel level = context.level();
            long zaad = level.getSeed();
            // Clearing the low four bits rounds down to the chunk corner, e.g. 37 becomes 32 and
            // -5 becomes -16.
            int x0 = context.origin().getX() & ~15;
            int z0 = context.origin().getZ() & ~15;
            BlockState saus = ModBlocks.KAAS_SAUS.get().defaultBlockState();
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            boolean iets = false;
            for (int dx = 0; dx < 16; dx++) {
                for (int dz = 0; dz < 16; dz++) {
                    if (!sausgebied(zaad, x0 + dx, z0 + dz)) continue;
                    for (int y = BODEM_Y; y <= SAUS_Y; y++) {
                        p.set(x0 + dx, y, z0 + dz);
                        // Only air is replaced, so existing stone and caves walls keep their
                        // blocks.
                        if (level.getBlockState(p).isAir()) {
                            level.setBlock(p, saus, Block.UPDATE_CLIENTS);
                            iets = true;
                        }
                    }
                }
            }
            // Reports success only when at least one block was placed.
            return iets;
        }
    }

    private OnderWolWorldgen() {}
}
