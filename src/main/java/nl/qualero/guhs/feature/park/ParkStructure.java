/*
 * Decides where a park may stand and builds its layout. The terrain around the chunk middle is
 * first checked for water and slope. Then up to pogingen jigsaw layouts are built from the start
 * pool, each with its own seeded random, and the first one that holds every required template
 * exactly once is kept. That layout is passed to Uitkijktoren.schik, its terrain-matching pieces
 * get boxes grown to cover the ground, and it is claimed through BouwRuimte. After placement,
 * afterPlace sorts the pieces near the chunk into path and fixed boxes for ParkPaden.effen.
 */
package nl.qualero.guhs.feature.park;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.pools.DimensionPadding;
import net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.pools.alias.PoolAliasLookup;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;

import nl.qualero.guhs.feature.knus.PleinSlot;
import nl.qualero.guhs.feature.park.plek.Uitkijktoren;
import nl.qualero.guhs.world.BouwRuimte;

/**
 * Het knabbelpark: een eigen {@link Structure} die de pools rechtstreeks met
 * {@link JigsawPlacement} plaatst. Vooraf wordt op droogte en vlakheid gecontroleerd,
 * na het plaatsen worden de paden geëffend.
 */
public class ParkStructure extends Structure implements BouwRuimte.Ruimte {

    /**
     * The fields must stay in the same order as the constructor parameters. Values outside an
     * intRange fail decoding instead of being clamped. A missing voorrang stays empty and falls
     * back to keepClear.
     */
    public static final MapCodec<ParkStructure> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
        settingsCodec(instance),
        StructureTemplatePool.CODEC.fieldOf("start_pool").forGetter(s -> s.startPool),
        Codec.intRange(1, 20).fieldOf("size").forGetter(s -> s.size),
        Codec.intRange(16, 116).fieldOf("max_distance_from_center").forGetter(s -> s.maxDistance),
        // checkRadius=0 schakelt de vlakheidscheck uit
        Codec.intRange(0, 128).optionalFieldOf("check_radius", 40).forGetter(s -> s.checkRadius),
        Codec.intRange(0, 128).optionalFieldOf("max_height_difference", 14).forGetter(s -> s.maxHeightDifference),
        // templates die precies een keer in de indeling moeten zitten
        Identifier.CODEC.listOf().optionalFieldOf("verplicht", List.of()).forGetter(s -> s.verplicht),
        // aantal indelingen dat geprobeerd wordt tot er een compleet is
        Codec.intRange(1, 32).optionalFieldOf("pogingen", 8).forGetter(s -> s.pogingen),
        Codec.INT.optionalFieldOf("keep_clear", 0).forGetter(s -> s.keepClear),
        Codec.INT.optionalFieldOf("voorrang").forGetter(s -> s.voorrang)
    ).apply(instance, ParkStructure::new));

    private final Holder<StructureTemplatePool> startPool;
    private final int size;
    private final int maxDistance;
    private final int checkRadius;
    private final int maxHeightDifference;
    private final List<Identifier> verplicht;
    private final int pogingen;
    private final int keepClear;
    private final Optional<Integer> voorrang;

    public ParkStructure(StructureSettings settings, Holder<StructureTemplatePool> startPool, int size,
                         int maxDistance, int checkRadius, int maxHeightDifference, List<Identifier> verplicht,
                         int pogingen, int keepClear, Optional<Integer> voorrang) {
        super(settings);
        this.startPool = startPool;
        this.size = size;
        this.maxDistance = maxDistance;
        this.checkRadius = checkRadius;
        this.maxHeightDifference = maxHeightDifference;
        // List.copyOf gives an unmodifiable list, so callers of verplicht() cannot change which
        // templates are required.
        this.verplicht = List.copyOf(verplicht);
        this.pogingen = pogingen;
        this.keepClear = keepClear;
        this.voorrang = voorrang;
    }

    public List<Identifier> verplicht() {
        return verplicht;
    }

    @Override
    public int keepClear() {
        return keepClear;
    }

    @Override
    public int voorrang() {
        // geen opgave: gelijk aan keepClear
        return voorrang.orElse(keepClear);
    }

    @Override
    public StructureType<?> type() {
        return ParkFeature.KNABBELPARK_TYPE.get();
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        ChunkPos chunkPos = context.chunkPos();

        // The terrain is checked before any jigsaw layout is built, so a rejected chunk costs only
        // the height samples. With checkRadius 0, vlakFactor is never asked and the check passes
        // anyway.
        if (!droogEnGlooiend(context.chunkGenerator(), context.randomState(), context.heightAccessor(), chunkPos,
                checkRadius > 0 ? BouwRuimte.vlakFactor(context, this) : 1)) {
            return Optional.empty();
        }
        Optional<Layout> layout = layout(context);
        // The claim is only made for a complete layout, and its result is returned as it comes.
        return layout.isEmpty() ? Optional.empty() : BouwRuimte.claim(context, this, Optional.of(layout.get().stub()));
    }

    /** De indeling, zonder claim, met de poging waarin ze gevonden is. */
    public record Layout(GenerationStub stub, int poging) {}

    public Optional<Layout> layout(GenerationContext context) {
        ChunkPos chunkPos = context.chunkPos();
        // Each attempt builds a whole new layout. The loop stops at the first complete one.
        for (int poging = 0; poging < pogingen; poging++) {
            WorldgenRandom random;
            if (poging == 0) {
                // de eerste poging gebruikt de gewone random van de context
                random = context.random();
            } else {
                // Later attempts get a fresh random seeded from the world seed, the attempt number
                // and the chunk, so the same chunk gives the same layouts in every run.
                random = new WorldgenRandom(new LegacyRandomSource(0));
                random.setLargeFeatureSeed(context.seed() + 25214903917L * poging, chunkPos.x(), chunkPos.z());
            }
            // zelfde context, andere random
            GenerationContext ctx = new GenerationContext(context.registryAccess(), context.chunkGenerator(),
                    context.biomeSource(), context.randomState(), context.structureTemplateManager(), random,
                    context.seed(), chunkPos, context.heightAccessor(), context.validBiome());
            // The start sits at the chunk middle with y 0, projected onto WORLD_SURFACE_WG. Pieces
            // may reach maxDistance blocks sideways and 32 more vertically.
            Optional<GenerationStub> stub = JigsawPlacement.addPieces(ctx, startPool, Optional.empty(), size,
                    new BlockPos(chunkPos.getMiddleBlockX(), 0, chunkPos.getMiddleBlockZ()), false,
                    Optional.of(Heightmap.Types.WORLD_SURFACE_WG), new JigsawStructure.MaxDistance(maxDistance, maxDistance + 32),
                    PoolAliasLookup.EMPTY, DimensionPadding.ZERO, LiquidSettings.IGNORE_WATERLOGGING);
            // A failed placement does not end the search; the next attempt is tried.
            if (stub.isEmpty()) {
                continue;
            }
            StructurePiecesBuilder builder = stub.get().getPiecesBuilder();
            // A layout missing a required template, or holding one twice, is thrown away before
            // any changes are made to it.
            if (builder.isEmpty() || !compleet(builder.build())) {
                continue;
            }
            // The tower is arranged with the same random as its attempt, so the result stays
            // repeatable.
            Uitkijktoren.schik(builder, context.structureTemplateManager(), random);
            groeiPaden(builder.build(), context.chunkGenerator(), context.heightAccessor(), context.randomState());
            // The layout keeps the builder and the attempt number, which says which seed produced
            // it.
            return Optional.of(new Layout(new GenerationStub(stub.get().position(), Either.right(builder)), poging));
        }
        // All attempts failed, so no park is placed in this chunk.
        return Optional.empty();
    }

    /** Elk verplicht template zit precies een keer in de indeling. */
    public boolean compleet(PiecesContainer pieces) {
        // Templates not in verplicht may appear any number of times, and an empty verplicht always
        // passes. Example: verplicht [A, B] with counts A=1, B=2 gives false.
        Map<Identifier, Integer> aantal = tel(pieces);
        for (Identifier id : verplicht) {
            if (aantal.getOrDefault(id, 0) != 1) {
                return false;
            }
        }
        return true;
    }

    /** Hoe vaak elk template in deze indeling voorkomt. */
    public static Map<Identifier, Integer> tel(PiecesContainer pieces) {
        Map<Identifier, Integer> aantal = new HashMap<>();
        for (StructurePiece stuk : pieces.pieces()) {
            Identifier id = PleinSlot.template(stuk);
            // Pieces for which PleinSlot.template gives null are not counted.
            if (id != null) aantal.merge(id, 1, Integer::sum);
        }
        return aantal;
    }

    /** Rond het midden: geen water en vlak genoeg voor 't park. */
    public boolean droogEnGlooiend(ChunkGenerator generator, RandomState random, LevelHeightAccessor height,
                                   ChunkPos chunkPos, int factor) {
        // A radius of 0 turns off both the water check and the slope check.
        if (checkRadius <= 0) {
            return true;
        }
        int x0 = chunkPos.getMiddleBlockX();
        int z0 = chunkPos.getMiddleBlockZ();
        // A factor below 1 counts as 1. Example: 14 × 2 allows a spread of 28 blocks.
        int toegestaan = maxHeightDifference * Math.max(1, factor);
        int laag = Integer.MAX_VALUE;
        int hoog = Integer.MIN_VALUE;
        // The 5×5 grid runs from −checkRadius to +checkRadius around the middle. The product is
        // divided only after multiplying. Radius 40 gives offsets −40, −20, 0, 20, 40; radius 41
        // gives 20 and 41 on the positive side.
        for (int i = -2; i <= 2; i++) {
            for (int j = -2; j <= 2; j++) {
                int x = x0 + i * checkRadius / 2;
                int z = z0 + j * checkRadius / 2;
                int top = generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, height, random);
                // The two heightmaps differ where fluid lies above the ground, because only the
                // surface map counts it.
                if (top != generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, height, random)) {
                    return false; // water boven de bodem: geen park
                }
                laag = Math.min(laag, top);
                hoog = Math.max(hoog, top);
                // The spread is tested after every sample, so a steep chunk is rejected as soon as
                // it shows.
                if (hoog - laag > toegestaan) {
                    return false; // te groot hoogteverschil
                }
            }
        }
        return true;
    }

    /**
     * De {@code TERRAIN_MATCHING}-stukken (de paden) krijgen een doosje dat het terrein
     * eronder omvat, gemeten op een raster van 3x3 punten.
     */
    static void groeiPaden(PiecesContainer pieces, ChunkGenerator generator, LevelHeightAccessor height, RandomState random) {
        // Only pool pieces with terrain-matching projection are grown; all other pieces keep their
        // boxes.
        for (StructurePiece stuk : pieces.pieces()) {
            if (!(stuk instanceof PoolElementStructurePiece ingots)
                    || ingots.getElement().getProjection() != StructureTemplatePool.Projection.TERRAIN_MATCHING) {
                continue;
            }
            BoundingBox box = stuk.getBoundingBox();
            int x0 = box.minX();
            int x1 = box.maxX();
            int z0 = box.minZ();
            int z1 = box.maxZ();
            int laag = Integer.MAX_VALUE;
            int hoog = Integer.MIN_VALUE;
            // The box is sampled at its two edges and its middle on each axis. Example: x from 10
            // to 20 samples 10, 15 and 20.
            int[] xs = {x0, (x0 + x1) / 2, x1};
            int[] zs = {z0, (z0 + z1) / 2, z1};
            for (int x : xs) {
                for (int z : zs) {
                    // The heightmap gives the first free y, so subtracting 1 gives the top block
                    // of the ground.
                    int y = generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, height, random) - 1;
                    laag = Math.min(laag, y);
                    hoog = Math.max(hoog, y);
                }
            }
            // 2 onder het laagste en 5 boven het hoogste gemeten punt
            box.encapsulate(new BlockPos(x0, laag - 2, z0));
            box.encapsulate(new BlockPos(x1, hoog + 5, z1));
        }
    }

    /** Na het plaatsen: de paden in en rond deze chunk effenen, met de vaste stukken ernaast. */
    @Override
    public void afterPlace(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                           RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, PiecesContainer pieces) {
        // afterPlace runs once per chunk being placed. Only pieces whose box touches the chunk, or
        // lies within one block of it, are passed on, so paths just beside the chunk are included.
        List<BoundingBox> paden = new ArrayList<>();
        List<BoundingBox> vast = new ArrayList<>();
        for (StructurePiece stuk : pieces.pieces()) {
            // Pieces that are not pool pieces are left out of both lists.
            if (stuk instanceof PoolElementStructurePiece p && stuk.getBoundingBox().intersects(chunkBox.inflatedBy(1))) {
                (p.getElement().getProjection() == StructureTemplatePool.Projection.TERRAIN_MATCHING ? paden : vast)
                    .add(stuk.getBoundingBox());
            }
        }
        // Paths and fixed pieces are handed over together with the chunk box, which limits the
        // work to this chunk.
        ParkPaden.effen(level, chunkBox, paden, vast);
    }
}
