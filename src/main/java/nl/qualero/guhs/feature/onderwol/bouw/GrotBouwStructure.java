package nl.qualero.guhs.feature.onderwol.bouw;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.JigsawBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pools.DimensionPadding;
import net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.pools.alias.PoolAliasLookup;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jspecify.annotations.Nullable;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.onderwol.OnderWolWorldgen;
import nl.qualero.guhs.world.BouwRuimte;
import nl.qualero.guhs.world.ZoekHoogte;

/**
 * Jigsaw-bouw op een grotvloer onder het oppervlak, met optioneel een grotzaal
 * rond de stukken en een toeristenhut aan het oppervlak met een schacht ernaartoe.
 *
 * <p>Met een gewenste hut worden meerdere pogingspunten geprobeerd; het eerste
 * punt waar de hut past wint. Anders geldt het eerste punt waar de bouw past.</p>
 */
public class GrotBouwStructure extends Structure implements BouwRuimte.Ruimte {
    /** Naam van het jigsaw-blok in de bouw waar de schacht begint. */
    public static final Identifier INGANG = Guhs.id("grot_ingang");
    /** Naam van het jigsaw-blok in de hut waar de schacht eindigt; ook de startnaam van de hut. */
    public static final Identifier INGANG_BOVEN = Guhs.id("grot_ingang_boven");

    /** Vrije lucht boven een grotvloer. */
    public static final int HOOFDRUIMTE = 5;
    /** De onderkant van de bouw moet boven dit niveau liggen. */
    public static final int BODEM = HOOFDRUIMTE + 3;
    /** Eerste niveau boven de kaassaus. */
    public static final int SAUS_TOT = OnderWolWorldgen.SAUS_Y + 1;
    public static final int VERTICAAL = 16;
    /** Hoogteverschil dat rond de hutplek mag voorkomen. */
    public static final int HUT_VLAK = 3;
    /** Factor op de hutkans als de ingang niet verplicht is. */
    public static final float HUT_FACTOR = 0.5F;

    /** Biomen waar geen hut aan het oppervlak komt. */
    public static final TagKey<Biome> GEEN_HUT = TagKey.create(Registries.BIOME, Guhs.id("onderwol/geen_ingang_hut"));
    /** Verspringing van de pogingspunten. */
    public static final int SCHUIF = 8;

    /**
     * Verschuivingen van de pogingspunten ten opzichte van het chunkmidden, in
     * de volgorde waarin ze geprobeerd worden.
     */
    static final int[][] SCHUIVEN = {{0, 0}, {8, 0}, {-8, 0}, {0, 8}, {0, -8},
            {8, 8}, {-8, -8}, {8, -8}, {-8, 8}};

    /**
     * Een grotzaal rond de bouw: om het eerste stuk, of om alle stukken.
     *
     * @param rand extra halve breedte bovenop de halve breedte van het stuk
     * @param boven aantal blokken zaal boven de bovenkant van het stuk
     * @param ruw hoe grillig de zaal wordt
     * @param alle zaal voor elk stuk, niet alleen het eerste
     */
    public record Zaal(int rand, int boven, float ruw, boolean alle) {
        public static final Codec<Zaal> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, 32).optionalFieldOf("rand", 4).forGetter(Zaal::rand),
                Codec.intRange(0, 32).optionalFieldOf("boven", 3).forGetter(Zaal::boven),
                Codec.floatRange(0, 4).optionalFieldOf("ruw", 1F).forGetter(Zaal::ruw),
                Codec.BOOL.optionalFieldOf("alle", false).forGetter(Zaal::alle)
        ).apply(i, Zaal::new));
    }

    /**
     * De toeristenhut aan het oppervlak boven de bouw.
     *
     * @param pool de pool van de hut
     * @param kans kans op een hut
     * @param verplicht zonder passende hut komt er geen structuur; de kans wordt dan niet verkleind
     * @param pogingen aantal pogingspunten voor de hut
     */
    public record Ingang(Holder<StructureTemplatePool> pool, float kans, boolean verplicht, int pogingen) {
        /**
         * Pogingen is capped at 9 because it indexes SCHUIVEN, which holds nine offsets.
         */
        public static final Codec<Ingang> CODEC = RecordCodecBuilder.create(i -> i.group(
                StructureTemplatePool.CODEC.fieldOf("pool").forGetter(Ingang::pool),
                Codec.floatRange(0, 1).optionalFieldOf("kans", 1F).forGetter(Ingang::kans),
                Codec.BOOL.optionalFieldOf("verplicht", false).forGetter(Ingang::verplicht),
                Codec.intRange(1, 9).optionalFieldOf("pogingen", 1).forGetter(Ingang::pogingen)
        ).apply(i, Ingang::new));
    }

    /**
     * Ruimte is a free string: "zaal" skips the floor search, "grot" demands a floor, and any
     * other value, including the default "beide", falls back to a random height in the band.
     */
    public static final MapCodec<GrotBouwStructure> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            settingsCodec(i),
            StructureTemplatePool.CODEC.fieldOf("start_pool").forGetter(s -> s.startPool),
            Identifier.CODEC.fieldOf("start_jigsaw_name").forGetter(s -> s.startJigsawName),
            Codec.intRange(1, 20).optionalFieldOf("size", 1).forGetter(s -> s.size),
            Codec.intRange(1, 128).optionalFieldOf("max_distance", 64).forGetter(s -> s.maxDistance),
            Codec.INT.fieldOf("min_y").forGetter(s -> s.minY),
            Codec.INT.fieldOf("max_y").forGetter(s -> s.maxY),
            Codec.intRange(0, 64).optionalFieldOf("dekking", 6).forGetter(s -> s.dekking),
            Codec.STRING.optionalFieldOf("ruimte", "beide").forGetter(s -> s.ruimte),
            Zaal.CODEC.optionalFieldOf("zaal").forGetter(s -> s.zaal),
            Ingang.CODEC.optionalFieldOf("ingang").forGetter(s -> s.ingang),
            Codec.INT.optionalFieldOf("keep_clear", 0).forGetter(s -> s.keepClear),
            Codec.INT.optionalFieldOf("voorrang").forGetter(s -> s.voorrang)
    ).apply(i, GrotBouwStructure::new));

    private final Holder<StructureTemplatePool> startPool;
    private final Identifier startJigsawName;
    private final int size;
    private final int maxDistance;
    private final int minY;
    private final int maxY;
    private final int dekking;
    private final String ruimte;
    private final Optional<Zaal> zaal;
    private final Optional<Ingang> ingang;
    private final int keepClear;
    private final Optional<Integer> voorrang;

    public GrotBouwStructure(
            StructureSettings settings,
            Holder<StructureTemplatePool> startPool,
            Identifier startJigsawName,
            int size,
            int maxDistance,
            int minY,
            int maxY,
            int dekking,
            String ruimte,
            Optional<Zaal> zaal,
            Optional<Ingang> ingang,
            int keepClear,
            Optional<Integer> voorrang
    ) {
        super(settings);
        this.startPool = startPool;
        this.startJigsawName = startJigsawName;
        this.size = size;
        this.maxDistance = maxDistance;
        // Bounds given in reverse order are swapped, so min_y 60 with max_y 20 gives the band
        // 20..60.
        this.minY = Math.min(minY, maxY);
        this.maxY = Math.max(minY, maxY);
        this.dekking = dekking;
        this.ruimte = ruimte;
        this.zaal = zaal;
        this.ingang = ingang;
        this.keepClear = keepClear;
        this.voorrang = voorrang;
    }

    @Override
    public int keepClear() {
        return this.keepClear;
    }

    @Override
    public int voorrang() {
        // Without an explicit voorrang the keep_clear value is used.
        return this.voorrang.orElse(this.keepClear);
    }

    public int minY() {
        return this.minY;
    }

    public int maxY() {
        return this.maxY;
    }

    public int dekking() {
        return this.dekking;
    }

    public Optional<Ingang> ingang() {
        return this.ingang;
    }

    public Optional<Zaal> zaal() {
        return this.zaal;
    }

    /**
     * Past op `y` als vloer: een vast, droog blok op `y - 1` en
     * {@link #HOOFDRUIMTE} blokken lucht vanaf `y`.
     */
    public static boolean grotVloer(NoiseColumn column, int y) {
        BlockState onder = column.getBlock(y - 1);
        // A waterlogged or liquid block has a non-empty fluid state and so does not count as a
        // floor.
        if (onder.isAir() || !onder.getFluidState().isEmpty()) return false;
        // Checks y through y + 4, HOOFDRUIMTE blocks in all.
        for (int k = 0; k < HOOFDRUIMTE; k++) {
            if (!column.getBlock(y + k).isAir()) return false;
        }
        return true;
    }

    /**
     * De hoogste grotvloer in `[minY, maxY]`, zonder vloer {@link Integer#MIN_VALUE}.
     */
    public static int zoekGrotVloer(NoiseColumn column, int minY, int maxY) {
        for (int y = maxY; y >= minY; y--) {
            if (grotVloer(column, y)) return y;
        }
        // Callers compare against this value to detect a missing floor.
        return Integer.MIN_VALUE;
    }

    /**
     * De laagste vloerhoogte: niet onder {@code min_y}, {@link #BODEM} en {@link #SAUS_TOT}.
     */
    public int bandOnder() {
        // With the sauce top at 10 this is at least 11, since SAUS_TOT (11) exceeds BODEM (8).
        return Math.max(minY, Math.max(BODEM, SAUS_TOT));
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        var chunk = context.chunkPos();
        int x = chunk.getMiddleBlockX();
        int z = chunk.getMiddleBlockZ();

        int laag = bandOnder();
        int hoog = this.maxY;
        // A max_y below the lowest floor height leaves no band at all.
        if (hoog < laag) return Optional.empty();

        // Het bioom halverwege de band moet passen.
        if (!context.validBiome().test(context.chunkGenerator().getBiomeSource().getNoiseBiome(
                QuartPos.fromBlock(x), QuartPos.fromBlock((laag + hoog) / 2), QuartPos.fromBlock(z),
                context.randomState().sampler()
        ))) return Optional.empty();

        // Tussen oppervlak en band moet genoeg dekking en hoofdruimte zitten.
        int oppervlak = ZoekHoogte.hoogte(context.chunkGenerator(), context.randomState(), context.heightAccessor(), x, z);
        // Example: surface 70, dekking 6 and HOOFDRUIMTE 5 leave 59 as the highest possible floor;
        // a band starting above that gives no structure.
        if (oppervlak - this.dekking - HOOFDRUIMTE < laag) return Optional.empty();

        WorldgenRandom random = context.random();
        int y = Integer.MIN_VALUE;
        // In "zaal" mode the column is never scanned, so y stays MIN_VALUE and a random height
        // follows.
        if (!this.ruimte.equals("zaal")) {
            NoiseColumn column = context.chunkGenerator().getBaseColumn(x, z, context.heightAccessor(), context.randomState());
            // Hoogste grotvloer onder de dekking.
            y = zoekGrotVloer(column, laag, Math.min(hoog, oppervlak - this.dekking - HOOFDRUIMTE));
        }
        if (y == Integer.MIN_VALUE) {
            // Geen grotvloer: bij "grot" geen structuur.
            if (this.ruimte.equals("grot")) return Optional.empty();
            // Anders een willekeurige hoogte in de band.
            y = laag + random.nextInt(hoog - laag + 1);
        }
        final int vloer = y;

        // Een hut komt er met kans; alleen dan worden meerdere pogingspunten geprobeerd.
        boolean hutGewenst = this.ingang.isPresent()
                && random.nextFloat() < this.ingang.get().kans() * (this.ingang.get().verplicht() ? 1F : HUT_FACTOR);
        // Without a wanted hut only the chunk middle is tried.
        int pogingen = hutGewenst ? this.ingang.get().pogingen() : 1;

        Optional<GenerationStub> zonderHut = Optional.empty();
        for (int kandidaat = 0; kandidaat < pogingen; kandidaat++) {
            int px = x + SCHUIVEN[kandidaat][0];
            int pz = z + SCHUIVEN[kandidaat][1];
            List<StructurePiece> bouw = stukken(context, px, vloer, pz);
            // Null means the jigsaw failed or lacks cover here; the next offset is tried.
            if (bouw == null) continue;

            // Eerst de zaalstukken, dan de bouw zelf.
            var builder = new net.minecraft.world.level.levelgen.structure.pieces
                    .StructurePiecesBuilder();
            zaal(context, bouw, builder, vloer, chunk);
            bouw.forEach(builder::addPiece);

            if (hutGewenst && ingang(context, bouw, builder)) {
                return BouwRuimte.claim(context, this, Optional.of(new GenerationStub(new BlockPos(px, vloer, pz), Either.right(builder))));
            }
            if (zonderHut.isEmpty()) {
                // The first fitting candidate is kept as fallback; ingang adds nothing to the
                // builder when it returns false, so the fallback never holds partial hut pieces.
                zonderHut = Optional.of(new GenerationStub(new BlockPos(px, vloer, pz), Either.right(builder)));
            }
        }

        // Een verplichte hut zonder passende plek: geen structuur.
        if (this.ingang.isPresent() && this.ingang.get().verplicht()) return Optional.empty();
        return BouwRuimte.claim(context, this, zonderHut);
    }

    /** De jigsaw-bouw op dit vloerpunt, of {@code null} als het niet past. */
    @Nullable
    private List<StructurePiece> stukken(GenerationContext context, int x, int vloer, int z) {
        // Places the start piece on the floor point without projecting it to a heightmap; reach is
        // max_distance sideways and 16 vertically.
        Optional<GenerationStub> stub = JigsawPlacement.addPieces(
                context,
                this.startPool,
                Optional.of(this.startJigsawName),
                this.size,
                new BlockPos(x, vloer, z),
                false,
                Optional.empty(),
                new JigsawStructure.MaxDistance(this.maxDistance, 16),
                PoolAliasLookup.EMPTY,
                DimensionPadding.ZERO,
                LiquidSettings.IGNORE_WATERLOGGING
        );
        if (stub.isEmpty()) return null;

        // Alleen een niet-lege bouw met genoeg dekking erboven telt.
        var jigsaw = stub.get().getPiecesBuilder();
        if (jigsaw.isEmpty() || !genoegDekking(context, jigsaw.getBoundingBox())) return null;

        return new ArrayList<>(jigsaw.build().pieces());
    }

    /**
     * Voegt grotzalen toe rond het eerste stuk, of rond alle stukken als
     * {@link Zaal#alle()} staat.
     */
    private void zaal(GenerationContext context, List<StructurePiece> bouw, net.minecraft.world
            .level.levelgen.structure.pieces.StructurePiecesBuilder builder, int vloerY,
                      net.minecraft.world.level.ChunkPos chunk) {
        if (this.zaal.isEmpty()) return;
        Zaal z0 = this.zaal.get();
        // Never empty here: stukken returns null for an empty jigsaw builder.
        BoundingBox start = bouw.get(0).getBoundingBox();
        List<StructurePiece> om = z0.alle() ? bouw : bouw.subList(0, 1);
        for (int k = 0; k < om.size(); k++) {
            BoundingBox b = om.get(k).getBoundingBox();
            // De vloer van de zaal volgt de hoogte van het stuk ten opzichte van het eerste stuk.
            int vloer = b.minY() + (vloerY - start.minY());
            // Height runs from the hall floor to the piece top inclusive plus boven: floor 20, top
            // 27 and boven 3 give 11. The seed is the world seed XOR chunk.pack() * 31 XOR k,
            // since * binds before ^, so each hall in a chunk differs by its index.
            builder.addPiece(new GrotZaalPiece(
                    (b.minX() + b.maxX()) / 2,
                    (b.minZ() + b.maxZ()) / 2,
                    vloer,
                    b.getXSpan() / 2 + z0.rand(),
                    b.getZSpan() / 2 + z0.rand(),
                    b.maxY() - vloer + 1 + z0.boven(),
                    z0.ruw(),
                    this.dekking,
                    context.seed() ^ chunk.pack() * 31L ^ k
            ));
        }
    }

    /** De onderkant moet boven {@link #BODEM} liggen, en op de hoeken en het midden
     *  moet minstens {@code dekking} blokken boven de bovenkant van de bouw zitten. */
    private boolean genoegDekking(GenerationContext context, BoundingBox b) {
        // The bottom must lie strictly above BODEM, so minY 9 is the lowest accepted.
        if (b.minY() <= BODEM) return false;

        int[][] punten = {
                {b.minX(), b.minZ()},
                {b.maxX(), b.minZ()},
                {b.minX(), b.maxZ()},
                {b.maxX(), b.maxZ()},
                {(b.minX() + b.maxX()) / 2, (b.minZ() + b.maxZ()) / 2}
        };
        for (int[] punt : punten) {
            // Strict: with dekking 6 and a top at 50, each sampled surface must be at least 57.
            if (ZoekHoogte.hoogte(context.chunkGenerator(), context.randomState(), context.heightAccessor(), punt[0], punt[1]) - this.dekking <= b.maxY()) return false;
        }
        return true;
    }

    /** Plaatst de hut aan het oppervlak en de schacht ernaartoe; {@code false} als dat niet past. */
    private boolean ingang(GenerationContext context, List<StructurePiece> bouw, net.minecraft
            .world.level.levelgen.structure.pieces.StructurePiecesBuilder builder) {
        StructureTemplate.StructureBlockInfo onder = vind(context, bouw, INGANG);
        if (onder == null) return false;
        int x = onder.pos().getX();
        int z = onder.pos().getZ();

        // Alleen boven zeeniveau en niet in een GEEN_HUT-bioom.
        int h = ZoekHoogte.hoogte(context.chunkGenerator(), context.randomState(), context.heightAccessor(), x, z);
        // Example: sea level 63 requires a surface of at least 65.
        if (h <= context.chunkGenerator().getSeaLevel() + 1 || nat(context, x, h, z)) return false;
        // Vlak genoeg: op de vier hoeken eromheen hooguit drie blokken hoogteverschil.
        for (int[] d : new int[][]{{-4, -4}, {4, -4}, {-4, 4}, {4, 4}}) {
            int hd = ZoekHoogte.hoogte(context.chunkGenerator(), context.randomState(), context.heightAccessor(), x + d[0], z + d[1]);
            // The ±4 offsets are the corners of a 9 by 9 square centred on the entrance; a
            // difference above 3 rejects the spot.
            if (Math.abs(hd - h) > 3 || nat(context, x + d[0], hd, z + d[1])) return false;
        }

        // De hut op het oppervlak boven de ingang.
        Optional<GenerationStub> hut = JigsawPlacement.addPieces(
                context, this.ingang.get().pool(), Optional.of(INGANG_BOVEN), 1,
                new BlockPos(x, h, z), false, Optional.empty(), new JigsawStructure
                        .MaxDistance(32), PoolAliasLookup.EMPTY, DimensionPadding.ZERO,
                LiquidSettings.IGNORE_WATERLOGGING);
        if (hut.isEmpty() || hut.get().getPiecesBuilder().isEmpty()) return false;
        List<StructurePiece> hutStukken = new ArrayList<>(hut.get().getPiecesBuilder().build().pieces
                ());

        StructureTemplate.StructureBlockInfo boven = vind(context, hutStukken, INGANG_BOVEN);
        // The two jigsaw blocks must lie at least 8 blocks apart vertically, otherwise no hut.
        if (boven == null || boven.pos().getY() - onder.pos().getY() < 8) return false;
        // Richting van het bovenste jigsaw-blok; niet horizontaal wordt zuid.
        Direction richting = JigsawBlock.getTopFacing(boven.state());
        if (!richting.getAxis().isHorizontal()) richting = Direction.SOUTH;

        int hutOnder = Integer.MAX_VALUE;
        for (StructurePiece p : hutStukken) {
            hutOnder = Math.min(hutOnder, p.getBoundingBox().minY());
            // Hut pieces are added only after every check has passed, so a false result leaves the
            // builder unchanged.
            builder.addPiece(p);
        }
        // Passes the height one block below the lowest hut piece; hutOnder is never left at
        // MAX_VALUE because the hut builder was checked to be non-empty.
        builder.addPiece(new GrotSchachtPiece(x, z, onder.pos().getY(), boven.pos().getY(),
                hutOnder - 1, richting));
        return true;
    }

    /**
     * Of het bioom op deze plek in {@link #GEEN_HUT} valt.
     */
    static boolean nat(GenerationContext context, int x, int y, int z) {
        // Sampled at the given height, so for the hut checks this is the biome at the surface.
        Holder<net.minecraft.world.level.biome.Biome> b = context.chunkGenerator().getBiomeSource()
                .getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z),
                        context.randomState().sampler());
        return b.is(GEEN_HUT);
    }

    /**
     * Het eerste jigsaw-blok met deze naam in de stukken, of {@code null}.
     */
    public static StructureTemplate.@Nullable StructureBlockInfo vind(GenerationContext context, List<? 
            extends StructurePiece> pieces, Identifier naam) {
        for (StructurePiece piece : pieces) {
            // Only pool element pieces carry jigsaw blocks; other pieces are skipped.
            if (!(piece instanceof net.minecraft.world.level.levelgen.structure
                    .PoolElementStructurePiece pe)) continue;
            for (StructureTemplate.JigsawBlockInfo j : pe.getElement().getShuffledJigsawBlocks(
                    context.structureTemplateManager(), pe.getPosition(), pe.getRotation(),
                    net.minecraft.util.RandomSource.create(0))) {
                if (j.name().equals(naam)) return j.info();
            }
        }
        return null;
    }

    @Override
    public StructureType<?> type() {
        return OnderWolBouw.GROT_BOUW.get();
    }
}
