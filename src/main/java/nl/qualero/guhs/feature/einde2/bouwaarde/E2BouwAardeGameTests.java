/*
 * Game tests in one batch check the ba_sing_guh build from several sides: how it is placed in the
 * world, its registered structure and tile templates, its marker sheet, the block content of
 * selected tiles, the cabbage-stall overlay and the blocks, loot and recipes of this domain. The
 * constant maps PLEKKEN, GROEPEN and KINDS drive the loops of the marker test. The helpers tel and
 * blok feed the tile test. Every test collects its checks with helper.assertTrue and only calls
 * helper.succeed() once all of them have passed. The tests share no state, so they can run in any
 * order.
 */
package nl.qualero.guhs.feature.einde2.bouwaarde;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.IntSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.neoforge.registries.DeferredBlock;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.einde2.Einde2Ontdekt;
import nl.qualero.guhs.feature.einde2.Einde2Test;
import nl.qualero.guhs.feature.einde2.LeegteBouwStructure;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Gametests voor 'Bouw Aarde': de leegte-bouw ba_sing_guh, zijn plekken, tegels, de koolkraam
 * en de blokken van dit domein.
 */
public class E2BouwAardeGameTests {

    /**
     * Name of the test template used by every test except the stall test, which needs its own
     * square with a street underneath.
     */
    private static final String EMPTY = "empty";
    /**
     * Batch that groups all tests of this domain.
     */
    private static final String BATCH = "einde2_bouw_aarde";
    /**
     * Id of the build; it is used for the structure lookup, the sidecar, the tag and compass
     * checks, and as the path prefix of tile and overlay templates.
     */
    private static final String STAD = "ba_sing_guh";

    /** Elke verwachte marker van ba_sing_guh met zijn verwachte {@code soort}. */
    private static final Map<String, String> PLEKKEN = Map.ofEntries(
            Map.entry("aankomst", "zone"), Map.entry("aankomst_speler", "prop"),
            Map.entry("uitzicht", "prop"), Map.entry("kamp", "zone"),
            Map.entry("appa_kamp", "prop"),
            Map.entry("team_aang", "npc"), Map.entry("team_momo", "npc"), Map.entry("team_katara", "npc"),
            Map.entry("team_sokka", "npc"), Map.entry("team_toph", "npc"), Map.entry("team_zuka", "npc"),
            Map.entry("buitenpoort", "prop"), Map.entry("loket", "prop"), Map.entry("loketguh", "npc"),
            Map.entry("ring_onder", "zone"), Map.entry("ring_midden", "zone"), Map.entry("ring_boven", "zone"),
            Map.entry("monorail_route", "pad"), Map.entry("station_buiten", "prop"), Map.entry("station_onder", "prop"),
            Map.entry("station_midden", "prop"), Map.entry("station_boven", "prop"), Map.entry("monorail_wagen", "prop"),
            Map.entry("aardrommel", "zone"), Map.entry("toph", "npc"), Map.entry("kei", "npc"), Map.entry("omroeper", "npc"),
            Map.entry("arena_speler", "prop"), Map.entry("arena_tegenstander", "prop"), Map.entry("blinddoek_baan", "zone"),
            Map.entry("theehuis", "zone"), Map.entry("miroh", "npc"), Map.entry("zuka_ober", "npc"),
            Map.entry("theeketel", "prop"), Map.entry("pai_sho", "prop"), Map.entry("keuken", "zone"),
            Map.entry("koolman", "npc"), Map.entry("joo_dee", "npc"), Map.entry("joo_dee_huis", "zone"),
            Map.entry("gasthuis", "zone"), Map.entry("paleis", "zone"), Map.entry("aardekoning", "npc"),
            Map.entry("bosco", "npc"), Map.entry("bosco_kamer", "zone"), Map.entry("long_feng", "npc"),
            Map.entry("meer_laogai", "zone"), Map.entry("basis_ingang", "prop"), Map.entry("basis", "zone"),
            Map.entry("sluip_start", "prop"), Map.entry("sluip_route", "pad"), Map.entry("lampkamer", "zone"),
            Map.entry("appa_kamer", "zone"), Map.entry("appa_gevangen", "prop"),
            Map.entry("catacomben_ingang", "prop"), Map.entry("catacomben", "zone"),
            Map.entry("kristalkamer", "zone"), Map.entry("azula", "npc"),
            Map.entry("bliksem_speler", "prop"), Map.entry("bliksem_azula", "prop"),
            Map.entry("zuka_keuze", "prop"), Map.entry("katara_redt", "prop"),
            Map.entry("miroh_gevangen", "prop"), Map.entry("vlucht_gat", "prop"),
            Map.entry("knipoog_sjokkel", "pad"), Map.entry("knipoog_sjokkel_camera", "pad"),
            Map.entry("knipoog_mewtwo_tank", "prop"), Map.entry("knipoog_mewtwo_dai_li", "npc"),
            Map.entry("knipoog_mewtwo_mew", "pad"), Map.entry("knipoog_mewtwo_camera", "pad"));

    /** De doorgenummerde groepen ({@code naam_1}, {@code naam_2}, ...): verwachte soort en minimaal aantal leden. */
    private static final Map<String, Map.Entry<String, Integer>> GROEPEN = Map.of(
            "bewoner", Map.entry("npc", 10), "tril_doel", Map.entry("prop", 6), "klant", Map.entry("npc", 3),
            "koolkraam", Map.entry("prop", 3), "dai_li", Map.entry("npc", 6),
            "sluip_wacht", Map.entry("npc", 6), "cel", Map.entry("prop", 4), "rustpunt", Map.entry("prop", 3),
            "das_molguh", Map.entry("wezen", 2));

    /** De markers waar een precieze {@code kind} op rust, niet alleen een soort. */
    private static final Map<String, String> KINDS = Map.ofEntries(
            Map.entry("loketguh", "LOKETGUH"), Map.entry("bewoner_1", "BA_SING_GUH_BURGER"),
            Map.entry("toph", "TOPH_GUH"), Map.entry("kei", "KEI_GUH"), Map.entry("omroeper", "AARDROMMEL_OMROEPER"),
            Map.entry("miroh", "OOM_MIROH"), Map.entry("zuka_ober", "ZUKA"), Map.entry("koolman", "KOOLMAN"),
            Map.entry("joo_dee", "JOO_DEE_GUH"), Map.entry("dai_li_1", "DAI_LI_MIKA"),
            Map.entry("dai_li_6", "DAI_LI_MIKA"), Map.entry("aardekoning", "AARDEKONING_GUH"),
            Map.entry("bosco", "BOSCO"), Map.entry("long_feng", "LONG_FENG_MIKA"),
            Map.entry("sluip_wacht_1", "DAI_LI_MIKA"), Map.entry("azula", "AZULA_MIKA"),
            Map.entry("knipoog_mewtwo_dai_li", "DAI_LI_MIKA"));

    /**
     * Looks up a block of this mod by its path through Guhs.id in the block registry; it is used
     * for blocks that are not reached through a field of E2BouwAardeFeature.
     */
    private static Block blok(String id) {
        return BuiltInRegistries.BLOCK.getValue(Guhs.id(id));
    }

    /**
     * Gets 2400 ticks instead of the default timeout, because the placement check in Einde2Test
     * runs against the real world build of STAD.
     */
    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 2400)
    public static void einde2BouwAardePlaatsing(GameTestHelper helper) {
        // All placement checks live in Einde2Test.controleerLeegteBouw; this test only names the
        // build.
        Einde2Test.controleerLeegteBouw(helper, STAD);
        helper.succeed();
    }

    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2BouwAardeStructuur(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Plekken.leegteBouw returns the leegte_bouw configuration of the id, or null, which the
        // first assertion catches before any field is read.
        LeegteBouwStructure bouw = Plekken.leegteBouw(level.registryAccess(), STAD);

        helper.assertTrue(bouw != null, STAD + " is a guhs:leegte_bouw");
        // 256 blocks per side is 8 tiles of 32, the same tile size the loop below checks template
        // by template.
        helper.assertTrue(bouw.size().equals(new Vec3i(256, 110, 256)) && bouw.tilesX() == 8 && bouw.tilesZ() == 8,
                "256 x 110 x 256 in 8 x 8 tiles: " + bouw.size());
        // With a height of 110, the y check after this line allows only y from 134 to 144, because
        // 144 + 110 - 1 = 253.
        helper.assertTrue(bouw.anchor().equals(new BlockPos(120, 0, 120)) && bouw.rand() == 48,
                "anchor and rim: " + bouw.anchor() + ", " + bouw.rand());
        // de hele bouw ligt binnen y 134..253
        helper.assertTrue(bouw.y() >= 134 && bouw.y() + bouw.size().getY() - 1 <= 253,
                "in the high band: y " + bouw.y());
        // geen leeg, niet ruim en geen bij
        helper.assertTrue(bouw.leeg().isEmpty() && !bouw.ruim() && bouw.bij().isEmpty(),
                "a plain high-band build");
        // het ronde eiland laat de acht hoektegels van de 8 x 8 leeg: 56 tegels van 32 x 110 x 32
        int tegels = 0;
        // Walks the full 8 x 8 grid of tile ids; a tile with no loaded template counts as an empty
        // corner tile, not as an error.
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                // orElse(null) makes a missing template skip both the count and the size check.
                StructureTemplate tegel = level.getStructureManager().get(bouw.tile(i, j)).orElse(null);
                if (tegel != null) {
                    tegels++;
                    Vec3i g = tegel.getSize();
                    helper.assertTrue(g.getX() == 32 && g.getY() == 110 && g.getZ() == 32,
                            "tile " + i + "," + j + ": " + g);
                }
            }
        }
        // 64 grid places minus the 8 empty corner tiles leaves 56; one tile too many or too few
        // fails here, even when every tile has the right size.
        helper.assertTrue(tegels == 56,
                "the round island leaves the eight corner tiles of the 8 x 8 empty: " + tegels);
        // de derde verhaalstructuur: in de tag, zonder structure set, en in geen kompas
        helper.assertTrue(Einde2Ids.VERHAAL_STRUCTUREN.contains(STAD)
                && Einde2Ids.VERHAAL_STRUCTUREN.indexOf(STAD) == 2, "the third story structure");
        // The structure registry is read twice: once for the tag check and once for the Structure
        // object with its spawn overrides.
        Registry<Structure> structuren = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        // If no structure is registered under the id, the Optional is empty and the check yields
        // false, so a missing structure fails the assertion instead of throwing.
        helper.assertTrue(structuren.get(ResourceKey.create(Registries.STRUCTURE, Guhs.id(STAD)))
                .map(h -> h.is(Einde2Ids.VERHAAL)).orElse(false), "in the structure tag guhs:einde2/verhaal");
        // Einde2Ontdekt.inKompas must report false for this id.
        helper.assertTrue(!Einde2Ontdekt.inKompas(STAD), "hidden until the story gets there: in no compass tab");
        // A null from the structure-set registry means no structure set carries this id.
        helper.assertTrue(level.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET)
                        .getValue(Guhs.id(STAD)) == null,
                "no random copies: it exists once");
        // The null check sits inside the next assertion, so spawnOverrides() is only read on an
        // existing structure.
        Structure structuur = structuren.getValue(Guhs.id(STAD));
        // spawn-overrides voor monsters en dieren
        helper.assertTrue(structuur != null && structuur.spawnOverrides().size() == 2,
                "nothing spawns inside (monster and creature overrides)");
        helper.succeed();
    }

    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2BouwAardePlekken(GameTestHelper helper) {
        // Reads the sidecar sheet of STAD; its size and anchor must match the values the structure
        // test asserts for the registered build.
        Plekken.Blad blad = Plekken.blad(STAD);
        helper.assertTrue(blad.soort().equals("leegte_bouw")
                        && blad.grootte().equals(new Vec3i(256, 110, 256))
                        && blad.anker().equals(new BlockPos(120, 0, 120)),
                "the sidecar of the city: " + blad.grootte());

        // Marker names are the keys; each Plek carries its soort, kind, entity, position, optional
        // end corner tot and optional path points.
        Map<String, Plekken.Plek> p = blad.plekken();

        // per naam: de marker bestaat en heeft de verwachte soort
        for (Map.Entry<String, String> e : PLEKKEN.entrySet()) {
            // A missing name gives a null plek; the && short-circuits, so the message shows null
            // instead of throwing.
            Plekken.Plek plek = p.get(e.getKey());
            helper.assertTrue(plek != null && plek.soort().equals(e.getValue()),
                    "marker " + e.getKey() + " (" + e.getValue() + "): " + plek);
        }
        // de groepen: doorgenummerd vanaf 1, van de goede soort en met genoeg leden
        for (Map.Entry<String, Map.Entry<String, Integer>> e : GROEPEN.entrySet()) {
            // Counts members as long as name_1, name_2 and so on exist without a gap. For example,
            // bewoner_1 to bewoner_10 plus bewoner_12 counts as 10. A group without name_1 counts
            // 0 and fails its minimum.
            int n = 0;
            while (p.containsKey(e.getKey() + "_" + (n + 1))) {
                n++;
                helper.assertTrue(p.get(e.getKey() + "_" + n).soort().equals(e.getValue().getKey()),
                        e.getKey() + "_" + n + " is a " + e.getValue().getKey());
            }
            // The group size is a lower bound only; more members than the minimum pass.
            helper.assertTrue(n >= e.getValue().getValue(),
                    "at least " + e.getValue().getValue() + " of " + e.getKey() + "_*: " + n);
        }
        // de gasten hebben hun kind
        for (Map.Entry<String, String> e : KINDS.entrySet()) {
            // The expected kind is the receiver of equals, so a marker without a kind fails the
            // assertion.
            helper.assertTrue(e.getValue().equals(p.get(e.getKey()).kind()),
                    e.getKey() + " is reserved for " + e.getValue() + ": " + p.get(e.getKey()).kind());
        }
        // Only the first das_molguh is checked for its entity id; the group loop above has already
        // checked the soort of every member.
        helper.assertTrue("guhs:das_molguh".equals(p.get("das_molguh_1").entity()),
                "the das-molguhs of the catacombs are real creatures");

        // alles binnen de eigen bouw, behalve het uitzicht
        for (Plekken.Plek plek : p.values()) {
            // Positions are relative to the build corner, so valid values run from 0 to 255 in x
            // and z and from 0 to 109 in y; uitzicht is the one marker allowed to lie outside.
            BlockPos q = plek.pos();
            helper.assertTrue(plek.id().equals("uitzicht")
                            || (q.getX() >= 0 && q.getX() < 256 && q.getY() >= 0 && q.getY() < 110
                            && q.getZ() >= 0 && q.getZ() < 256),
                    plek.id() + " inside the build: " + q);
        }

        // These four markers are fetched once and reused by the size, line and start checks below.
        Plekken.Plek aankomst = p.get("aankomst");
        Plekken.Plek appa = p.get("appa_kamer");
        Plekken.Plek route = p.get("monorail_route");
        Plekken.Plek sluip = p.get("sluip_route");
        // tot and pos are both inclusive corners, so a difference of 8 means 9 blocks; for
        // example, x 10 to 18 is 9 wide.
        helper.assertTrue(aankomst.tot().getX() - aankomst.pos().getX() >= 8
                        && aankomst.tot().getZ() - aankomst.pos().getZ() >= 8,
                "a landing place of at least 9 x 9");
        // Differences of 10, 6 and 10 give at least 11 x 7 x 11 blocks by the same inclusive
        // counting.
        helper.assertTrue(appa.tot().getX() - appa.pos().getX() >= 10
                        && appa.tot().getY() - appa.pos().getY() >= 6
                        && appa.tot().getZ() - appa.pos().getZ() >= 10,
                "Appa's chamber is at least 11 x 7 x 11");
        // de monorail is één rechte lijn: alle punten op dezelfde y en z
        helper.assertTrue(route.punten().size() >= 4
                        && route.punten().stream().allMatch(q -> q.getY() == route.pos().getY()
                                && q.getZ() == route.pos().getZ()),
                "the monorail is one straight line through all rings: " + route.punten());
        // de vier stations liggen langs het spoor
        for (String station : List.of("station_buiten", "station_onder", "station_midden", "station_boven")) {
            // Each station may be at most 5 blocks off the track in z and 1 block in height,
            // measured against the route's own position.
            helper.assertTrue(Math.abs(p.get(station).pos().getZ() - route.pos().getZ()) <= 5
                            && Math.abs(p.get(station).pos().getY() - route.pos().getY()) <= 1,
                    station + " lies at the track: " + p.get(station).pos());
        }
        // de sluiproute begint bij sluip_start
        helper.assertTrue(sluip.punten().size() >= 3
                        && sluip.punten().get(0).equals(p.get("sluip_start").pos()),
                "the sneak route starts at sluip_start");
        // kristalkamer en basis onder de stad, het paleis erboven
        helper.assertTrue(p.get("kristalkamer").pos().getY() < 40
                        && p.get("basis").pos().getY() < 40
                && p.get("paleis").pos().getY() > 45,
                "the catacombs and the base lie under the city");

        // Manhattan distance adds the axis differences; points (0,0,0) and (4,0,2) give 4 + 2 = 6,
        // just enough.
        helper.assertTrue(p.get("knipoog_sjokkel").punten().size() == 2
                        && p.get("knipoog_sjokkel").punten().get(0)
                                .distManhattan(p.get("knipoog_sjokkel").punten().get(1)) >= 6,
                "Sjokkel has at least six blocks of wall to creep along");
        // Both the camera and Mew-guh's line must be paths of exactly two points.
        helper.assertTrue(p.get("knipoog_mewtwo_camera").punten().size() == 2
                        && p.get("knipoog_mewtwo_mew").punten().size() == 2,
                "the wink in the base: a camera and Mew-guh's line");
        // Straight-line distance is the root of distSqr; a camera 6 blocks east and 8 blocks south
        // of the tank stands 10 blocks away.
        double afstand = Math.sqrt(p.get("knipoog_mewtwo_camera").pos()
                .distSqr(p.get("knipoog_mewtwo_tank").pos()));
        helper.assertTrue(afstand >= 6 && afstand <= 14,
                "the camera stands 6 to 14 blocks from the tank: " + afstand);

        // de twee overlays van de koolkraam liggen op koolkraam_1 en hun templates bestaan
        Map<String, Plekken.Laag> lagen = blad.lagen();
        // Both overlays use the template STAD/laag_<name> and the size 5 x 4 x 4. That is the box
        // from the corner to corner + (4, 3, 3) that the stall test fills and clears.
        for (String naam : List.of("koolkraam_heel", "koolkraam_kapot")) {
            Plekken.Laag laag = lagen.get(naam);
            helper.assertTrue(laag != null
                            && laag.template().equals(Guhs.id(STAD + "/laag_" + naam))
                            && laag.grootte().equals(new Vec3i(5, 4, 4))
                            && laag.pos().equals(p.get("koolkraam_1").pos()),
                    "the overlay " + naam + ": " + laag);
            // A correct sheet entry is not enough; the named template must also load through the
            // structure manager.
            helper.assertTrue(helper.getLevel().getStructureManager().get(laag.template()).isPresent(),
                    "its template exists");
        }

        // Koolkraam.plek must give a spot for each of the numbers 1 to 3; the tile test reads the
        // corner positions of these spots.
        for (int nr = 1; nr <= 3; nr++) {
            helper.assertTrue(Koolkraam.plek(nr) != null, "spot " + nr + " of the koolman's stall");
        }
        helper.succeed();
    }

    /** Telt de blokken van één soort in een tegel van ba_sing_guh. */
    private static int tel(ServerLevel level, String tegel, Block block) {
        // Loads the tile template STAD/<tile> and throws if it is absent. filterBlocks with
        // default placement settings at the origin returns one entry per position of the block, so
        // its size is the count in tile-local coordinates.
        StructureTemplate template = level.getStructureManager()
                .get(Guhs.id(STAD + "/" + tegel)).orElseThrow();
        return template.filterBlocks(BlockPos.ZERO, new StructurePlaceSettings(), block).size();
    }

    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2BouwAardeTegels(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Plekken.van returns the same marker map as the sheet, keyed by marker name.
        Map<String, Plekken.Plek> p = Plekken.van(STAD);
        // de tegel waarin een marker ligt: stuk_<x / 32>_<z / 32>
        Function<String, String> tegelVan = id -> "stuk_" + (p.get(id).pos().getX() / 32)
                + "_" + (p.get(id).pos().getZ() / 32);

        // tegelVan divides the build coordinates by the tile size: a marker at x 100, z 70 lies in
        // stuk_3_2. The tank tile needs at least 60 glass blocks and exactly one iron trapdoor.
        helper.assertTrue(tel(level, tegelVan.apply("knipoog_mewtwo_tank"), Blocks.GLASS) >= 60,
                "the glass tank of the wink stands in the base");
        helper.assertTrue(tel(level, tegelVan.apply("knipoog_mewtwo_tank"), Blocks.IRON_TRAPDOOR) == 1,
                "with a hatch on top");
        helper.assertTrue(tel(level, tegelVan.apply("appa_gevangen"), Blocks.IRON_BARS) >= 20,
                "Appa's chamber is shut with bars");
        helper.assertTrue(tel(level, tegelVan.apply("cel_1"), Blocks.IRON_DOOR) >= 2,
                "the cells have iron doors");
        // The crystal chamber is found through the bliksem_speler marker and needs at least 30
        // blocks of one crystal and 3 of the other.
        helper.assertTrue(tel(level, tegelVan.apply("bliksem_speler"), blok("einde2_bouw_aarde_groen_kristal")) >= 30
                        && tel(level, tegelVan.apply("bliksem_speler"), blok("kristalkaas_kristal")) >= 3,
                "the kristalkamer glows with crystals");
        helper.assertTrue(tel(level, tegelVan.apply("station_onder"), blok("einde2_bouw_aarde_spoor")) >= 20,
                "the beam of the monorail runs past station Onderring");
        helper.assertTrue(tel(level, tegelVan.apply("aardekoning"), blok("einde2_bouw_aarde_aardemunt")) >= 1,
                "the aardemunt hangs behind the throne");
        helper.assertTrue(tel(level, tegelVan.apply("loket"), Blocks.IRON_BARS) >= 2,
                "the passport desk has its window");
        helper.assertTrue(tel(level, tegelVan.apply("miroh"), blok("theepotje")) >= 3,
                "teapots on the counter of De Jasmijn Draak");
        // At least 300 water blocks in the tile of the meer_laogai marker.
        helper.assertTrue(tel(level, tegelVan.apply("meer_laogai"), Blocks.WATER) >= 300,
                "Meer Laogai holds water");

        // op de drie stalplekken staat in de tegels nog geen kool: de kraam komt als overlay
        for (int nr = 1; nr <= 3; nr++) {
            // The stall corner comes from Koolkraam.plek, and its tile is chosen by dividing by
            // 32, just as tegelVan does.
            BlockPos hoek = Koolkraam.plek(nr).pos();
            StructureTemplate tegel = level.getStructureManager()
                    .get(Guhs.id(STAD + "/stuk_" + (hoek.getX() / 32) + "_" + (hoek.getZ() / 32))).orElseThrow();
            // The remainder gives the tile-local corner; x 75 lands in tile 2 at lx 11. Tiles span
            // the full height of 110, so y needs no conversion.
            int lx = hoek.getX() % 32; int lz = hoek.getZ() % 32;
            // The box checked is 5 wide in x, 4 high and 4 deep in z, the overlay size, so any
            // kool block inside that footprint fails the test.
            helper.assertTrue(tegel.filterBlocks(BlockPos.ZERO, new StructurePlaceSettings(),
                            blok("einde2_bouw_aarde_kool")).stream()
                            .noneMatch(info -> info.pos().getY() >= hoek.getY() && info.pos().getY() <= hoek.getY() + 3
                                    && info.pos().getX() >= lx && info.pos().getX() <= lx + 4
                                    && info.pos().getZ() >= lz && info.pos().getZ() <= lz + 3),
                    "no stall on spot " + nr + " yet");
        }
        helper.succeed();
    }

    /** Zet de koolkraam heel, kapot en weer weg op een plein, en de straat eronder blijft heel. */
    @GuhTest(template = "einde2_bouw_aarde_test_plein", batch = BATCH)
    public static void einde2BouwAardeKoolkraam(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Position (2, 2, 2) of the test square, taken as an absolute corner; the street block
        // directly below it is checked at the end.
        BlockPos hoek = helper.absolutePos(new BlockPos(2, 2, 2));
        Block kool = E2BouwAardeFeature.KOOL.get();
        // Both suppliers recount the 5 x 4 x 4 box on every call, so each reading reflects the
        // last zet call.
        IntSupplier kolen = () -> (int) BlockPos.betweenClosedStream(hoek, hoek.offset(4, 3, 3))
                .filter(q -> level.getBlockState(q).is(kool)).count();
        IntSupplier alles = () -> (int) BlockPos.betweenClosedStream(hoek, hoek.offset(4, 3, 3))
                .filter(q -> !level.getBlockState(q).isAir()).count();

        // The box must start empty, or the counts after each zet could not be compared.
        helper.assertTrue(alles.getAsInt() == 0, "the spot starts free");

        // zet reports success as a boolean, which is asserted before the placed blocks are
        // counted.
        helper.assertTrue(Koolkraam.zet(level, hoek, Koolkraam.Staat.HEEL), "the whole stall is placed");
        // Keeps the non-air count of the whole stall so the wrecked stall can be shown to have
        // fewer blocks.
        int heel = alles.getAsInt();
        // A whole stall has 7 kool blocks, a spruce fence at the corner and green wool at (2, 3,
        // 1), on the top layer of the box.
        helper.assertTrue(kolen.getAsInt() == 7 && level.getBlockState(hoek).is(Blocks.SPRUCE_FENCE)
                        && level.getBlockState(hoek.offset(2, 3, 1)).is(Blocks.GREEN_WOOL),
                "seven heads of kool under a striped cloth on four posts: " + kolen.getAsInt());

        // KAPOT is placed over the whole stall without clearing first, so the counts below
        // describe the stall after this overwrite.
        helper.assertTrue(Koolkraam.zet(level, hoek, Koolkraam.Staat.KAPOT), "the wrecked stall is placed");
        // The wrecked stall keeps 6 kool blocks, has fewer non-air blocks in total and has air
        // where the cloth was.
        helper.assertTrue(kolen.getAsInt() == 6 && alles.getAsInt() < heel
                        && level.getBlockState(hoek.offset(2, 3, 1)).isAir(),
                "the cloth is down and the kool lies around: " + kolen.getAsInt());

        // Scans the same box for block entities.
        helper.assertTrue(BlockPos.betweenClosedStream(hoek, hoek.offset(4, 3, 3))
                        .noneMatch(q -> level.getBlockState(q).hasBlockEntity()),
                "an overlay holds no block entities (it can be shown to one player)");

        // WEG must both report success and leave every position of the box as air.
        helper.assertTrue(Koolkraam.zet(level, hoek, Koolkraam.Staat.WEG) && alles.getAsInt() == 0,
                "and gone again: the spot is free");
        // de straat eronder blijft onaangeroerd
        helper.assertTrue(level.getBlockState(hoek.below()).is(blok("klipkaas_stenen")),
                "the street under it is untouched");
        helper.succeed();
    }

    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2BouwAardeBlokken(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();

        // E2BouwAardeFeature.BLOCK_ITEMS must hold exactly six entries; the loop below checks each
        // of them.
        helper.assertTrue(E2BouwAardeFeature.BLOCK_ITEMS.size() == 6, "six blocks");

        for (DeferredBlock<Block> block : E2BouwAardeFeature.BLOCK_ITEMS) {
            // The registry path is reused below as the recipe id, so block and recipe must share
            // the same name.
            String id = block.getId().getPath();
            BlockState state = block.get().defaultBlockState();
            // A non-empty ItemStack built from the block shows that it has an item.
            helper.assertTrue(id.startsWith("einde2_bouw_aarde_") && !new ItemStack(block.get()).isEmpty(),
                    id + " has an item");
            // Each block must have no block-state properties and no block entity.
            helper.assertTrue(!state.hasBlockEntity() && state.getProperties().isEmpty(),
                    id + " is a plain block: no state, no block entity");
            // loot en recept
            LootTable loot = level.getServer().reloadableRegistries()
                    .getLootTable(block.get().getLootTable().orElseThrow());
            // The loot key comes from the block itself (orElseThrow if it has none); the check
            // treats LootTable.EMPTY as no table.
            helper.assertTrue(loot != LootTable.EMPTY, id + " drops itself");
            // The recipe is looked up under the block's own id in the mod namespace.
            helper.assertTrue(level.getServer().getRecipeManager()
                    .byKey(ResourceKey.create(Registries.RECIPE, Guhs.id(id))).isPresent(), id + " can be made");
        }
        // en ze doen wat ze beloven
        BlockPos at = helper.absolutePos(new BlockPos(1, 2, 1));
        // The block's default state must report a light emission of exactly 12 at a position in
        // the test area.
        helper.assertTrue(E2BouwAardeFeature.GROEN_KRISTAL.get().defaultBlockState().getLightEmission(level, at) == 12,
                "the catacomb crystal glows (12)");
        // Kool only has to differ from a full cube; its exact shape is not checked.
        helper.assertTrue(!E2BouwAardeFeature.KOOL.get().defaultBlockState()
                        .getShape(level, at).equals(Shapes.block()),
                "a head of kool is smaller than a block");
        // Only the wall stone is required to match Shapes.block() exactly.
        helper.assertTrue(E2BouwAardeFeature.STADSSTEEN.get().defaultBlockState().getShape(level, at)
                        .equals(Shapes.block()), "the wall stone is a whole block");

        // de kisttabellen
        for (String tafel : List.of("huis", "theehuis", "paleis", "basis", "catacomben")) {
            // Chest tables live at chests/einde2_bouw_aarde_<name>; the same EMPTY comparison as
            // above marks a table as missing.
            LootTable loot = level.getServer().reloadableRegistries().getLootTable(
                    ResourceKey.create(Registries.LOOT_TABLE, Guhs.id("chests/einde2_bouw_aarde_" + tafel)));
            helper.assertTrue(loot != LootTable.EMPTY, "the chest table einde2_bouw_aarde_" + tafel);
        }
        // Reached only when every block and all five chest tables have passed.
        helper.succeed();
    }
}
