/*
 * Game tests for the modular vesting structure, checked from several sides. They cover the
 * registry pools and templates against size limits and the structure JSON, the sidecar of named
 * spots, and structure starts generated for two fixed seeds over rings of the placement grid. They
 * also compare, chunk by chunk, against the old single-pool definition parsed from an embedded
 * JSON string, and cover player interactions with cell guhs and a wings item frame. The helpers at
 * the top build survival mock players, remove them, read quest advancements and list candidate
 * start chunks, and the generation tests share them with the SEEDS array. The interaction tests
 * run in a test room template and clean up their entities and players in a finally block, so
 * succeed is reached only when no assertion has thrown.
 */
package nl.qualero.guhs.feature.einde2.vesting;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.einde2.Einde2Test;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.guheinde.MagereCellen;
import nl.qualero.guhs.feature.knus.PleinSlot;
import nl.qualero.guhs.feature.reisguh.ReisguhGameTests;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModItems;
import nl.qualero.guhs.world.Terugkeer;

import org.slf4j.Logger;

/**
 * Gametests voor de modulaire vesting: de pools en templates, het plekken-blad, de gegenereerde kopieën, de
 * startchunks tegenover de oude vesting, de cel-guhs en de guhvleugels per speler.
 */
public class E2VestingGameTests {
    /**
     * Used by the two generation tests to log what they sampled, so the spread of pieces can be
     * read from the test log.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String EMPTY = "empty";
    private static final String KAMER = "einde2_vesting_test_kamer";
    private static final String CEL = "einde2_vesting_test_cel";
    /**
     * Every test here runs in this one batch.
     */
    private static final String BATCH = "einde2_vesting";
    /**
     * Both generation tests loop over these seeds; einde2VestingZelfdePlekken takes 100 chunks per
     * seed and so expects a total of exactly 200, which holds only while this array has two
     * entries.
     */
    private static final long[] SEEDS = {21400701L, 21400702L};
    // Hoogste toegestane afstand van de bovenkant van een stuk tot de vloer van de kern.
    private static final int MAX_BOVEN = 43;
    // Horizontaal bereik rond het midden van de kern, gelijk aan max_distance_from_center.
    private static final int MAX_AFSTAND = 80;
    /**
     * Captures the text between "Left[" and the next "]" in the string form of a pool element; an
     * element whose string form lacks this fails the template check in
     * einde2VestingStukkenEnPools.
     */
    private static final Pattern TEMPLATE = Pattern.compile("Left\\[([^\\]]+)\\]");
    /**
     * Every sampled start must hold each of these exactly once, the pools must contain all of
     * them, and "kern" must also be the first piece.
     */
    private static final List<String> ALTIJD = List.of("kern", "fundering", "keuken", "troon", "dak", "cellenblok", "steiger");
    /**
     * Each start holds exactly one of these ships, and over all samples at least two different
     * ones must appear.
     */
    private static final List<String> SCHEPEN = List.of("schip_groot", "schip_sloep", "schip_ballon");
    // De oude structuurdefinitie, met de oude pool en één stuk.
    private static final String OUD = """
            {"type": "guhs:guheinde_eiland", "biomes": "#guhs:has_structure/mika_vesting", "step": "surface_structures", "spawn_overrides": {},
             "terrain_adaptation": "none", "min_distance": 1100, "min_surface_y": 50, "check_radius": 10,
             "jigsaw": {"type": "minecraft:jigsaw", "biomes": "#guhs:has_structure/mika_vesting", "step": "surface_structures", "spawn_overrides": {},
                        "terrain_adaptation": "none", "start_pool": "guhs:mika_vesting/start", "size": 1, "start_height": {"absolute": 0},
                        "project_start_to_heightmap": "WORLD_SURFACE_WG", "start_jigsaw_name": "guhs:mika_vesting_midden",
                        "max_distance_from_center": 64, "use_expansion_hack": false}}""";

    /**
     * A mock player switched to survival, so interactions consume items as they would in normal
     * play.
     */
    private static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer player = GuhMockPlayer.of(helper);
        player.setGameMode(GameType.SURVIVAL);
        return player;
    }

    /**
     * Removes the mock player at once, so it does not stay in the shared test level after the
     * test.
     */
    private static void weg(GameTestHelper helper, ServerPlayer player) {
        helper.getLevel().removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
    }

    private static boolean gedaan(ServerPlayer player, String naam) {
        // The quest advancement is looked up by the id "quest/" plus the name; an unregistered
        // advancement gives false instead of an exception.
        AdvancementHolder holder = player.level().getServer().getAdvancements().get(Guhs.id("quest/" + naam));
        return holder != null && player.getAdvancements().getOrStartProgress(holder).isDone();
    }

    /** De namen van de stukken in volgorde; {@code "?"} voor een stuk zonder template. */
    private static List<String> stukken(StructureStart start) {
        List<String> uit = new ArrayList<>();
        for (StructurePiece piece : start.getPieces()) {
            Identifier t = PleinSlot.template(piece);
            // A piece from the vesting folder keeps only its short name, so
            // "guhs:einde2_vesting/kern" becomes "kern"; a template from another folder keeps its
            // full namespaced id, and a piece without a template becomes "?".
            uit.add(t == null ? "?" : t.getPath().startsWith("einde2_vesting/")
                    ? t.getPath().substring("einde2_vesting/".length()) : t.toString());
        }
        return uit;
    }

    /** De mogelijke startchunks in de ringen 3 tot en met {@code ring} van het raster van de vesting. */
    private static List<ChunkPos> kandidaten(GameTestHelper helper, long seed, int ring) {
        StructureSet set = helper.getLevel().registryAccess().lookupOrThrow(Registries.STRUCTURE_SET)
                .getValue(Guhs.id("mika_vesting"));
        // The cast assumes the set uses random spread placement; any other placement type throws
        // ClassCastException here.
        RandomSpreadStructurePlacement spread = (RandomSpreadStructurePlacement) set.placement();
        List<ChunkPos> uit = new ArrayList<>();
        // Starting at 3 skips the inner grid cells; ring r has 8r border cells, so rings 3 to 9
        // give 336 candidates and rings 3 to 14 give 816.
        for (int r = 3; r <= ring; r++) {
            for (int rx = -r; rx <= r; rx++) {
                for (int rz = -r; rz <= r; rz++) {
                    // Alleen de rand van ring r.
                    if (Math.max(Math.abs(rx), Math.abs(rz)) == r) {
                        // Grid cell (rx, rz) times the spacing gives a chunk coordinate inside
                        // that cell, and the placement turns it into that cell's potential start
                        // chunk for the seed; with spacing 20, cell (3, 0) passes chunk (60, 0).
                        uit.add(spread.getPotentialStructureChunk(seed, rx * spread.spacing(), rz * spread.spacing()));
                    }
                }
            }
        }
        return uit;
    }

    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2VestingStukkenEnPools(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Registry<StructureTemplatePool> pools = level.registryAccess().lookupOrThrow(Registries.TEMPLATE_POOL);
        Set<String> templates = new TreeSet<>();
        int aantal = 0;
        // Only pools in the guhs namespace under "einde2_vesting/" are checked and counted; all
        // other pools are skipped.
        for (Map.Entry<ResourceKey<StructureTemplatePool>, StructureTemplatePool> e : pools.entrySet()) {
            Identifier id = e.getKey().identifier();
            if (!id.getNamespace().equals("guhs") || !id.getPath().startsWith("einde2_vesting/")) {
                continue;
            }
            aantal++;
            StructureTemplatePool pool = e.getValue();
            helper.assertTrue(pool.size() > 0, "pool " + id + " is empty");
            // Shuffling with a fixed seed only serves to list the elements; repeated entries
            // collapse in the TreeSet of template names.
            for (StructurePoolElement element : pool.getShuffledTemplates(RandomSource.create(1))) {
                // De template-id wordt uit de tekstvorm van het element gelezen.
                Matcher m = TEMPLATE.matcher(element.toString());
                helper.assertTrue(m.find(), "pool " + id + " holds something that is not a template: " + element);
                Identifier t = Identifier.parse(m.group(1));
                // A pool may only refer to templates inside the vesting folder.
                helper.assertTrue(t.getPath().startsWith("einde2_vesting/"), "pool " + id + " holds a piece of somebody else: " + t);
                // Each referenced template must load from the structure manager, not merely be
                // named.
                helper.assertTrue(level.getStructureManager().get(t).isPresent(), "pool " + id + ": no template " + t);
                templates.add(t.getPath().substring("einde2_vesting/".length()));
            }
        }
        // At least 20 pools and 28 distinct templates must have been found.
        helper.assertTrue(aantal >= 20 && templates.size() >= 28,
                "the vesting has its pools and pieces: " + aantal + " pools, " + templates.size() + " pieces");
        helper.assertTrue(templates.containsAll(ALTIJD) && templates.containsAll(SCHEPEN),
                "the keep, the cellenblok, the steiger and three ships: " + templates);
        // Tower and bridge kinds are counted by name prefix, and each needs at least three.
        helper.assertTrue(templates.stream().filter(t -> t.startsWith("toren_")).count() >= 3
                        && templates.stream().filter(t -> t.startsWith("brug_")).count() >= 3,
                "several tower types and bridges: " + templates);
        for (String t : templates) {
            // orElseThrow cannot fire here, since every name in the set already passed the load
            // check above.
            Vec3i size = level.getStructureManager().get(Guhs.id("einde2_vesting/" + t)).orElseThrow().getSize();
            // Width must be 1 to 48, depth at most 48 and height at most 32 blocks.
            helper.assertTrue(size.getX() > 0 && size.getX() <= 48 && size.getZ() <= 48 && size.getY() <= 32,
                    t + " has size " + size);
        }
        // Reads the raw JSON resource rather than the parsed registry entry, so the literal field
        // values are compared.
        JsonObject s = ReisguhGameTests.json("/data/guhs/worldgen/structure/mika_vesting.json");
        JsonObject j = s.getAsJsonObject("jigsaw");
        helper.assertTrue(s.get("type").getAsString().equals("guhs:guheinde_eiland")
                        && s.get("min_distance").getAsInt() == 1100 && s.get("min_surface_y").getAsInt() == 50
                        && s.get("check_radius").getAsInt() == 10,
                "the ground check of the vesting is unchanged");
        // The jigsaw must start from the new start pool with size 7 and a reach equal to
        // MAX_AFSTAND.
        helper.assertTrue(j.get("start_pool").getAsString().equals("guhs:einde2_vesting/start")
                        && j.get("start_jigsaw_name").getAsString().equals("guhs:mika_vesting_midden")
                        && j.get("size").getAsInt() == 7
                        && j.get("max_distance_from_center").getAsInt() == MAX_AFSTAND,
                "the jigsaw starts from our pool: " + j);
        // With the reach at 80 this gives 92 ≤ 128 and 80 ≤ 96.
        helper.assertTrue(j.get("max_distance_from_center").getAsInt() + 12 <= 128
                        && j.get("max_distance_from_center").getAsInt() <= 96,
                "its reach fits");
        JsonObject p = ReisguhGameTests.json("/data/guhs/worldgen/structure_set/mika_vesting.json").getAsJsonObject("placement");
        // The kandidaten helper reads spacing from this placement, so the grid the generation
        // tests walk depends on these values.
        helper.assertTrue(p.get("salt").getAsInt() == 20260926 && p.get("spacing").getAsInt() == 20
                        && p.get("separation").getAsInt() == 8,
                "the set of the vesting is unchanged: " + p);
        // De oude pool en zijn templates blijven bestaan.
        helper.assertTrue(pools.getValue(Guhs.id("mika_vesting/start")) != null
                        && level.getStructureManager().get(Guhs.id("mika_vesting")).isPresent()
                        && level.getStructureManager().get(Guhs.id("mika_vesting_schip")).isPresent(),
                "the old pool and its two templates stay");
        helper.succeed();
    }

    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2VestingPlekken(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The sidecar of the vesting must be of the jigsaw kind; its spots are then checked by
        // name and kind.
        Plekken.Blad blad = Plekken.blad("mika_vesting");
        helper.assertTrue(blad.soort().equals("jigsaw"), "the vesting has a jigsaw sidecar");
        Map<String, Plekken.Plek> plekken = blad.plekken();
        // Map.of cannot be extended, so it is wrapped in a TreeMap, which also gives a fixed,
        // sorted order for the checks.
        Map<String, String> wil = new TreeMap<>(Map.of(
                "kok", "npc", "kapitein", "npc", "keuken", "zone", "schatkamer", "zone",
                "vetbootje_opdracht", "prop"
        ));
        // Adds eight cell spots, cel_1 to cel_8, all of kind prop.
        for (int i = 1; i <= 8; i++) {
            wil.put("cel_" + i, "prop");
        }
        for (var e : wil.entrySet()) {
            Plekken.Plek plek = plekken.get(e.getKey());
            helper.assertTrue(plek != null && plek.soort().equals(e.getValue()),
                    "plek " + e.getKey() + " (" + e.getValue() + ") is there");
        }
        // The equals calls are made on the constant strings, so a spot with a null kind fails the
        // assertion instead of throwing.
        helper.assertTrue("MIKA_KOK".equals(plekken.get("kok").kind())
                        && "VESTINGKAPITEIN_MIKA".equals(plekken.get("kapitein").kind()),
                "the kok and the kapitein name the characters of phase B");
        helper.assertTrue(plekken.get("kok").stuk().equals(plekken.get("keuken").stuk()),
                "the kok stands in the kitchen piece");
        // Elke plek ligt binnen de afmetingen van het template van zijn stuk.
        for (Plekken.Plek plek : plekken.values()) {
            helper.assertTrue(plek.stuk() != null && plek.stuk().startsWith("einde2_vesting/"),
                    "plek " + plek.id() + " names its piece");
            var template = level.getStructureManager().get(Guhs.id(plek.stuk())).orElse(null);
            helper.assertTrue(template != null, "plek " + plek.id() + ": no template " + plek.stuk());
            // The box runs from 0 to size minus one on each axis; a template of size 9×5×7 gives
            // the box 0..8, 0..4, 0..6.
            BoundingBox doos = new BoundingBox(0, 0, 0, template.getSize().getX() - 1,
                    template.getSize().getY() - 1, template.getSize().getZ() - 1);
            // The second corner is optional; a spot without one is only checked at its position.
            helper.assertTrue(doos.isInside(plek.pos())
                            && (plek.tot() == null || doos.isInside(plek.tot())),
                    "plek " + plek.id() + " lies inside " + plek.stuk());
        }
        helper.succeed();
    }

    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 6000)
    public static void einde2VestingStart(GameTestHelper helper) {
        Set<String> gezien = new TreeSet<>();
        int totaal = 0;
        int top = 0;
        int hoogsteY = 0;
        int meeste = 0;
        // Starting at MAX_VALUE lets the first sampled start set the minimum.
        int minste = Integer.MAX_VALUE;
        for (long seed : SEEDS) {
            // One test world per seed; each candidate chunk is asked for a vesting start in that
            // world.
            Einde2Test.Wereld w = Einde2Test.wereld(helper, seed);
            int gevonden = 0;
            for (ChunkPos chunk : kandidaten(helper, seed, 14)) {
                StructureStart start = Einde2Test.start(w, "mika_vesting", chunk);
                // A chunk without a start is skipped and does not count toward the per-seed
                // minimum.
                if (start == null) {
                    continue;
                }
                List<String> namen = stukken(start);
                String wat = "seed " + seed + " " + chunk + " " + namen;
                helper.assertTrue(namen.get(0).equals("kern"), "starts with the kern: " + wat);
                for (String s : ALTIJD) {
                    helper.assertTrue(namen.stream().filter(s::equals).count() == 1, "exactly one " + s + ": " + wat);
                }
                helper.assertTrue(namen.stream().filter(SCHEPEN::contains).count() == 1,
                        "exactly one vetschip: " + wat);
                // Exactly one of slaapzaal and depot must appear.
                helper.assertTrue(namen.stream().filter(n -> n.equals("slaapzaal") || n.equals("depot")).count() == 1,
                        "the second storey: " + wat);
                // A start built from the new pools must be recognised as a modular copy.
                helper.assertTrue(E2VestingFeature.modulair(start), "a modular copy: " + wat);

                // Hoogte en bereik worden gemeten vanaf de vloer en het midden van de kern.
                BoundingBox kern = start.getPieces().get(0).getBoundingBox();
                int vloer = kern.minY();
                // Integer midpoint of the kern box; minX 100 and maxX 131 give 115.
                int mx = (kern.minX() + kern.maxX()) / 2;
                int mz = (kern.minZ() + kern.maxZ()) / 2;
                for (StructurePiece piece : start.getPieces()) {
                    BoundingBox b = piece.getBoundingBox();
                    // Every piece must top out at most 43 blocks above the kern floor, stay below
                    // y 128 and start above y 0.
                    helper.assertTrue(b.maxY() - vloer <= MAX_BOVEN && b.maxY() <= 127 && b.minY() > 0,
                            "a piece at y " + b.minY() + ".." + b.maxY() + " (floor " + vloer + "): " + wat);
                    // Each piece must lie within 80 blocks of the kern centre on X and Z.
                    helper.assertTrue(b.minX() >= mx - MAX_AFSTAND && b.maxX() <= mx + MAX_AFSTAND
                                    && b.minZ() >= mz - MAX_AFSTAND && b.maxZ() <= mz + MAX_AFSTAND,
                            "a piece outside the reach: " + b + ": " + wat);
                    // Shifting right by four turns block coordinates into chunk coordinates,
                    // rounding down for negatives (-1 gives chunk -1); each piece must lie within
                    // 8 chunks of the start chunk.
                    helper.assertTrue(b.minX() >> 4 >= chunk.x() - 8 && b.maxX() >> 4 <= chunk.x() + 8
                                    && b.minZ() >> 4 >= chunk.z() - 8 && b.maxZ() >> 4 <= chunk.z() + 8,
                            "a piece further than 8 chunks from the start chunk: " + wat);
                    top = Math.max(top, b.maxY() - vloer);
                    hoogsteY = Math.max(hoogsteY, b.maxY());
                }
                // Het cellenblok heeft zes cellen, elke kerkertoren twee.
                List<BlockPos> cellen = VestingCellen.cellen(start);
                long kerkers = namen.stream().filter("toren_kerker"::equals).count();
                // Six cells from the cellenblok plus two per kerker tower, so a start with two
                // kerker towers needs 10 cells.
                helper.assertTrue(cellen.size() == 6 + 2 * kerkers,
                        cellen.size() + " cells for " + kerkers + " kerkertorens: " + wat);
                for (BlockPos cel : cellen) {
                    // Each cell position must lie inside the box of a piece whose template is the
                    // cellenblok or a kerker tower.
                    helper.assertTrue(start.getPieces().stream().anyMatch(piece -> piece.getBoundingBox().isInside(cel)
                                    && PleinSlot.template(piece) != null
                                    && (PleinSlot.template(piece).getPath().endsWith("cellenblok")
                                    || PleinSlot.template(piece).getPath().endsWith("toren_kerker"))),
                            "cell " + cel + " lies in a cell piece: " + wat);
                }
                for (String id : List.of("kok", "kapitein", "vetbootje_opdracht", "schatkamer")) {
                    // These four spots must resolve to a world position in every sampled start.
                    helper.assertTrue(Plekken.wereld(start, Plekken.plek("mika_vesting", id)) != null,
                            "plek " + id + " has a spot in this copy: " + wat);
                }
                gezien.addAll(namen);
                meeste = Math.max(meeste, namen.size());
                minste = Math.min(minste, namen.size());
                totaal++;
                // Hoogstens twaalf vestingen per seed.
                if (++gevonden >= 12) {
                    break;
                }
            }
            // Each seed must yield at least six vestingen in rings 3 to 14.
            helper.assertTrue(gevonden >= 6, "seed " + seed + ": only " + gevonden + " vestingen in 14 rings of the grid");
        }
        LOGGER.info("einde2_vesting: {} vestingen sampled: {}-{} pieces, at most {} above the floor of the start, highest block y {}, {} different pieces: {}",
                totaal, minste, meeste, top, hoogsteY, gezien.size(), gezien);
        helper.assertTrue(gezien.stream().filter(SCHEPEN::contains).count() >= 2,
                "more than one kind of ship comes by: " + gezien);
        // Across both seeds, at least two tower kinds and at least 18 distinct piece names must
        // have appeared.
        helper.assertTrue(gezien.stream().filter(n -> n.startsWith("toren_")).count() >= 2 && gezien.size() >= 18,
                "vestingen differ: " + gezien);
        helper.succeed();
    }

    /** De nieuwe vesting start in precies dezelfde chunks als de oude definitie. */
    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 6000)
    public static void einde2VestingZelfdePlekken(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        RegistryAccess access = level.registryAccess();
        // Registry ops let the parser resolve the biome tag and the pool reference in the embedded
        // definition.
        Structure oud = Structure.DIRECT_CODEC.parse(RegistryOps.create(JsonOps.INSTANCE, access), JsonParser.parseString(OUD))
                .getOrThrow();
        // The parsed structure is not registered, so a direct holder is made for the generate
        // call.
        Holder<Structure> houder = Holder.direct(oud);
        int samen = 0;
        int wel = 0;
        List<String> anders = new ArrayList<>();
        boolean oudGezien = false;
        for (long seed : SEEDS) {
            Einde2Test.Wereld w = Einde2Test.wereld(helper, seed);
            int n = 0;
            for (ChunkPos chunk : kandidaten(helper, seed, 9)) {
                // Rings 3 to 9 give 336 candidates, and this cap stops at exactly 100 per seed, so
                // the count reaches 200 over both seeds.
                if (n++ >= 100) {
                    break;
                }
                // The old definition is generated with the same generator, seed, chunk and height
                // source as the new one, using its own biome set as the filter.
                StructureStart was = oud.generate(houder, level.dimension(), access, w.generator(), w.generator().getBiomeSource(),
                        w.random(), level.getStructureManager(), seed, chunk, 0, w.hoogte(), oud.biomes()::contains);
                StructureStart nu = Einde2Test.start(w, "mika_vesting", chunk);
                samen++;
                if (was.isValid()) {
                    wel++;
                    // Only the first valid old start is checked for being non-modular.
                    if (!oudGezien) {
                        oudGezien = true;
                        helper.assertTrue(!E2VestingFeature.modulair(was), "a vesting of the old templates is not a modular copy");
                    }
                }
                // A mismatch is recorded either way: a chunk that gains a vesting and one that
                // loses it both appear in the list.
                if (was.isValid() != (nu != null)) {
                    anders.add("seed " + seed + " " + chunk + ": before " + was.isValid() + ", now " + (nu != null));
                }
            }
        }
        LOGGER.info("einde2_vesting: {} chunks of the grid, a vesting in {} of them, before and now", samen, wel);
        // Requires the full 200 chunks and at least 20 old starts, so an empty grid cannot pass
        // the comparison by default.
        helper.assertTrue(samen == 200 && wel >= 20, samen + " chunks sampled, " + wel + " with a vesting");
        helper.assertTrue(anders.isEmpty(), "the same chunks start a vesting as before: " + anders);
        helper.succeed();
    }

    /**
     * Het bevrijden van cel-guhs telt per speler en per guh, alleen met een kaasknabbel in de hand, en niet voor
     * kelder-guhs; bij zes volgt de tweede advancement.
     */
    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 200)
    public static void einde2VestingCellenPerSpeler(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer a = speler(helper);
        ServerPlayer b = speler(helper);
        List<GuhEntity> extra = new ArrayList<>();
        // The cell template is placed one block above the test origin.
        BlockPos hoek = helper.absolutePos(new BlockPos(0, 1, 0));
        level.getStructureManager().get(Guhs.id(CEL)).orElseThrow()
                .placeInWorld(level, hoek, hoek, new StructurePlaceSettings(), level.getRandom(), 2);

        // The checks run five ticks later, giving the placed template's entities time to join the
        // level before they are searched.
        helper.runAfterDelay(5, () -> {
            try {
                // A unit box at relative block (3, 2, 3) inflated by 3 searches a 7×7×7 block
                // space for MAGER guhs only.
                List<GuhEntity> guhs = level.getEntitiesOfClass(GuhEntity.class,
                        new AABB(helper.absolutePos(new BlockPos(3, 2, 3))).inflate(3),
                        g -> g.getVariant() == GuhVariant.MAGER);
                helper.assertTrue(guhs.size() == 1 && VestingCellen.isCelGuh(guhs.get(0)),
                        "the template holds one cell guh with its tag: " + guhs.size());
                GuhEntity guh = guhs.get(0);

                // Both players get a stack of 16 knabbels, so eating one shows as a count of 15.
                a.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.KAAS_KNABBELS.get(), 16));
                b.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.KAAS_KNABBELS.get(), 16));

                helper.assertTrue(VestingCellen.bevrijd(a) == 0 && !gedaan(a, "einde2_vesting_bevrijd"),
                        "nothing freed yet");

                a.interactOn(guh, InteractionHand.MAIN_HAND, guh.position());
                helper.assertTrue(VestingCellen.bevrijd(a) == 1 && gedaan(a, "einde2_vesting_bevrijd")
                                && !gedaan(a, "einde2_vesting_bevrijder"),
                        "the first one counts");
                // One knabbel is eaten and the guh stays alive with the same variant.
                helper.assertTrue(a.getMainHandItem().getCount() == 15 && guh.isAlive()
                                && guh.getVariant() == GuhVariant.MAGER,
                        "it ate the knabbel and stays in its cell");
                a.interactOn(guh, InteractionHand.MAIN_HAND, guh.position());
                // A second click by the same player neither counts nor eats a knabbel.
                helper.assertTrue(VestingCellen.bevrijd(a) == 1 && a.getMainHandItem().getCount() == 15,
                        "the same guh does not count twice for one player");
                helper.assertTrue(VestingCellen.bevrijd(b) == 0, "per player");
                b.interactOn(guh, InteractionHand.MAIN_HAND, guh.position());
                helper.assertTrue(VestingCellen.bevrijd(b) == 1 && VestingCellen.bevrijd(a) == 1
                        && gedaan(b, "einde2_vesting_bevrijd"), "the second player frees it too");
                // A kelder guh from MagereCellen; freeing it raises that counter to 2 while the
                // vesting count stays at 1.
                GuhEntity kelder = MagereCellen.nieuweMagere(level,
                        helper.absolutePos(new BlockPos(1, 2, 5)));
                extra.add(kelder);
                a.interactOn(kelder, InteractionHand.MAIN_HAND, kelder.position());
                helper.assertTrue(VestingCellen.bevrijd(a) == 1
                                && GuhQuests.saved(a).getIntOr("guhs_guheinde_gered", 0) == 2,
                        "a kelder guh is not a vesting guh");
                GuhEntity tweede = VestingCellen.nieuwe(level,
                        helper.absolutePos(new BlockPos(5, 2, 5)));
                extra.add(tweede);
                helper.assertTrue(VestingCellen.isCelGuh(tweede), "a new cell guh carries the tag");
                // The hand is copied so that the empty-hand try can be followed by the same stack.
                ItemStack hand = a.getMainHandItem().copy();
                a.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                a.interactOn(tweede, InteractionHand.MAIN_HAND, tweede.position());
                helper.assertTrue(VestingCellen.bevrijd(a) == 1, "no knabbel, no count");
                a.setItemInHand(InteractionHand.MAIN_HAND, hand);
                a.interactOn(tweede, InteractionHand.MAIN_HAND, tweede.position());
                helper.assertTrue(VestingCellen.bevrijd(a) == 2, "the second cell guh");

                // Four more cell guhs bring player a from 2 to 6; x is 1 + i % 3 * 2, so i = 3 to
                // 6 gives x 1, 3, 5 and 1.
                for (int i = 3; i <= 6; i++) {
                    // Checked before each new guh is freed, so the second advancement must not be
                    // granted at any count from 2 to 5.
                    helper.assertTrue(!gedaan(a, "einde2_vesting_bevrijder"), "not yet at " + (i - 1));
                    GuhEntity volgende = VestingCellen.nieuwe(level,
                            helper.absolutePos(new BlockPos(1 + i % 3 * 2, 2, 1)));
                    extra.add(volgende);
                    a.interactOn(volgende, InteractionHand.MAIN_HAND, volgende.position());
                    helper.assertTrue(VestingCellen.bevrijd(a) == i, "cell guh " + i);
                }
                // Player b freed only one guh and must not have the second advancement.
                helper.assertTrue(gedaan(a, "einde2_vesting_bevrijder") && !gedaan(b, "einde2_vesting_bevrijder"),
                        "six: the second advancement, for this player only");
                guh.discard();
            } finally {
                // Vrijgelaten guhs rond de testkamer opruimen.
                BlockPos midden = helper.absolutePos(new BlockPos(3, 2, 3));
                // Only freed guhs within 24 blocks of the room centre are removed, which leaves
                // those of other tests nearby alone.
                MagereCellen.vrij().stream().filter(g -> g.blockPosition().closerThan(midden, 24))
                        .forEach(Entity::discard);
                extra.forEach(Entity::discard);
                weg(helper, a);
                weg(helper, b);
            }
            helper.succeed();
        });
    }

    /** Een lege cel krijgt bij de controle een nieuwe cel-guh, een bezette cel niet. */
    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 200)
    public static void einde2VestingCelVultBij(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos cel = helper.absolutePos(new BlockPos(3, 2, 3));
        // The check runs 20 ticks after the test starts.
        helper.runAfterDelay(20, () -> {
            // The cell's record is cleared first and restored the same way in the finally block,
            // so later runs start from the same state.
            Terugkeer.zetGezien(level, "cel", cel, null);
            Terugkeer.zetGemist(level, "cel", cel, 60L);
            // controleer returns the cell guhs it spawned for the given cells, and the test
            // expects exactly one whose home is this cell.
            List<GuhEntity> nieuw = VestingCellen.controleer(level, List.of(cel), cel.getCenter());
            try {
                // The failure message adds whether the cell's position is ticking and its entities
                // are loaded, to show why no guh was spawned.
                helper.assertTrue(nieuw.size() == 1 && VestingCellen.isCelGuh(nieuw.get(0))
                                && cel.equals(MagereCellen.thuis(nieuw.get(0))),
                        "an empty cell gets a new cell guh with the tag: " + nieuw.size()
                                + " (ticking " + level.isPositionEntityTicking(cel)
                                + ", entities " + level.areEntitiesLoaded(ChunkPos.pack(cel)) + ")");
                // The guh from the first call now occupies the cell, so a second call must spawn
                // nothing.
                helper.assertTrue(VestingCellen.controleer(level, List.of(cel), cel.getCenter()).isEmpty(),
                        "a cell with its guh gets no second one");
            } finally {
                nieuw.forEach(Entity::discard);
                Terugkeer.zetGezien(level, "cel", cel, null);
            }
            helper.succeed();
        });
    }

    /** Het lijstje met guhvleugels geeft elke speler één paar en blijft zelf heel. */
    @GuhTest(template = KAMER, batch = BATCH)
    public static void einde2VestingVleugelsPerSpeler(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The frame hangs at relative (3, 3, 1) facing south, shows the wings and carries the tag
        // that marks it as the vesting frame.
        ItemFrame frame = new ItemFrame(level, helper.absolutePos(new BlockPos(3, 3, 1)), Direction.SOUTH);
        frame.setItem(new ItemStack(GuheindeFeature.GUHVLEUGELS.get()), false);
        frame.addTag("guhs_einde2_vesting_vleugels");
        level.addFreshEntity(frame);

        ServerPlayer a = speler(helper);
        ServerPlayer b = speler(helper);
        try {
            helper.assertTrue(!VestingVleugels.heeft(a, frame), "nothing taken yet");
            // Clicking the frame gives the player a pair and records that the player took one.
            a.interactOn(frame, InteractionHand.MAIN_HAND, frame.position());
            helper.assertTrue(GuhQuests.count(a, GuheindeFeature.GUHVLEUGELS.get()) == 1
                            && VestingVleugels.heeft(a, frame),
                    "a click gives a pair");
            helper.assertTrue(frame.isAlive() && frame.getItem().is(GuheindeFeature.GUHVLEUGELS.get()),
                    "and the frame keeps showing its pair");
            // A second click and an attack by the same player must not give another pair.
            a.interactOn(frame, InteractionHand.MAIN_HAND, frame.position());
            a.attack(frame);
            helper.assertTrue(GuhQuests.count(a, GuheindeFeature.GUHVLEUGELS.get()) == 1,
                    "one pair per player per ship");
            helper.assertTrue(GuhQuests.count(b, GuheindeFeature.GUHVLEUGELS.get()) == 0
                    && !VestingVleugels.heeft(b, frame), "per player");
            // Player b only attacks the frame; this still gives a pair, and the frame keeps its
            // item and stays alive.
            b.attack(frame);
            helper.assertTrue(GuhQuests.count(b, GuheindeFeature.GUHVLEUGELS.get()) == 1 && frame.isAlive()
                    && !frame.getItem().isEmpty(), "a tap gives the second player a pair too, the frame stays whole");
        } finally {
            // The frame and both players are removed even when an assertion fails.
            frame.discard();
            weg(helper, a);
            weg(helper, b);
        }
        helper.succeed();
    }
}
