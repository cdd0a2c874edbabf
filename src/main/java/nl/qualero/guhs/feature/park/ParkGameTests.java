/*
 * Game tests for the Knabbelpark structure, its questline and its blocks. parkVeleZaden builds a
 * separate noise generator from the dimension JSON and noise settings. For each seed it scans a
 * chunk grid and asks ParkStructure for layouts, then checks them with verbonden/raakt and
 * measures path steepness with steil. parkGebouwd instead uses the level's own generator, places
 * parks at three fixed chunks into the real world, and judges them with ParkKeur and a fountain
 * water count. The two room tests spawn mock players and NPCs in the test room template and drive
 * quest steps and block use directly; Park.LIJN holds per-player progress, which is wiped before
 * and after so runs do not leak into each other.
 */
package nl.qualero.guhs.feature.park;

import com.google.gson.JsonElement;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.BlockHitResult;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.feature.knus.GuhHooks;
import nl.qualero.guhs.feature.knus.PleinSlot;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.feature.wereld.Kopieen;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.quest.GuhDex;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModItems;

import org.slf4j.Logger;

/**
 * Gametests voor het Knabbelpark: de lay-out over een reeks zaden, het
 * gebouwde park, de questlijn en de blokken van het park.
 */
public class ParkGameTests {

    /**
     * Receives the one-line summaries of both world tests, so seed statistics show up in the log
     * even when the asserts pass.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Template van de testkamer. */
    private static final String KAMER = "park_test_kamer";

    /** De zaden waarop de lay-out wordt beproefd. */
    private static final long[] ZADEN = {20261001L, 1L, 42L, 1420L, 777L, 31337L, 9001L, 123456789L};

    /**
     * Looks the structure up by name through Kopieen.structuur and fails the test when it is not a
     * ParkStructure.
     */
    private static ParkStructure park(GameTestHelper helper) {
        net.minecraft.world.level.levelgen.structure.Structure s =
                Kopieen.structuur(helper.getLevel(), "knabbelpark");
        // assertTrue throws on false, so the cast below only runs on a real ParkStructure and
        // never ends in a ClassCastException.
        helper.assertTrue(s instanceof ParkStructure, "guhs:knabbelpark is a ParkStructure");
        return (ParkStructure) s;
    }

    /**
     * Over alle zaden: is elk park op droog en glooiend land compleet,
     * verbonden en niet te groot?
     *
     * <p>Telt ook hoe vaak de paden op het ruwe land een stap van twee of
     * meer blokken maken.</p>
     */
    @GuhTest(template = "empty", batch = "park_wereld", timeoutTicks = 40000)
    public static void parkVeleZaden(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        var registries = level.registryAccess();
        ParkStructure park = park(h);

        // RegistryOps lets the biome source codec resolve biome references against the level's
        // registries instead of failing on bare ids.
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, registries);
        BiomeSource biomes;
        // Reads the dimension file through the server's resource manager and parses only its
        // generator.biome_source object; orElseThrow fails the test when the resource is absent.
        try (BufferedReader r = level.getServer().getResourceManager()
                .getResource(Guhs.id("dimension/guhmension.json")).orElseThrow().openAsReader()) {
            biomes = BiomeSource.CODEC.parse(ops,
                    com.google.gson.JsonParser.parseReader(r).getAsJsonObject()
                            .getAsJsonObject("generator").getAsJsonObject("biome_source"))
                    .getOrThrow();
        } catch (IOException e) {
            // Wrapped as unchecked because the test method declares no checked exceptions.
            throw new IllegalStateException(e);
        }
        Holder<NoiseGeneratorSettings> settings = registries
                .lookupOrThrow(Registries.NOISE_SETTINGS)
                .getOrThrow(ResourceKey.create(Registries.NOISE_SETTINGS, Guhs.id("guhmension")));
        // A standalone generator, separate from the level's, so every seed can be sampled with its
        // own RandomState without generating any world chunks.
        NoiseBasedChunkGenerator generator = new NoiseBasedChunkGenerator(biomes, settings);
        // Built from the noise settings' minY and height so base-height sampling covers the same
        // vertical range as the dimension.
        LevelHeightAccessor height = LevelHeightAccessor.create(
                settings.value().noiseSettings().minY(), settings.value().noiseSettings().height());

        // geschikt counts chunks that pass both the biome and the terrain check, parken the
        // layouts that were built, mislukt the suitable chunks that got none, stukken all pieces,
        // and maxPoging the highest attempt number a layout reports.
        int parken = 0, geschikt = 0, mislukt = 0, stukken = 0, steil = 0, padCellen = 0, maxPoging = 0;
        List<String> fouten = new ArrayList<>();

        for (long seed : ZADEN) {
            // Each seed gets a fresh RandomState, because the noise and biome samplers depend on
            // the seed.
            RandomState random = RandomState.create(
                    settings.value(), registries.lookupOrThrow(Registries.NOISE), seed);
            // hier caps the parks per seed at four; both loop conditions test it, so a seed stops
            // scanning as soon as four layouts succeed.
            int hier = 0;
            // Chunk coordinates run from -48 to 48 in steps of 6, giving 17 values per axis and at
            // most 289 chunks per seed.
            for (int i = -48; i <= 48 && hier < 4; i += 6) {
                for (int j = -48; j <= 48 && hier < 4; j += 6) {
                    ChunkPos chunk = new ChunkPos(i, j);
                    // Block coordinates are shifted right by 2 into biome quart coordinates; quart
                    // Y 16 samples block height 64.
                    Holder<net.minecraft.world.level.biome.Biome> biome =
                            biomes.getNoiseBiome(chunk.getMiddleBlockX() >> 2, 16, chunk.getMiddleBlockZ() >> 2, random.sampler());
                    if (!park.biomes().contains(biome)) {
                        continue;
                    }
                    // Chunks that fail the dry-and-gentle check are skipped without being counted
                    // as suitable or failed.
                    if (!park.droogEnGlooiend(generator, random, height, chunk, 1)) {
                        continue;
                    }
                    geschikt++;

                    // Seeded the way structure placement seeds a chunk, so the same seed and chunk
                    // give the same layout on every run.
                    WorldgenRandom wr = new WorldgenRandom(new LegacyRandomSource(0L));
                    wr.setLargeFeatureSeed(seed, chunk.x(), chunk.z());
                    Structure.GenerationContext ctx = new Structure.GenerationContext(
                            registries, generator, biomes, random, level.getStructureManager(),
                            wr, seed, chunk, height, b -> true);

                    // An empty Optional counts as a failure with a message, but scanning goes on
                    // so all failing spots are reported together.
                    var layout = park.layout(ctx);
                    if (layout.isEmpty()) {
                        mislukt++;
                        fouten.add("seed " + seed + " " + chunk + ": no complete layout");
                        continue;
                    }
                    var pieces = layout.get().stub().getPiecesBuilder().build();
                    parken++;
                    hier++;
                    stukken += pieces.pieces().size();
                    // Keeps the highest attempt number over all parks so the summary shows how
                    // hard layout generation had to retry.
                    maxPoging = Math.max(maxPoging, layout.get().poging());

                    String waar = "seed " + seed + " " + chunk;

                    // Elk verplicht stuk precies één keer.
                    var n = ParkStructure.tel(pieces);
                    for (Identifier id : park.verplicht()) {
                        if (n.getOrDefault(id, 0) != 1) {
                            fouten.add(waar + ": " + id + " x" + n.getOrDefault(id, 0));
                        }
                    }

                    // Eén park, geen eilanden: elk stuk hangt via koppelingen aan de rest.
                    if (!verbonden(pieces.pieces())) {
                        fouten.add(waar + ": not every piece is joined to the plaza");
                    }

                    // Reach is the largest distance from the chunk middle to any side of the
                    // combined box; for example, a middle X of 8 with maxX 140 gives 132, which
                    // exceeds 128 and is reported.
                    BoundingBox alles = pieces.calculateBoundingBox();
                    int mx = chunk.getMiddleBlockX(), mz = chunk.getMiddleBlockZ();
                    int reik = Math.max(Math.max(mx - alles.minX(), alles.maxX() - mx),
                            Math.max(mz - alles.minZ(), alles.maxZ() - mz));
                    if (reik > 128) {
                        fouten.add(waar + ": reaches " + reik + " blocks");
                    }
                    // steil returns {steep pairs, path cells}, summed over all parks for the
                    // summary only; it never fails the test.
                    int[] s = steil(level, generator, random, height, pieces.pieces());
                    steil += s[0];
                    padCellen += s[1];
                }
            }
        }

        // The average uses integer division and guards against zero parks to avoid dividing by
        // zero.
        String uit = String.format(
                "Knabbelpark: %d seeds, %d dry and gentle spots, %d parks (%d without a complete layout),"
                        + " %d pieces on average, highest attempt %d,"
                        + " steps of 2+ on the raw land: %d of %d path cells",
                ZADEN.length, geschikt, parken, mislukt,
                parken == 0 ? 0 : stukken / parken, maxPoging, steil, padCellen);
        LOGGER.info(uit);
        // With eight seeds this needs at least 16 parks in total, so the checks below run on
        // enough samples to mean something.
        h.assertTrue(parken >= ZADEN.length * 2, "enough parks to look at: " + uit);
        // All errors are gathered first and reported in one failure rather than stopping at the
        // first bad park.
        h.assertTrue(fouten.isEmpty(), "every park complete and joined: " + fouten + " / " + uit);
        h.succeed();
    }

    /**
     * Of alle stukken via jigsaw-koppelingen vanaf het eerste stuk
     * bereikbaar zijn.
     */
    private static boolean verbonden(List<net.minecraft.world.level.levelgen.structure.StructurePiece> pieces) {
        // Breadth-first search from index 0, so it expects at least one piece; each dequeued piece
        // checks every other piece, which is quadratic in the piece count.
        int n = pieces.size();
        boolean[] gezien = new boolean[n];
        java.util.ArrayDeque<Integer> rij = new java.util.ArrayDeque<>();
        rij.add(0);
        gezien[0] = true;
        while (!rij.isEmpty()) {
            int a = rij.poll();
            for (int b = 0; b < n; b++) {
                // Tests the junction relation both ways, which makes neighbourhood symmetric no
                // matter which of the two pieces records the junction.
                if (!gezien[b] && (raakt(pieces.get(a), pieces.get(b)) || raakt(pieces.get(b), pieces.get(a)))) {
                    gezien[b] = true;
                    rij.add(b);
                }
            }
        }
        // Any piece never reached from the first one is an island, so the whole park fails.
        for (boolean g : gezien) {
            if (!g) {
                return false;
            }
        }
        return true;
    }

    /** Ligt een koppeling van a binnen het met één blok vergrote kader van b? */
    private static boolean raakt(net.minecraft.world.level.levelgen.structure.StructurePiece a,
                                 net.minecraft.world.level.levelgen.structure.StructurePiece b) {
        // Only pool element pieces carry junctions, so any other piece can never be the source of
        // a touch.
        if (a instanceof PoolElementStructurePiece pa) {
            // Inflating by one block also accepts a junction that sits just outside b's box, on
            // the face the two pieces share; only X and Z are compared, so height is ignored.
            BoundingBox bb = b.getBoundingBox().inflatedBy(1);
            for (JigsawJunction j : pa.getJunctions()) {
                if (j.getSourceX() >= bb.minX() && j.getSourceX() <= bb.maxX()
                        && j.getSourceZ() >= bb.minZ() && j.getSourceZ() <= bb.maxZ()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Telt op het ruwe land de naast elkaar liggende padcellen van de
     * terrein-volgende stukken die twee of meer blokken in hoogte
     * verschillen. {@code [aantal, van hoeveel cellen]}.
     */
    private static int[] steil(ServerLevel level, NoiseBasedChunkGenerator generator, RandomState random,
                               LevelHeightAccessor height, List<net.minecraft.world.level.levelgen.structure.StructurePiece> pieces) {
        // Counts each distinct path column as one cell, and each east or south neighbour pair
        // whose raw ground heights differ by 2 or more as one steep step.
        int steil = 0, cellen = 0;
        for (var piece : pieces) {
            // Only terrain-matching pieces are measured, since rigid pieces keep their own floor
            // and do not follow the ground.
            if (!(piece instanceof PoolElementStructurePiece pool)
                    || pool.getElement().getProjection() != StructureTemplatePool.Projection.TERRAIN_MATCHING) {
                continue;
            }
            // filterBlocks with the piece's position and rotation gives the dirt path blocks at
            // their world positions.
            Identifier id = PleinSlot.template(piece);
            StructureTemplate t = level.getStructureManager().getOrCreate(id);
            List<StructureTemplate.StructureBlockInfo> pad = t.filterBlocks(pool.getPosition(),
                    new StructurePlaceSettings().setRotation(pool.getRotation()), Blocks.DIRT_PATH, false);

            // Keyed on X and Z packed with Y 0, so stacked path blocks in one column count as one
            // cell; the value is the generator's raw surface height there, not the placed
            // structure.
            Map<Long, Integer> h = new HashMap<>();
            for (StructureTemplate.StructureBlockInfo b : pad) {
                h.put(BlockPos.asLong(b.pos().getX(), 0, b.pos().getZ()),
                        generator.getBaseHeight(b.pos().getX(), b.pos().getZ(), Heightmap.Types.WORLD_SURFACE_WG, height, random));
            }
            for (var e : h.entrySet()) {
                cellen++;
                BlockPos p = BlockPos.of(e.getKey());
                // Alleen oost en zuid: zo telt elk buurpaar één keer.
                for (net.minecraft.core.Direction d : new net.minecraft.core.Direction[]{
                        net.minecraft.core.Direction.EAST, net.minecraft.core.Direction.SOUTH}) {
                    Integer o = h.get(BlockPos.asLong(p.getX() + d.getStepX(), 0, p.getZ() + d.getStepZ()));
                    // Heights 64 and 66 count as a steep step, 64 and 65 do not; neighbours are
                    // only looked up within the same piece.
                    if (o != null && Math.abs(o - e.getValue()) >= 2) {
                        steil++;
                    }
                }
            }
        }
        return new int[]{steil, cellen};
    }

    /* ---- Gebouwd ---------------------------------------------------- */

    /**
     * Zet op drie vaste chunks een park echt in de wereld en keurt het met
     * {@link ParkKeur}; de fontein op het plein moet water houden.
     */
    @GuhTest(template = "empty", batch = "park_bouw", timeoutTicks = 12000)
    public static void parkGebouwd(GameTestHelper h) {
        // Unlike parkVeleZaden, this uses the level's own generator and random state, so the parks
        // are really written into the test world.
        ServerLevel level = h.getLevel();
        ParkStructure park = park(h);
        net.minecraft.world.level.chunk.ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState random = level.getChunkSource().randomState();

        List<String> fouten = new ArrayList<>();
        List<String> goed = new ArrayList<>();

        // Drie vaste chunks, geen zoektocht.
        final int[] chunks = {1900, 1920, 1940};
        for (int k = 0; k < chunks.length; k++) {
            // Chunk X 1900, 1920 and 1940 at Z 40, 20 chunks apart, so the three parks are kept
            // apart.
            ChunkPos chunk = new ChunkPos(chunks[k], 40);
            WorldgenRandom wr = new WorldgenRandom(new LegacyRandomSource(0L));
            // The same value 1420 + k seeds both the feature random and the context, so each chunk
            // gets its own repeatable layout.
            wr.setLargeFeatureSeed(1420 + k, chunk.x(), chunk.z());
            Structure.GenerationContext ctx = new Structure.GenerationContext(
                    level.registryAccess(), generator, generator.getBiomeSource(),
                    random, level.getStructureManager(), wr, 1420 + k, chunk, level, b -> true);

            var layout = park.layout(ctx);
            if (layout.isEmpty()) {
                fouten.add(chunk + ": no layout on flat land");
                continue;
            }
            // Wraps the built pieces in a StructureStart with reference count 0 so it can be
            // placed like a normally generated start.
            StructureStart start = new StructureStart(park, chunk, 0,
                    layout.get().stub().getPiecesBuilder().build());

            BoundingBox box = start.getBoundingBox();
            // First loads every chunk under the box (block coordinates shifted right by 4 into
            // chunk coordinates) before any placement starts.
            for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
                for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                    level.getChunk(cx, cz);
                }
            }
            // Then places the start one chunk at a time, each call clipped to that chunk's full
            // height column, as world generation does per chunk.
            for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
                for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                    ChunkPos c = new ChunkPos(cx, cz);
                    start.placeInChunk(level, level.structureManager(), generator, level.getRandom(),
                            new BoundingBox(c.getMinBlockX(), level.getMinY(), c.getMinBlockZ(),
                                    c.getMaxBlockX(), level.getMaxY(), c.getMaxBlockZ()), c);
                }
            }

            // ParkKeur gives a verdict per park; its goed flag decides whether the line lands in
            // the success or the error list.
            ParkKeur.Uitslag u = ParkKeur.keur(level, start);
            (u.goed() ? goed : fouten).add(chunk + ": " + u);

            // De fontein moet water houden.
            BlockPos midden = Kopieen.wereld(start, "knabbelpark/plein", ParkPlekken.REISGUH);
            int water = 0;
            for (BlockPos q : BlockPos.betweenClosed(midden.offset(-4, -2, -4), midden.offset(4, 0, 4))) {
                water += level.getFluidState(q).isSource() ? 1 : 0;
            }
            if (water < 12) {
                fouten.add(chunk + ": the fountain has " + water + " water");
            }
        }

        LOGGER.info("Knabbelpark built: {} / {}", goed, fouten);
        h.assertTrue(fouten.isEmpty(), "every built park walkable and complete: " + fouten);
        h.succeed();
    }

    /** Een nepspeler in survival met lege inventaris, midden op de gegeven tegel. */
    private static ServerPlayer speler(GameTestHelper h, BlockPos tegel) {
        // Test players go through the mock player factory; each caller removes them again in its
        // finally block.
        ServerPlayer p = GuhMockPlayer.of(h);
        p.setGameMode(GameType.SURVIVAL);
        p.getInventory().clearContent();
        BlockPos abs = h.absolutePos(tegel);
        // The tile is relative to the test structure; absolutePos converts it, and the half-block
        // offsets put the player in the middle of the tile.
        p.snapTo(abs.getX() + .5, abs.getY(), abs.getZ() + .5);
        return p;
    }

    /**
     * Creates the NPC with the TRIGGERED spawn reason, sets its kind before positioning, and adds
     * it to the level; callers must discard it themselves.
     */
    private static GuhNpcEntity npc(GameTestHelper h, GuhNpcEntity.Kind kind, BlockPos tegel) {
        GuhNpcEntity npc = ModEntities.GUH_NPC.get().create(h.getLevel(), EntitySpawnReason.TRIGGERED);
        npc.setKind(kind);
        BlockPos abs = h.absolutePos(tegel);
        npc.snapTo(abs.getX() + .5, abs.getY(), abs.getZ() + .5, 0f, 0f);
        h.getLevel().addFreshEntity(npc);
        return npc;
    }

    /**
     * De hele Knabbelpark-quest: beginnen bij de parkwachter, drie keer
     * lezen, drie kooi-Hertguhtjes voeren, tarwe naar de verzorger en de
     * beloning bij de wachter.
     */
    @GuhTest(template = KAMER, batch = "park", timeoutTicks = 400)
    public static void parkQuestlijn(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // A second player next to the first serves as a control whose quest progress must stay at
        // zero.
        ServerPlayer p = speler(h, new BlockPos(7, 2, 7));
        ServerPlayer p2 = speler(h, new BlockPos(8, 2, 7));
        // Clears stored progress for both players so an earlier run cannot start them mid-quest.
        Park.LIJN.wis(p);
        Park.LIJN.wis(p2);

        GuhNpcEntity wachter = npc(h, GuhNpcEntity.Kind.PARKWACHTERGUH, new BlockPos(3, 2, 3));
        GuhNpcEntity verzorger = npc(h, GuhNpcEntity.Kind.KOOIVERZORGERGUH, new BlockPos(11, 2, 3));
        NpcRole w = NpcRollen.rol(GuhNpcEntity.Kind.PARKWACHTERGUH);
        NpcRole v = NpcRollen.rol(GuhNpcEntity.Kind.KOOIVERZORGERGUH);
        // NpcRollen must give both kinds a role, otherwise the talk calls below have nothing to
        // call.
        h.assertTrue(w != null && v != null, "both have a role");

        // Drie kooi-Hertguhtjes op een rij.
        List<GuhEntity> herten = new ArrayList<>();
        // Three caged deer in a row at relative X 5, 8 and 11 on Z 11 (2 + 3n).
        for (int n = 1; n <= 3; n++) {
            GuhEntity hert = Park.kooiHert(level,
                    net.minecraft.world.phys.Vec3.atBottomCenterOf(h.absolutePos(new BlockPos(2 + 3 * n, 2, 11))));
            // Written before addFreshEntity so the tag is already present when the entity joins
            // the level.
            hert.getPersistentData().putString("guhs_bezetting", "park_hert_" + n + "@test");
            level.addFreshEntity(hert);
            herten.add(hert);
        }

        // The finally block removes NPCs, deer and both players even when an assertion throws
        // halfway through.
        try {
            // Het gesprek met de wachter begint de quest, alleen voor deze speler.
            w.talk(wachter, p);
            // Answer index 1 to the warden starts the line at step 1.
            w.antwoord(wachter, p, 1);
            h.assertTrue(Park.LIJN.stap(p) == 1 && Park.LIJN.stap(p2) == 0,
                    "begun (only for this player)");

            // Lezen: hetzelfde bord telt één keer.
            Park.lees(p, 1);
            // Boards 1, 1 and 2 give gelezen 2 while the step stays 1; board 3 then moves the line
            // to step 2.
            Park.lees(p, 1);
            Park.lees(p, 2);
            h.assertTrue(Park.LIJN.stap(p) == 1 && Park.gelezen(p) == 2, "two read");
            Park.lees(p, 3);
            h.assertTrue(Park.LIJN.stap(p) == 2, "all three read");

            // Voeren: elk Hertguhtje telt één keer en kost één knabbel.
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.KAAS_KNABBELS.get(), 5));
            // The second click on the same deer must not raise gevoerd; the three distinct deer
            // together move the line to step 3.
            Park.klik(herten.get(0), p, InteractionHand.MAIN_HAND);
            Park.klik(herten.get(0), p, InteractionHand.MAIN_HAND);
            h.assertTrue(Park.gevoerd(p) == 1, "the same Hertguhtje counts once");
            Park.klik(herten.get(1), p, InteractionHand.MAIN_HAND);
            Park.klik(herten.get(2), p, InteractionHand.MAIN_HAND);
            h.assertTrue(Park.LIJN.stap(p) == 3, "all three fed");
            h.assertTrue(p.getMainHandItem().getCount() == 1, "one knabbel each: " + p.getMainHandItem().getCount());

            // De kooi-Hertguhtjes worden niet tam en blijven van de kooi.
            h.assertTrue(herten.stream().noneMatch(net.minecraft.world.entity.TamableAnimal::isTame)
                            && herten.stream().allMatch(Park::kooiHert),
                    "kooi Hertguhtjes stay the kooi's");

            // De verzorger wil tarwe, die heb je nog niet.
            v.talk(verzorger, p);
            // Talking without wheat leaves the step at 3; after six wheat are added, the next talk
            // moves it to 4 and takes all six.
            h.assertTrue(Park.LIJN.stap(p) == 3, "no wheat yet");
            p.getInventory().add(new ItemStack(net.minecraft.world.item.Items.WHEAT, 6));
            v.talk(verzorger, p);
            h.assertTrue(Park.LIJN.stap(p) == 4 && p.getInventory().countItem(net.minecraft.world.item.Items.WHEAT) == 0,
                    "the wheat is delivered");

            // En dan het slot bij de wachter.
            w.talk(wachter, p);
            // Answer index 3 after talking closes the line, gives one statue item and spawns one
            // tame Hertguhtje owned by p within six blocks.
            w.antwoord(wachter, p, 3);
            h.assertTrue(Park.LIJN.klaar(p), "done");
            h.assertTrue(p.getInventory().countItem(ParkFeature.EIGEN_BEELD_ITEM.get()) == 1, "the little statue");

            // De beloning: een eigen, tam Hertguhtje.
            List<GuhEntity> eigen = level.getEntitiesOfClass(GuhEntity.class,
                    p.getBoundingBox().inflate(6),
                    g -> g.isTame() && g.isOwnedBy(p) && g.getVariant() == GuhVariant.HERTGUHTJE);
            h.assertTrue(eigen.size() == 1, "one Hertguhtje of your own: " + eigen.size());

            // Nog een keer antwoorden geeft niets extra.
            Park.LIJN.zet(p, 4);
            w.antwoord(wachter, p, 3);
            h.assertTrue(level.getEntitiesOfClass(GuhEntity.class, p.getBoundingBox().inflate(6),
                            g -> g.isTame() && g.isOwnedBy(p) && g.getVariant() == GuhVariant.HERTGUHTJE).size() == 1
                    && p.getInventory().countItem(ParkFeature.EIGEN_BEELD_ITEM.get()) == 1, "never twice");

            // Met het beeld op het eigen Hertguhtje klikken: het beeld neemt zijn uiterlijk over.
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ParkFeature.EIGEN_BEELD_ITEM.get()));
            Park.klik(eigen.get(0), p, InteractionHand.MAIN_HAND);
            net.minecraft.world.item.component.CustomData data =
                    p.getMainHandItem().get(DataComponents.CUSTOM_DATA);
            h.assertTrue(data != null
                            && "hertguhtje".equals(data.copyTag().getStringOr("guhs_beeld_variant", "")),
                    "the statue took its look");

            // The reward deer is discarded only on success; the finally block handles everything
            // else.
            eigen.forEach(Entity::discard);
            h.succeed();
        } finally {
            herten.forEach(Entity::discard);
            wachter.discard();
            verzorger.discard();
            Park.LIJN.wis(p);
            h.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
            h.getLevel().removePlayerImmediately(p2, Entity.RemovalReason.DISCARDED);
        }
    }

    /**
     * De blokken en kleine regels van het park: de prullenbak, het eigen
     * beeld en wat het laat vallen, een vaste Reis-Guh, het parkbeeld,
     * lezen buiten de quest, de Hertguhtje-pagina en het kooi-Hertguhtje.
     */
    @GuhTest(template = KAMER, batch = "park", timeoutTicks = 200)
    public static void parkBlokken(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        ServerPlayer p = speler(h, new BlockPos(7, 2, 7));
        try {
            // Prullenbak: gewone spullen eet hij op, een zwaard niet.
            BlockPos bak = h.absolutePos(new BlockPos(5, 2, 5));
            level.setBlockAndUpdate(bak, ParkFeature.PRULLENBAK.get().defaultBlockState());
            BlockHitResult hit = new BlockHitResult(
                    net.minecraft.world.phys.Vec3.atCenterOf(bak), Direction.UP, bak, false);

            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIRT, 5));
            // useItemOn is called on the block state directly, with no player interaction packet;
            // five dirt must become four.
            level.getBlockState(bak).useItemOn(p.getMainHandItem(), level, p, InteractionHand.MAIN_HAND, hit);
            h.assertTrue(p.getMainHandItem().getCount() == 4, "one eaten");

            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_SWORD));
            level.getBlockState(bak).useItemOn(p.getMainHandItem(), level, p, InteractionHand.MAIN_HAND, hit);
            h.assertTrue(p.getMainHandItem().is(Items.DIAMOND_SWORD), "a sword is too nice");

            // Het eigen beeld: een blok-entiteit die variant en naam onthoudt
            // en zichzelf met die variant laat vallen.
            BlockPos beeld = h.absolutePos(new BlockPos(9, 2, 5));
            // The type is asserted before the cast, so a wrong block entity fails with a message
            // rather than a ClassCastException.
            level.setBlockAndUpdate(beeld, ParkFeature.EIGEN_BEELD.get().defaultBlockState());
            h.assertTrue(level.getBlockEntity(beeld) instanceof BeeldBlockEntity, "a statue block entity");
            ((BeeldBlockEntity) level.getBlockEntity(beeld)).zet(GuhVariant.MINT, net.minecraft.network.chat.Component.literal("Muntje"));

            // Passing the block entity lets the drop carry its data; exactly one statue item is
            // expected, with variant mint.
            List<ItemStack> drops = Block.getDrops(level.getBlockState(beeld), level, beeld, level.getBlockEntity(beeld));
            h.assertTrue(drops.size() == 1 && drops.get(0).is(ParkFeature.EIGEN_BEELD_ITEM.get())
                            && "mint".equals(drops.get(0).get(DataComponents.CUSTOM_DATA)
                            .copyTag().getStringOr("guhs_beeld_variant", "")),
                    "drops itself with its look");

            // Een vaste Reis-Guh laat zich niet oppakken.
            nl.qualero.guhs.entity.GuhNpcEntity reis = npc(h, nl.qualero.guhs.entity.GuhNpcEntity.Kind.REISGUH,
                    new BlockPos(3, 2, 10));
            // The flag is set before pickUp; the NPC must still be in the world afterwards.
            reis.getPersistentData().putBoolean("guhs_reis_vast", true);
            nl.qualero.guhs.quest.Reisguh.pickUp(reis, p);
            h.assertTrue(!reis.isRemoved(), "she can not be picked up");
            reis.discard();

            // Een parkbeeld heeft ook een blok-entiteit.
            net.minecraft.world.level.block.state.BlockState b =
                    ParkFeature.BEELD.get().defaultBlockState().setValue(ParkBlokken.BEELD, ParkBlokken.Soort.OPA_KAASGUH);
            level.setBlockAndUpdate(h.absolutePos(new BlockPos(11, 2, 9)), b);
            h.assertTrue(level.getBlockEntity(h.absolutePos(new BlockPos(11, 2, 9))) instanceof BeeldBlockEntity,
                    "a park statue");

            // Lezen buiten de questlijn telt niet.
            Park.LIJN.wis(p);
            // After wis the player is outside the line, so reading board 2 must leave both step
            // and read count at 0.
            Park.lees(p, 2);
            h.assertTrue(Park.LIJN.stap(p) == 0 && Park.gelezen(p) == 0, "reading outside the questline counts for nothing");

            // De Hertguhtje: gewei, geen personage, en in de GuhDex-lijsten.
            h.assertTrue(GuhVariant.HERTGUHTJE.shows("hert_gewei_links")
                            && !GuhVariant.NORMAL.shows("hert_gewei_links")
                            && !GuhVariant.HERTGUHTJE.isCharacter()
                            && GuhDex.ENTRIES.contains(GuhVariant.HERTGUHTJE)
                            && GuhDex.EXTRA.contains(GuhVariant.HERTGUHTJE)
                            && GuhDex.TAMEABLE.contains(GuhVariant.HERTGUHTJE),
                    "the Hertguhtje's page");

            // Een kooi-Hertguhtje draagt de vlag van de kooi.
            GuhEntity hert = Park.kooiHert(level, net.minecraft.world.phys.Vec3.atBottomCenterOf(h.absolutePos(new BlockPos(7, 2, 11))));
            h.assertTrue(GuhHooks.heeft(hert, 536870912) && hert.getVariant() == GuhVariant.HERTGUHTJE,
                    "a kooi Hertguhtje");
            h.succeed();
        } finally {
            // Only the player needs removing here, because the NPC was already discarded above.
            h.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
        }
    }

}
