/*
 * Supplies a surface rule that chooses the mod's layer blocks by height: knuffelnaad at the
 * bottom, then guh_kristalsteen, knuffelsteen (with wool, terracotta stripes and roze_knuffelsteen
 * mixed in) and viltsteen up to per-column boundaries. apply builds a fresh Regel per surface
 * context. Regel recomputes column boundaries only when x or z changes and cell corners only when
 * the 16×16 cell changes, so call order affects only how often work is redone. Boundaries move
 * with a wave noise and with the interpolated preliminary surface relative to REF, and a
 * positional hash makes ragged transitions without a random generator.
 */
package nl.qualero.guhs.feature.onderwol;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

import nl.qualero.guhs.Guhs;

import org.jspecify.annotations.Nullable;

/**
 * Surface-regel voor de steenlagen van de onderwol: een naad onderaan, daarboven kristalsteen,
 * knuffelsteen en viltsteen, met grenzen die meegolven met ruis en de voorlopige bodemhoogte.
 */
public record OnderWolLagen() implements SurfaceRules.RuleSource {

    /**
     * The record has no fields, so the codec reads and writes no data.
     */
    public static final MapCodec<OnderWolLagen> DATA_CODEC = MapCodec.unit(OnderWolLagen::new);

    public static final KeyDispatchDataCodec<OnderWolLagen> CODEC = KeyDispatchDataCodec.of(DATA_CODEC);

    /** Referentiehoogte waartegen de voorlopige bodem wordt gemeten. */
    private static final int REF = 72;

    /**
     * Noise parameter keys in the mod namespace, turned into noise instances per Regel from the
     * context's random state.
     */
    private static final ResourceKey<NormalNoise.NoiseParameters> GOLF = ruis("onderwol_golf");

    private static final ResourceKey<NormalNoise.NoiseParameters> ROZE = ruis("onderwol_roze");

    private static final ResourceKey<NormalNoise.NoiseParameters> WOLBEL = ruis("onderwol_wolbel");

    private static final ResourceKey<NormalNoise.NoiseParameters> KAAL = ruis("onderwol_kaal");

    private static final ResourceKey<NormalNoise.NoiseParameters> STREEP = ruis("onderwol_streep");

    private static ResourceKey<NormalNoise.NoiseParameters> ruis(final String naam) {
        return ResourceKey.create(Registries.NOISE, Guhs.id(naam));
    }

    @Override
    public KeyDispatchDataCodec<? extends SurfaceRules.RuleSource> codec() {
        return CODEC;
    }

    @Override
    public SurfaceRules.SurfaceRule apply(final SurfaceRules.Context context) {
        return new Regel(context);
    }

    /** Haalt de standaardstaat van een eigen blok op via de registry. */
    private static BlockState blok(final String id) {
        // Called for each block field of every new Regel.
        return BuiltInRegistries.BLOCK.getValue(Guhs.id(id)).defaultBlockState();
    }

    /** De regel per positie; kolom- en celwaarden worden gecachet tot x/z verandert. */
    private static final class Regel implements SurfaceRules.SurfaceRule {

        private final ChunkAccess chunk;

        private final NoiseChunk noiseChunk;

        private final NormalNoise golf;

        private final NormalNoise roze;

        private final NormalNoise wolbel;

        private final NormalNoise kaal;

        private final NormalNoise streep;

        private final BlockState naad = blok("knuffelnaad");

        private final BlockState kristal = blok("guh_kristalsteen");

        private final BlockState knuffel = blok("knuffelsteen");

        private final BlockState rozeKnuffel = blok("roze_knuffelsteen");

        private final BlockState vilt = blok("viltsteen");

        private static final BlockState[] WOL = {
                Blocks.PINK_WOOL.defaultBlockState(),
                Blocks.MAGENTA_WOOL.defaultBlockState()
        };

        private static final BlockState[] STREPEN = {
                Blocks.PINK_TERRACOTTA.defaultBlockState(),
                Blocks.MAGENTA_TERRACOTTA.defaultBlockState(),
                Blocks.WHITE_TERRACOTTA.defaultBlockState()
        };

        /**
         * Packed x/z of the column whose values are cached; Long.MIN_VALUE marks nothing cached
         * yet.
         */
        private long kolom = Long.MIN_VALUE;

        /**
         * Packed cell coordinates of the cached corners, with the same sentinel.
         */
        private long cel = Long.MIN_VALUE;

        /**
         * Preliminary surface heights at the cell corners in Mth.lerp2 order: (x0, z0), (x1, z0),
         * (x0, z1), (x1, z1).
         */
        private final int[] hoeken = new int[4];

        private int top;

        private int minDiepte;

        private int golfY;

        private int bVilt;

        private int bKnuffel;

        private int bKristal;

        private boolean strepen;

        Regel(final SurfaceRules.Context c) {
            this.chunk = c.chunk;
            this.noiseChunk = c.noiseChunk;
            this.golf = c.randomState.getOrCreateNoise(GOLF);
            this.roze = c.randomState.getOrCreateNoise(ROZE);
            this.wolbel = c.randomState.getOrCreateNoise(WOLBEL);
            this.kaal = c.randomState.getOrCreateNoise(KAAL);
            this.streep = c.randomState.getOrCreateNoise(STREEP);
        }

        @Override
        @Nullable
        public BlockState tryApply(final int x, final int y, final int z) {
            // x fills the upper 32 bits and z, masked to stay unsigned, the lower, so a negative z
            // cannot spill into x.
            final long k = ((long) x << 32) | (z & 0xFFFFFFFFL);
            if (k != this.kolom) {
                this.kolom = k;
                this.kolom(x, z);
            }
            // The seam chance for y 3, 4 and 5 is 0.75, 0.5 and 0.25; this runs before the depth
            // check, so the seam appears even right under a low surface.
            if (y < 3 || (y < 6 && kans(x, y, z, 1) < (6 - y) / 4.0)) {
                // Naad onderaan, met een rafelige overgang tot y=6.
                return this.naad;
            }
            // Vlak onder het oppervlak blijft de bestaande steen staan.
            if (this.top - y < this.minDiepte) {
                // null means this rule does not match, leaving the block to other rules.
                return null;
            }
            // Checked from the lowest layer up; kolom keeps boundaries at least 8 apart, so each
            // ragged band stays in its own range, and each layer's salt rolls its band
            // independently.
            if (this.onder(this.bKristal, x, y, z, 2)) {
                return this.kristal;
            }
            if (this.onder(this.bKnuffel, x, y, z, 3)) {
                return this.knuffelsteen(x, y, z);
            }
            if (this.onder(this.bVilt, x, y, z, 4)) {
                return this.vilt;
            }
            return null;
        }

        /** Onder grens `b`, met een overgang van drie blokken waarin de kans afneemt. */
        private static boolean onder(
                final int b,
                final int x,
                final int y,
                final int z,
                final int zout
        ) {
            // Always true up to y = b − 2, chance 2/3 at b − 1 and 1/3 at b, never above; for b 64
            // that is certain up to 62, 2/3 at 63, 1/3 at 64.
            return y < b - 2 || (y < b + 1 && kans(x, y, z, zout) < (b + 1 - y) / 3.0);
        }

        /** Knuffelsteen met wolbellen, terracotta-strepen en roze vlekken. */
        private BlockState knuffelsteen(final int x, final int y, final int z) {
            // Wool pockets beat stripes, which beat pink; stretching y by 1.5 squeezes the pockets
            // vertically, and the hash splits them 70% pink and 30% magenta wool.
            if (this.wolbel.getValue(x, y * 1.5, z) > 0.55) {
                return WOL[kans(x, y, z, 5) < 0.7 ? 0 : 1];
            }
            // One-block stripes every 9 blocks, shifted by the column's golfY and cycling through
            // three terracottas: golfY −2 and y 20 give s 18, index 2, white; floorMod and
            // floorDiv keep negative s in range.
            final int s = y + this.golfY;
            if (this.strepen && Math.floorMod(s, 9) == 0) {
                return STREPEN[Math.floorMod(Math.floorDiv(s, 9), STREPEN.length)];
            }
            // Only a thin band around the zero crossing of the roze noise, with y tripled,
            // qualifies, which gives thin sheets.
            if (Math.abs(this.roze.getValue(x, y * 3.0, z)) < 0.07) {
                return this.rozeKnuffel;
            }
            return this.knuffel;
        }

        /** Berekent per kolom de laaggrenzen en de minimale diepte onder het oppervlak. */
        private void kolom(final int x, final int z) {
            this.top = this.chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
            // p is the interpolated preliminary surface minus REF. For p 20 and golfY 2: bVilt 64
            // + 2 + 7 = 73, bKnuffel min(40 + 2 + 5, 65) = 47, bKristal min(20 + 1 + 2, 39) = 23;
            // golfY / 2 truncates toward zero.
            final double p = this.voorlopig(x, z) - REF;
            this.golfY = Mth.clamp((int) Math.round(this.golf.getValue(x, 0.0, z) * 8.0), -4, 4);
            this.bVilt = 64 + this.golfY + Mth.clamp((int) Math.round(p * 0.35), -10, 12);
            this.bKnuffel = Math.min(40 + this.golfY + Mth.clamp((int) Math.round(p * 0.25), -8, 8), this.bVilt - 8);
            this.bKristal = Math.min(20 + this.golfY / 2 + Mth.clamp((int) Math.round(p * 0.12), -4, 4), this.bKnuffel - 8);
            // The column hash gives a minimum depth of 3 to 5 blocks.
            this.minDiepte = 3 + (int) (kans(x, 0, z, 6) * 3.0);
            // Bare spots occur only where the surface lies below bVilt + 3.
            if (this.top < this.bVilt + 3 && this.kaal.getValue(x, 0.0, z) > 0.45) {
                // Kale plekken: de lagen reiken hier tot aan het oppervlak.
                this.minDiepte = 0;
            }
            this.strepen = this.streep.getValue(x, 0.0, z) > 0.0;
        }

        /** Voorlopige bodemhoogte, bilineair geïnterpoleerd tussen de hoeken van de 16×16-cel. */
        private double voorlopig(final int x, final int z) {
            // >> 4 rounds down for negatives too, so x −1 lies in cell −1 at fraction 15/16;
            // fractions run from 0 to 15/16 and never reach the next corner.
            final int cx = x >> 4;
            final int cz = z >> 4;
            final long c = ((long) cx << 32) | (cz & 0xFFFFFFFFL);
            if (c != this.cel) {
                this.cel = c;
                this.hoeken[0] = this.noiseChunk.preliminarySurfaceLevel(cx << 4, cz << 4);
                this.hoeken[1] = this.noiseChunk.preliminarySurfaceLevel((cx + 1) << 4, cz << 4);
                this.hoeken[2] = this.noiseChunk.preliminarySurfaceLevel(cx << 4, (cz + 1) << 4);
                this.hoeken[3] = this.noiseChunk.preliminarySurfaceLevel((cx + 1) << 4, (cz + 1) << 4);
            }
            return Mth.lerp2(
                    (x & 15) / 16.0,
                    (z & 15) / 16.0,
                    this.hoeken[0], this.hoeken[1], this.hoeken[2], this.hoeken[3]
            );
        }

        /** Positionele hash naar [0, 1), zonder `Random`. */
        private static double kans(final int x, final int y, final int z, final int zout) {
            // Deterministic per position and salt; by precedence zout is multiplied before the
            // XOR, and the shifts and multiplies mix the bits before the top 53 bits are scaled
            // into [0, 1).
            long h = Mth.getSeed(x, y, z) ^ zout * -7046029254386353131L;
            h ^= h >>> 33;
            h *= -49064778989728563L;
            h ^= h >>> 33;
            return (h >>> 11) * 0x1.0p-53;
        }
    }
}
