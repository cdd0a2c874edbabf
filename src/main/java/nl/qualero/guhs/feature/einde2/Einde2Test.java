package nl.qualero.guhs.feature.einde2;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.world.BouwRuimte;
import nl.qualero.guhs.world.GegarandeerdPlacement;

/**
 * Wereld- en controlehulp voor de gametests van het einde.
 *
 * <p>{@link #controleer} geeft per schending een regel terug, zodat elke test aparte fouten meldt.
 */
public final class Einde2Test {

    private Einde2Test() {
    }

    /** Een aangemaakte eindewereld. */
    public record Wereld(ServerLevel level, NoiseBasedChunkGenerator generator, RandomState random, ChunkGeneratorStructureState state, long seed) {

        /** De hoogte van het dimensietype guheinde. */
        public LevelHeightAccessor hoogte() {
            DimensionType type = level.registryAccess()
                    .lookupOrThrow(Registries.DIMENSION_TYPE)
                    .getValue(Guhs.id("guheinde"));
            // Tests use the height of the guheinde type, not of the level they run in.
            return LevelHeightAccessor.create(type.minY(), type.height());
        }
    }

    /** De seeds waarop elke bouw gecontroleerd wordt. */
    public static final long[] SEEDS = {21_400_001L, 21_400_002L, 21_400_003L};

    public static final long[] LEEG_SEEDS = {21_400_001L, 21_400_002L, 21_400_003L, 21_400_004L, 21_400_005L,
            21_400_006L, 21_400_007L, 21_400_008L, 21_400_009L, 21_400_010L};

    private static final Map<String, Wereld> WERELDEN = new ConcurrentHashMap<>();

    /** De eindewereld uit deze seed, of de al gemaakte. */
    public static Wereld wereld(GameTestHelper helper, long seed) {
        return wereld(helper, seed, null);
    }

    /**
     * De eindewereld uit deze seed waarin elke plek het opgegeven biome heeft, of de al
     * gemaakte; zonder biome geldt de biomebron uit guheinde.json.
     */
    public static Wereld wereld(GameTestHelper helper, long seed, @Nullable ResourceKey<Biome> overal) {
        ServerLevel level = helper.getLevel();
        // Cached per seed and fixed biome, with an empty suffix for the json biome source. compute
        // runs the build atomically per key. A cached world is reused only for the same
        // ServerLevel, so a new test server gets a fresh one.
        return WERELDEN.compute(seed + "/" + (overal == null ? "" : overal.identifier()),
                (k, oud) -> oud != null && oud.level == level ? oud : maak(level, seed, overal));
    }

    private static Wereld maak(ServerLevel level, long seed, @Nullable ResourceKey<Biome> overal) {
        RegistryAccess access = level.registryAccess();
        BiomeSource biomes;
        if (overal != null) {
            biomes = new FixedBiomeSource(access.lookupOrThrow(Registries.BIOME).getOrThrow(overal));
        } else {
            RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, access);
            try (BufferedReader reader = level.getServer()
                    .getResourceManager()
                    .getResource(Guhs.id("dimension/guheinde.json"))
                    .orElseThrow()
                    .openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                biomes = BiomeSource.CODEC
                        .parse(ops, json.getAsJsonObject("generator").getAsJsonObject("biome_source"))
                        .getOrThrow();
            } catch (IOException e) {
                // I/O errors become unchecked. A missing json already fails at orElseThrow.
                throw new IllegalStateException(e);
            }
        }
        Holder<NoiseGeneratorSettings> settings = access.lookupOrThrow(Registries.NOISE_SETTINGS)
                .getOrThrow(ResourceKey.create(Registries.NOISE_SETTINGS, Guhs.id("guheinde")));
        NoiseBasedChunkGenerator generator = new NoiseBasedChunkGenerator(biomes, settings);
        RandomState random = RandomState.create(settings.value(), access.lookupOrThrow(Registries.NOISE), seed);
        ChunkGeneratorStructureState state = ChunkGeneratorStructureState.createForNormal(random, seed, biomes,
                access.lookupOrThrow(Registries.STRUCTURE_SET));
        // Ring positions are generated before the state is handed to the registrations below.
        state.ensureStructuresGenerated();
        Wereld w = new Wereld(level, generator, random, state, seed);
        // These registrations come after the state's rings exist and receive the same random and
        // state as the returned world.
        BouwRuimte.remember(random, state);
        LeegteBouwStructure.onthoud(random, state);
        GegarandeerdPlacement.onthoud(level, state, seed, generator, w.hoogte());
        return w;
    }

    /** Het biome van een kolom. */
    public static Holder<Biome> biome(Wereld w, int x, int z) {
        // Samples the biome at y 64 in quart coordinates, so block x 100 becomes 25.
        return w.generator.getBiomeSource().getNoiseBiome(
                QuartPos.fromBlock(x), QuartPos.fromBlock(64), QuartPos.fromBlock(z), w.random.sampler());
    }

    /** De start van deze structuur in deze chunk, of null als die er niet is of ongeldig is. */
    @Nullable
    public static StructureStart start(Wereld w, String structuur, ChunkPos chunk) {
        Holder<Structure> holder = w.level.registryAccess()
                .lookupOrThrow(Registries.STRUCTURE)
                .get(Guhs.id(structuur))
                .orElse(null);
        if (holder == null) {
            return null;
        }
        Structure structure = holder.value();
        StructureStart start = structure.generate(
                holder,
                w.level.dimension(),
                w.level.registryAccess(),
                w.generator,
                w.generator.getBiomeSource(),
                w.random,
                w.level.getStructureManager(),
                w.seed,
                chunk,
                0,
                w.hoogte(),
                structure.biomes()::contains);
        // An empty generation result is not valid and becomes null here.
        return start.isValid() ? start : null;
    }

    /** De startchunk van de gegarandeerde kopie van deze structuur, of null. */
    @Nullable
    public static ChunkPos gegarandeerd(Wereld w, String structuur) {
        return Plekken.startChunk(w.level.registryAccess(), w.state, w.seed, structuur);
    }

    /** Controleert deze bouw op elke seed uit {@link #SEEDS}. */
    public static void controleerLeegteBouw(GameTestHelper helper, String structuur) {
        for (long seed : SEEDS) {
            List<String> fouten = controleer(wereld(helper, seed), structuur);
            helper.assertTrue(fouten.isEmpty(), structuur + " (seed " + seed + "): " + fouten);
        }
    }

    /**
     * Controleert een bouw en geeft per schending een regel terug — geen uitzonderingen,
     * zodat elke test aparte fouten meldt.
     */
    public static List<String> controleer(Wereld w, String structuur) {
        List<String> fouten = new ArrayList<>();
        LeegteBouwStructure bouw = Plekken.leegteBouw(w.level.registryAccess(), structuur);
        if (bouw == null) {
            return List.of("no guhs:leegte_bouw structure");
        }
        // Een vrije bouw heeft een eigen gegarandeerde set, een bouw die naast een
        // andere staat niet.
        StructureSet set = w.level.registryAccess()
                .lookupOrThrow(Registries.STRUCTURE_SET)
                .getValue(Guhs.id(structuur + "_gegarandeerd"));
        GegarandeerdPlacement ring = set != null && set.placement() instanceof GegarandeerdPlacement g ? g : null;
        if (ring == null && bouw.bij().isEmpty()) {
            return List.of("no guaranteed set");
        }
        if (ring != null && bouw.bij().isPresent()) {
            fouten.add("a build that stands next to another one has no guaranteed set of its own");
        }
        ChunkPos chunk = gegarandeerd(w, structuur);
        if (chunk == null) {
            // Early returns give a single message and drop any collected so far, so each test
            // reports the first blocking problem.
            return List.of("no spot for the guaranteed copy");
        }
        // De ring ligt om de stek van de set uit rond(), anders om 0,0.
        int mx = 0;
        int mz = 0;
        String midden = "0,0";
        if (ring != null && ring.rond().isPresent()) {
            // The centre build is named by the rond() set's path without its suffix, so
            // "x_gegarandeerd" gives "x".
            midden = ring.rond().get().getPath().replaceFirst("_gegarandeerd$", "");
            ChunkPos vorige = gegarandeerd(w, midden);
            if (vorige == null) {
                return List.of("the stop its ring lies around, " + midden + ", has no spot");
            }
            mx = vorige.getMinBlockX();
            mz = vorige.getMinBlockZ();
        }
        // The distance runs from the chunk's first block to the centre, in blocks, and is checked
        // against the ring's inclusive min and max.
        double d = Math.hypot(chunk.getMinBlockX() - mx, chunk.getMinBlockZ() - mz);
        // ring is never null here, because a build without bij and without a ring already returned
        // above. Short-circuiting on bij keeps the distance check from reaching a null ring for
        // neighbour builds.
        if (bouw.bij().isEmpty() && (d < ring.minAfstand() || d > ring.maxAfstand())) {
            fouten.add("not in its ring: " + (int) d + " blocks from " + midden);
        }
        StructureStart start = start(w, structuur, chunk);
        if (start == null) {
            return List.of("doesn't start at " + chunk);
        }
        BoundingBox doos = bouw.doos(chunk);

        // Een diepe bouw ligt in y 4..117, een hoge in y 134..253.
        boolean diep = bouw.y() < 134;
        if (diep ? doos.minY() < 4 || doos.maxY() > 117 : doos.minY() < 134 || doos.maxY() > 253) {
            fouten.add("outside the " + (diep ? "deep" : "high") + " band: y "
                    + doos.minY() + ".." + doos.maxY());
        }
        // Alleen een bouw in de diepe band ruimt zijn doos.
        if (diep != bouw.ruim()) {
            fouten.add(diep
                    ? "a build of the deep band must empty its box (ruim)"
                    : "only a build of the deep band empties its box (ruim)");
        }
        if (bouw.leeg().isPresent()) {
            // Hoeveel kolommen terrein in de leeg-doos mogen staan hangt af van de ronde
            // van de gegarandeerde plaatsing.
            int mag = bouw.leegMag(leegRonde(w, structuur));
            // Integer.MAX_VALUE fills the argument where zoekLeeg passes the allowed count.
            int staat = bouw.terrein(w.generator, w.random, w.hoogte(), bouw.oorsprong(chunk), Integer.MAX_VALUE);
            if (staat > mag) {
                fouten.add("terrain in " + staat + " of " + bouw.leegKolommen() + " columns of its leeg box (at most " + mag + ")");
            }
        }

        // Een bouw naast een andere: op diens offset, met een doos die de andere niet
        // snijdt maar wel raakt.
        if (bouw.bij().isPresent()) {
            LeegteBouwStructure.Bij bij = bouw.bij().get();
            String naam = bij.structuur().getPath();
            LeegteBouwStructure buur = Plekken.leegteBouw(w.level.registryAccess(), naam);
            ChunkPos bij2 = buur == null ? null : gegarandeerd(w, naam);
            if (bij2 == null) {
                return List.of("its neighbour " + naam + " has no spot");
            }
            if (!bouw.oorsprong(chunk).equals(buur.oorsprong(bij2).offset(
                    bij.dx(), bouw.y() - buur.y(), bij.dz()))) {
                fouten.add("not at its offset from " + naam + ": "
                        + bouw.oorsprong(chunk) + " vs " + buur.oorsprong(bij2));
            }
            BoundingBox ander = buur.doos(bij2);
            if (doos.intersects(ander)) {
                fouten.add("its box cuts the box of " + naam);
            } else if (bouw.size().getX() > 16 && buur.size().getX() > 16
                    && !doos.inflatedBy(1, 0, 1).intersects(ander)) {
                fouten.add("its box doesn't touch the box of " + naam);
            }
            // Ze mag nergens anders starten.
            for (ChunkPos elders : List.of(
                    new ChunkPos(chunk.x() + 1, chunk.z()),
                    new ChunkPos(chunk.x(), chunk.z() - 1), bij2)) {
                if (!elders.equals(chunk) && start(w, structuur, elders) != null) {
                    fouten.add("it also starts at " + elders);
                }
            }
        }

        // De tegels: allemaal binnen 8 chunks van de startchunk, allemaal binnen de doos.
        int tiles = 0;
        for (StructurePiece piece : start.getPieces()) {
            if (!(piece instanceof LeegteBouwStructure.Stuk)) {
                continue;
            }
            tiles++;
            BoundingBox b = piece.getBoundingBox();
            // Shifting by 4 turns block into chunk coordinates and floors negatives, so -1 gives
            // chunk -1.
            if (b.minX() >> 4 < chunk.x() - 8 || b.maxX() >> 4 > chunk.x() + 8
                    || b.minZ() >> 4 < chunk.z() - 8 || b.maxZ() >> 4 > chunk.z() + 8) {
                fouten.add("a tile further than 8 chunks from the start chunk: " + b);
            }
            if (b.minX() < doos.minX() || b.maxX() > doos.maxX()
                    || b.minY() < doos.minY() || b.maxY() > doos.maxY()
                    || b.minZ() < doos.minZ() || b.maxZ() > doos.maxZ()) {
                fouten.add("a tile outside the build's box: " + b);
            }
        }
        if (tiles == 0) {
            fouten.add("no tiles");
        }

        Plekken.Blad blad = Plekken.blad(structuur);
        if (!blad.grootte().equals(bouw.size())) {
            fouten.add("the sidecar's size " + blad.grootte() + " is not the structure's " + bouw.size());
        }
        BlockPos o = bouw.oorsprong(chunk);
        // Elke plek ligt in de doos; "uitzicht" mag tot 40 blokken erbuiten liggen.
        for (Plekken.Plek p : blad.plekken().values()) {
            List<BlockPos> punten = new ArrayList<>(p.punten());
            punten.add(p.pos());
            if (p.tot() != null) {
                punten.add(p.tot());
            }
            for (BlockPos q : punten) {
                BlockPos at = o.offset(q);
                // Points of "uitzicht" may lie up to 40 blocks outside the box on every side,
                // vertically too.
                boolean ok = p.id().equals("uitzicht")
                        ? doos.inflatedBy(40).isInside(at)
                        : doos.isInside(at);
                if (!ok) {
                    fouten.add("plek " + p.id() + " outside the box: " + q);
                    // One message per plek, even when several of its points lie outside.
                    break;
                }
            }
        }
        // Elke laag ligt in de doos en wijst naar een bestaand template.
        for (Plekken.Laag laag : blad.lagen().values()) {
            BlockPos a = o.offset(laag.pos());
            // The far corner is inclusive, so a layer 3 blocks wide ends 2 blocks past its start.
            BlockPos b = a.offset(laag.grootte().getX() - 1, laag.grootte().getY() - 1, laag.grootte().getZ() - 1);
            if (!doos.isInside(a) || !doos.isInside(b)) {
                fouten.add("laag " + laag.naam() + " outside the box");
            }
            if (w.level.getStructureManager().get(laag.template()).isEmpty()) {
                fouten.add("laag " + laag.naam() + ": no template " + laag.template());
            }
        }
        if (!bouw.biomes().contains(biome(w, chunk.getMiddleBlockX(), chunk.getMiddleBlockZ()))) {
            fouten.add("the biome at the anchor is not allowed");
        }
        return fouten;
    }

    /** De vlakfactor van de gegarandeerde plaatsing van deze bouw op zijn chunk, of 0. */
    public static int leegRonde(Wereld w, String structuur) {
        StructureSet set = w.level.registryAccess()
                .lookupOrThrow(Registries.STRUCTURE_SET)
                .getValue(Guhs.id(structuur + "_gegarandeerd"));
        ChunkPos chunk = gegarandeerd(w, structuur);
        // 0 when the build has no spot or no guaranteed placement of its own.
        return chunk != null && set != null && set.placement() instanceof GegarandeerdPlacement ring
                ? ring.vlakFactor(w.state, w.seed, chunk) : 0;
    }

    /** Resultaat van {@link #zoekLeeg}: de factor van de ronde, het aantal pogingen, het terrein en het aantal kolommen. */
    public record Leegte(int factor, int pogingen, int terrein, int kolommen) {
    }

    /** Per ronde: het aantal pogingen en de factor. */
    private static final int[][] LEEG_RONDES = {{1024, 1}, {384, 2}, {384, 3}};

    /**
     * Zoekt in de ring van lo tot hi blokken om 0,0 een plek waar een leeg-doos van lx bij
     * lz vrij genoeg is, ronde na ronde met een ruimere factor; factor 0 als er geen was.
     *
     * @param w      de eindewereld
     * @param lo     de binnenstraal van de ring
     * @param hi     de buitenstraal van de ring
     * @param lx     de breedte van de leeg-doos
     * @param lz     de diepte van de leeg-doos
     */
    public static Leegte zoekLeeg(Wereld w, int lo, int hi, int lx, int lz) {
        // Seeded from the world seed alone, so every call on the same world tries the same spots
        // in the same order.
        SplittableRandom rng = new SplittableRandom(w.seed * 31L + 21_400_060L);
        LevelHeightAccessor hoogte = w.hoogte();
        int kolommen = LeegteBouwStructure.kolommen(lx, lz);
        int pogingen = 0;
        for (int[] ronde : LEEG_RONDES) {
            int mag = LeegteBouwStructure.leegMag(kolommen, ronde[1]);
            for (int k = 0; k < ronde[0]; k++) {
                double a = rng.nextDouble() * Math.PI * 2.0;
                // Taking the root of a uniform value between lo² and hi² spreads tries evenly over
                // the ring's area rather than its radius. With lo 100 and hi 200, r lies in
                // 100..200 but falls more often near 200.
                double r = Math.sqrt((double) lo * lo + rng.nextDouble() * ((double) hi * hi - (double) lo * lo));
                BlockPos o = new BlockPos(
                        Math.floorDiv((int) Math.round(Math.cos(a) * r), 16) * 16,
                        0,
                        Math.floorDiv((int) Math.round(Math.sin(a) * r), 16) * 16);
                pogingen++;
                int staat = LeegteBouwStructure.terrein(w.generator, w.random, hoogte, o, lx, lz, mag);
                if (staat <= mag) {
                    // The first try within the allowance wins, so terrein reports that try's
                    // count.
                    return new Leegte(ronde[1], pogingen, staat, kolommen);
                }
            }
        }
        // Factor 0 means every try of every round failed; pogingen is then 1024 + 384 + 384 =
        // 1792.
        return new Leegte(0, pogingen, 0, kolommen);
    }
}
