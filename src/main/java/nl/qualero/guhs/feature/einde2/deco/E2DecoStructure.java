package nl.qualero.guhs.feature.einde2.deco;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.QuartPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

import nl.qualero.guhs.world.BouwRuimte;

/**
 * Deco-bouwsel: wikkelt een bestaande jigsaw-structure ({@code jigsaw}) in
 * en bewaakt alleen de poort. Het bouwsel mag er komen als de chunk ver
 * genoeg van de oorsprong ligt ({@code min_distance}), het bioom klopt, de
 * grond minstens {@code min_surface_y} haalt en ALLE negen controlepunten
 * van de footprint binnen een hoogteverschil van {@code max_verschil}
 * blokken liggen. Daarna claimt het zijn ruimte via {@link BouwRuimte}.
 */
public class E2DecoStructure extends Structure implements BouwRuimte.Ruimte {
    /**
     * keep_clear defaults to 0 when absent; voorrang stays empty when absent, and voorrang() then
     * falls back to keep_clear.
     */
    public static final MapCodec<E2DecoStructure> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Structure.settingsCodec(i),
            Structure.DIRECT_CODEC.fieldOf("jigsaw").forGetter(s -> s.jigsaw),
            Codec.INT.fieldOf("min_distance").forGetter(s -> s.minDistance),
            Codec.INT.fieldOf("min_surface_y").forGetter(s -> s.minSurfaceY),
            Codec.INT.fieldOf("max_verschil").forGetter(s -> s.maxVerschil),
            Codec.INT.optionalFieldOf("keep_clear", 0).forGetter(s -> s.keepClear),
            Codec.INT.optionalFieldOf("voorrang").forGetter(s -> s.voorrang)
    ).apply(i, E2DecoStructure::new));

    private final Structure jigsaw;
    private final int minDistance;
    private final int minSurfaceY;
    private final int maxVerschil;
    private final int keepClear;
    private final Optional<Integer> voorrang;

    public E2DecoStructure(StructureSettings settings, Structure jigsaw, int minDistance,
                           int minSurfaceY, int maxVerschil, int keepClear,
                           Optional<Integer> voorrang) {
        super(settings);
        this.jigsaw = jigsaw;
        this.minDistance = minDistance;
        this.minSurfaceY = minSurfaceY;
        this.maxVerschil = maxVerschil;
        this.keepClear = keepClear;
        this.voorrang = voorrang;
    }

    @Override
    public int keepClear() {
        return this.keepClear;
    }

    @Override
    public int voorrang() {
        // Without an explicit voorrang, the keep_clear value doubles as the priority.
        return this.voorrang.orElse(this.keepClear);
    }

    public int maxVerschil() {
        return this.maxVerschil;
    }

    public int minSurfaceY() {
        return this.minSurfaceY;
    }

    /** De negen controlepunten van een footprint: het hart, de vier
     *  randmidden en de vier (iets naar binnen getrokken) hoeken. */
    public static int[][] punten(BoundingBox doos) {
        // Integer midpoint: minX 0 and maxX 15 give 7.
        int mx = (doos.minX() + doos.maxX()) / 2;
        int mz = (doos.minZ() + doos.maxZ()) / 2;
        // Twee blokken binnen de rand, minstens 1.
        int rx = Math.max(1, doos.getXSpan() / 2 - 2);
        int rz = Math.max(1, doos.getZSpan() / 2 - 2);
        int[][] uit = new int[9][];
        int n = 0;
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                // Hoeken iets naar binnen.
                double f = (i != 0 && j != 0) ? 0.75 : 1.0;
                // The loop runs i outer and j inner, so index 4 is always the centre point.
                uit[n++] = new int[]{mx + (int) Math.round(i * rx * f), mz + (int) Math.round(j * rz * f)};
            }
        }
        return uit;
    }

    private static int grond(GenerationContext context, int x, int z) {
        return context.chunkGenerator().getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                context.heightAccessor(), context.randomState());
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        ChunkPos chunk = context.chunkPos();
        long x = chunk.getMinBlockX(), z = chunk.getMinBlockZ();
        // Widened to long so squaring far coordinates cannot overflow int. The distance is
        // measured from the chunk's minimum corner and compared squared, avoiding a square root.
        if (x * x + z * z < (long) minDistance * minDistance) return Optional.empty();
        // The biome is sampled once at the chunk corner, at block height 64.
        if (!context.validBiome().test(context.chunkGenerator().getBiomeSource()
                .getNoiseBiome(QuartPos.fromBlock((int) x), QuartPos.fromBlock(64), QuartPos.fromBlock((int) z),
                        context.randomState().sampler()))) {
            return Optional.empty();
        }
        // This cheap corner check runs before the jigsaw placement, which costs more.
        if (grond(context, (int) x, (int) z) < minSurfaceY) return Optional.empty();

        Optional<GenerationStub> stub = jigsaw.findValidGenerationPoint(context);
        // The jigsaw's own refusal is passed on unchanged.
        if (stub.isEmpty()) return stub;
        StructurePiecesBuilder builder = stub.get().getPiecesBuilder();
        // An empty builder has no usable bounding box for the footprint check.
        if (builder.isEmpty()) return Optional.empty();

        // Elk controlepunt moet hoog genoeg liggen, en samen mogen ze niet
        // meer dan max_verschil in hoogte uiteenlopen.
        int laag = Integer.MAX_VALUE;
        int hoog = Integer.MIN_VALUE;
        for (int[] p : punten(builder.getBoundingBox())) {
            int h = grond(context, p[0], p[1]);
            laag = Math.min(laag, h);
            hoog = Math.max(hoog, h);
            if (h < minSurfaceY || hoog - laag > maxVerschil) {
                return Optional.empty();
            }
        }

        // Ruimte claimen via BouwRuimte.
        return BouwRuimte.claim(context, this, Optional.of(new GenerationStub(stub.get().position(),
                Either.right(builder))));
    }

    @Override
    public StructureType<?> type() {
        return E2DecoFeature.BOUWSEL.get();
    }
}
