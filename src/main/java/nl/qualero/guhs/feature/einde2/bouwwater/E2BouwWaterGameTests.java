/*
 * Game tests for the story structure named by NAAM, all in batch BATCH. einde2BouwWaterPlaatsing
 * checks the structure's size, height band, margin and tile grid, and checks that every seed in
 * Einde2Test.SEEDS has a guaranteed copy above one of two biomes. einde2BouwWaterPlekken reads the
 * spots in the structure's sidecar sheet and checks their kinds, reservations and positions
 * against each other with the span and in helpers. einde2BouwWaterTegels loads the saved tile
 * templates and the fleet overlay and counts their blocks through tel. einde2BouwWaterBlokken
 * checks the six feature blocks in the test room, then adds a protected area to shared static
 * state for the length of one break event and removes it again.
 */
package nl.qualero.guhs.feature.einde2.bouwwater;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.registries.DeferredBlock;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.einde2.Einde2Bescherming;
import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.einde2.Einde2Test;
import nl.qualero.guhs.feature.einde2.LeegteBouwStructure;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

public class E2BouwWaterGameTests {
    /**
     * Template for the three tests that need no prebuilt blocks; they read registries, sheets and
     * saved templates instead of the test area.
     */
    private static final String EMPTY = "empty";
    private static final String BATCH = "einde2_bouw_water";
    /**
     * Template of the test room; einde2BouwWaterBlokken expects the feature blocks, a water source
     * and the lantern at fixed positions relative to its origin.
     */
    private static final String KAMER = "einde2_bouw_water_test_kamer";
    private static final String NAAM = "noordelijke_waterstam";

    /** De plekken uit de sidecar van de bouw en hun soort; "naam*n" vraagt minstens n van naam_1, naam_2, ... */
    private static final Map<String, String> PLEKKEN = Map.ofEntries(
            Map.entry("aankomst", "zone"),
            Map.entry("aankomst_speler", "prop"),
            Map.entry("uitzicht", "prop"),
            Map.entry("kamp", "zone"),
            Map.entry("appa_kamp", "prop"),
            Map.entry("team_aang", "npc"),
            Map.entry("team_momo", "npc"),
            Map.entry("team_katara", "npc"),
            Map.entry("team_sokka", "npc"),
            Map.entry("team_toph", "npc"),
            Map.entry("team_zuka", "npc"),
            Map.entry("rustpunt*3", "prop"),
            Map.entry("ijsmuur_poort", "prop"),
            Map.entry("poortwachter", "npc"),
            Map.entry("ijsmuur_top", "zone"),
            Map.entry("gracht_route", "pad"),
            Map.entry("gondel_start", "prop"),
            Map.entry("gondel_halte*3", "prop"),
            Map.entry("bewoner*6", "npc"),
            Map.entry("trainingsplein", "zone"),
            Map.entry("pakguh", "npc"),
            Map.entry("katara", "npc"),
            Map.entry("sokka", "npc"),
            Map.entry("zweep_doel*5", "prop"),
            Map.entry("golf_bassin", "zone"),
            Map.entry("ijsbrug_a", "prop"),
            Map.entry("ijsbrug_b", "prop"),
            Map.entry("paleis", "zone"),
            Map.entry("hoofdman", "npc"),
            Map.entry("yue", "npc"),
            Map.entry("geestenoase", "zone"),
            Map.entry("oase_poort", "prop"),
            Map.entry("vis_maan", "prop"),
            Map.entry("vis_oceaan", "prop"),
            Map.entry("yue_maan", "prop"),
            Map.entry("slee_start", "prop"),
            Map.entry("slee_baan", "pad"),
            Map.entry("slee_finish", "prop"),
            Map.entry("otter*4", "wezen"),
            Map.entry("haven", "zone"),
            Map.entry("zhao_schip", "zone"),
            Map.entry("zhao", "npc"),
            Map.entry("sluip_start", "prop"),
            Map.entry("sluip_route", "pad"),
            Map.entry("sluip_wacht*5", "npc"),
            Map.entry("maanvis_kooi", "prop"),
            Map.entry("golf_plek", "prop"),
            Map.entry("vloot", "zone"),
            Map.entry("vloot_anker", "prop"),
            Map.entry("knipoog_sjokkel", "pad"),
            Map.entry("knipoog_sjokkel_camera", "pad"),
            Map.entry("knipoog_balto_route", "pad"),
            Map.entry("knipoog_balto_stop", "npc"),
            Map.entry("knipoog_balto_camera", "pad"));

    /** Welke plekken voor welke kind gereserveerd zijn. */
    private static final Map<String, String> KINDS = Map.of(
            "poortwachter", "WATERSTAM_WACHTER",
            "bewoner_1", "WATERSTAM_GUH",
            "pakguh", "PAKGUH",
            "katara", "KATARA_GUH",
            "sokka", "SOKKA_GUH",
            "hoofdman", "ARNOOK_GUH",
            "yue", "YUE_GUH",
            "zhao", "ZHAO_MIKA",
            "sluip_wacht_1", "VUURNATIE_MIKA");

    /**
     * Creates a mock player in survival mode for the break event. The caller removes it from the
     * level, as einde2BouwWaterBlokken does in its finally block.
     */
    private static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer speler = GuhMockPlayer.of(helper);
        speler.setGameMode(GameType.SURVIVAL);
        return speler;
    }

    /** De bouw past in zijn type: grootte, hoogteband, rand, tegels, biome en hoofdstuk. */
    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 2400)
    public static void einde2BouwWaterPlaatsing(GameTestHelper helper) {
        // The shared checks of Einde2Test run first; the checks below are specific to this
        // structure.
        Einde2Test.controleerLeegteBouw(helper, NAAM);
        LeegteBouwStructure bouw = Plekken.leegteBouw(helper.getLevel().registryAccess(), NAAM);
        helper.assertTrue(bouw != null, NAAM + " is a guhs:leegte_bouw");
        Vec3i grootte = bouw.size();
        // Upper limits on the build box: 256 wide, 256 long and 120 high.
        helper.assertTrue(grootte.getX() <= 256 && grootte.getZ() <= 256 && grootte.getY() <= 120,
                "within the limits of the type: " + grootte);
        // The top layer is y + height - 1. For example, a base at y 134 with a height of 120 ends
        // at 253, which exactly meets both bounds.
        helper.assertTrue(bouw.y() >= 134 && bouw.y() + grootte.getY() - 1 <= 253,
                "in the high band: y " + bouw.y());
        // The margin must be exactly 48, not just at least 48.
        helper.assertTrue(bouw.rand() == 48, "a story structure keeps 48 blocks free around its box");
        // Ceiling division by 32 per axis. A width of 200 gives (200 + 31) / 32 = 7 tiles, while
        // 192 gives exactly 6, so no extra tile column is allowed.
        helper.assertTrue(
                bouw.tilesX() == (grootte.getX() + 31) / 32 && bouw.tilesZ() == (grootte.getZ() + 31) / 32,
                "its tiles cover its size");

        // Voor elke seed staat een gegarandeerde kopie boven de Korstwoestijn of de Schimmelkaasvlakte.
        for (long seed : Einde2Test.SEEDS) {
            var w = Einde2Test.wereld(helper, seed);
            // A null chunk means the seed has no guaranteed copy, and the assertion fails for that
            // seed.
            ChunkPos chunk = Einde2Test.gegarandeerd(w, NAAM);
            helper.assertTrue(chunk != null, "a guaranteed copy for seed " + seed);
            // Only the biome at the middle block of the chunk is sampled, not every column under
            // the build.
            Holder<Biome> biome = Einde2Test.biome(w, chunk.getMiddleBlockX(), chunk.getMiddleBlockZ());
            helper.assertTrue(biome.is(Einde2Ids.KORSTWOESTIJN) || biome.is(Einde2Ids.SCHIMMELKAASVLAKTE),
                    "the sea of the Waterstam is blue: it stands above the Korstwoestijn or the "
                            + "Schimmelkaasvlakte (seed " + seed + "): " + biome);
        }
        // indexOf returns -1 when the name is missing, so this checks both presence and position
        // at index 1.
        helper.assertTrue(Einde2Ids.VERHAAL_STRUCTUREN.indexOf(NAAM) == 1,
                "the second chapter of the Guhvatar");
        helper.succeed();
    }

    /** De plekken zijn er, op de juiste soort en binnen de zone waar ze bij horen. */
    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2BouwWaterPlekken(GameTestHelper helper) {
        Plekken.Blad blad = Plekken.blad(NAAM);
        Map<String, Plekken.Plek> p = blad.plekken();
        helper.assertTrue(blad.soort().equals("leegte_bouw") && !p.isEmpty(),
                "the sidecar of the Waterstam");

        for (var e : PLEKKEN.entrySet()) {
            String id = e.getKey();
            // A starred key such as "rustpunt*3" splits into the base "rustpunt" and the minimum
            // 3. The loop counts rustpunt_1, rustpunt_2, ... and stops at the first missing
            // number, so _1, _2 and _4 count as 2 and fail. Each spot found must have the listed
            // kind.
            if (id.contains("*")) {
                String naam = id.substring(0, id.indexOf('*'));
                int nodig = Integer.parseInt(id.substring(id.indexOf('*') + 1));
                int n = 0;
                while (p.containsKey(naam + "_" + (n + 1))) {
                    n++;
                    helper.assertTrue(p.get(naam + "_" + n).soort().equals(e.getValue()),
                            naam + "_" + n + " is a " + e.getValue());
                }
                helper.assertTrue(n >= nodig, "at least " + nodig + " of " + naam + "_<n>: " + n);
            } else {
                // When the spot is missing, p.get(id) is null and shows as "null" in the message;
                // the containsKey check stops evaluation before soort() is called.
                helper.assertTrue(p.containsKey(id) && p.get(id).soort().equals(e.getValue()),
                        id + " is a " + e.getValue() + ": " + p.get(id));
            }
        }
        for (var e : KINDS.entrySet()) {
            // The comparison is written as expected.equals(actual), so a spot with a null kind
            // fails the assertion.
            helper.assertTrue(e.getValue().equals(p.get(e.getKey()).kind()),
                    e.getKey() + " is reserved for " + e.getValue());
        }
        // Alle wezens hier zijn otters.
        for (Plekken.Plek plek : p.values()) {
            // Spots of another kind pass the first half of the condition. Every spot of kind
            // "wezen" must name the otter entity.
            helper.assertTrue(!plek.soort().equals("wezen")
                    || "guhs:otter_pinguinguh".equals(plek.entity()),
                    "only otters live here: " + plek);
        }

        // De landingsplek is minstens 9x9, en de speler komt erop aan.
        Plekken.Plek aankomst = p.get("aankomst");
        Plekken.Plek kamp = p.get("kamp");
        // span counts both end blocks, so a zone from x 10 to x 18 is 9 wide.
        helper.assertTrue(span(aankomst, 0) >= 9 && span(aankomst, 2) >= 9,
                "the landing place is at least 9 x 9");
        // in uses an inclusive box, so the arrival point may lie on the edge of the landing zone.
        helper.assertTrue(in(aankomst, p.get("aankomst_speler").pos()), "you arrive on the landing place");

        // Het kamp: appa en de zes team-Guhs, naast de landingsplek.
        for (String wie : List.of("team_aang", "team_momo", "team_katara", "team_sokka", "team_toph",
                "team_zuka", "appa_kamp")) {
            // Each team member and the camp prop must lie inside the camp zone's box.
            helper.assertTrue(in(kamp, p.get(wie).pos()), wie + " is in the camp");
        }
        // Only X coordinates are compared: the camp's start corner may be at most 8 blocks from
        // the far X corner of the landing zone, in either direction.
        helper.assertTrue(Math.abs(kamp.pos().getX() - aankomst.tot().getX()) <= 8,
                "the camp lies next to the landing place");

        // De grachtenroute is een lus op het zeeoppervlak, en de vloot ligt op datzelfde water.
        Plekken.Plek gracht = p.get("gracht_route");
        Plekken.Plek vloot = p.get("vloot");
        List<BlockPos> ronde = gracht.punten();
        // A closed loop repeats its first point at the end. Five points is the minimum, which
        // leaves at least four corners.
        helper.assertTrue(ronde.size() >= 5 && ronde.get(0).equals(ronde.get(ronde.size() - 1)),
                "the canal route is a loop");
        // The sea level is taken from the first loop point, and every other point must share that
        // Y.
        int zee = ronde.get(0).getY();
        helper.assertTrue(ronde.stream().allMatch(q -> q.getY() == zee), "the canal loop has no step");
        // The fleet zone must be at least 96 by 48, and its start corner must be one block above
        // the sea level taken from the canal loop.
        helper.assertTrue(span(vloot, 0) >= 96 && span(vloot, 2) >= 48 && vloot.pos().getY() == zee + 1,
                "room for the fleet: at least 96 x 48 on the sea");
        // De overlay met de schepen begint bij vloot_anker en ligt binnen de zone op het water.
        Plekken.Laag laag = blad.lagen().get("vloot");
        // The layer is looked up under the key "vloot" in the sheet's layers. It must use the
        // laag_vloot template and start exactly at the vloot_anker spot.
        helper.assertTrue(laag != null && laag.template().equals(Guhs.id(NAAM + "/laag_vloot"))
                && laag.pos().equals(p.get("vloot_anker").pos()),
                "the overlay of the fleet starts at vloot_anker: " + laag);
        // Because the zone is a box, testing the start corner and the far corner at base height,
        // pos + (sizeX - 1, 0, sizeZ - 1), covers the whole footprint. A 40 by 20 layer at (100,
        // y, 50) has its far corner at (139, y, 69).
        helper.assertTrue(in(vloot, laag.pos())
                        && in(vloot, laag.pos().offset(laag.grootte().getX() - 1, 0, laag.grootte().getZ() - 1))
                        && laag.pos().getY() == zee + 1,
                "the fleet lies on the water, inside its zone");

        // De golf komt van boven de ijsmuur; de sledebaan daalt van de muur naar het plateau, en de otters staan aan de start.
        Plekken.Plek top = p.get("ijsmuur_top");
        // The wall top must be at least 15 above the sea, and the wave spot must lie strictly
        // above the wall top.
        helper.assertTrue(top.pos().getY() >= zee + 15
                        && p.get("golf_plek").pos().getY() > top.pos().getY(),
                "the wave is made from the top of the wall");
        List<BlockPos> baan = p.get("slee_baan").punten();
        // At least 8 points, starting at the height of slee_start and ending one block above the
        // sea.
        helper.assertTrue(baan.size() >= 8
                        && baan.get(0).getY() == p.get("slee_start").pos().getY()
                        && baan.get(baan.size() - 1).getY() == zee + 1,
                "the sled run goes from the wall top down to the shelf");
        // Each point is compared with the one before it, so level stretches are allowed but any
        // rise fails.
        for (int i = 1; i < baan.size(); i++) {
            helper.assertTrue(baan.get(i).getY() <= baan.get(i - 1).getY(),
                    "the sled run never climbs (point " + i + ")");
        }
        // Only otter_1 is checked: same height as the sled start and at most 6 blocks away, summed
        // over |dx| + |dy| + |dz|.
        helper.assertTrue(p.get("otter_1").pos().getY() == p.get("slee_start").pos().getY()
                        && p.get("otter_1").pos().distManhattan(p.get("slee_start").pos()) <= 6,
                "the otters wait at the start");

        // De geestenoase: twee verschillende visplekken en de maan van Yue.
        Plekken.Plek oase = p.get("geestenoase");
        // All three spots must lie in the oasis box, and the two fish spots must be different
        // positions.
        helper.assertTrue(in(oase, p.get("vis_maan").pos()) && in(oase, p.get("vis_oceaan").pos())
                        && in(oase, p.get("yue_maan").pos()) && !p.get("vis_maan").pos().equals(p.get("vis_oceaan").pos()),
                "two fish spots in the pond of the oasis");

        // Drie lagen: de grachten lager dan het trainingsplein, het paleis er (nog verder) boven.
        helper.assertTrue(p.get("hoofdman").pos().getY() > p.get("pakguh").pos().getY()
                        && p.get("pakguh").pos().getY() > zee + 1,
                "three tiers: the canals, the training square, the palace");
        // Both must lie inside the palace box; the height order of the tiers is checked in the
        // line above.
        helper.assertTrue(in(p.get("paleis"), p.get("hoofdman").pos())
                        && in(p.get("paleis"), p.get("yue").pos()),
                "the hoofdman and Yue-guh are in the palace");
        helper.assertTrue(in(p.get("trainingsplein"), p.get("pakguh").pos())
                        && in(p.get("trainingsplein"), p.get("knipoog_balto_stop").pos()),
                "Pakguh teaches on the square, and Baltoguh stops on it");

        // Zhao, de vijf wachten en de kooi van de maanvis staan op het schip.
        Plekken.Plek schip = p.get("zhao_schip");
        // Each of the seven spots must lie inside the ship zone's box.
        for (String wie : List.of("zhao", "sluip_wacht_1", "sluip_wacht_2", "sluip_wacht_3", "sluip_wacht_4",
                "sluip_wacht_5", "maanvis_kooi")) {
            helper.assertTrue(in(schip, p.get(wie).pos()), wie + " is on the ship");
        }
        // De sluiproute begint bij de haven en eindigt op het dek.
        List<BlockPos> sluip = p.get("sluip_route").punten();
        // The route must start exactly at sluip_start, outside the ship box, and end inside it.
        // Points in between are not checked.
        helper.assertTrue(sluip.get(0).equals(p.get("sluip_start").pos())
                        && !in(schip, sluip.get(0))
                        && in(schip, sluip.get(sluip.size() - 1)),
                "the sneak route runs from the harbour onto the ship");
        helper.succeed();
    }

    /** Breedte (as 0) of lengte (as 2) van de zone. */
    private static int span(Plekken.Plek zone, int as) {
        // Axis 0 gives the inclusive X extent. Any other value, not only 2, gives the inclusive Z
        // extent.
        return as == 0 ? zone.tot().getX() - zone.pos().getX() + 1 : zone.tot().getZ() - zone.pos().getZ() + 1;
    }

    private static boolean in(Plekken.Plek zone, BlockPos p) {
        // fromCorners takes the minimum and maximum per axis, so the order of pos and tot does not
        // matter. isInside includes the faces of the box.
        return BoundingBox.fromCorners(zone.pos(), zone.tot()).isInside(p);
    }

    /** De bouw staat in minstens 40 tegels van hoogstens 32 x 32, elk zo hoog als de bouw. */
    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 1200)
    public static void einde2BouwWaterTegels(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        LeegteBouwStructure bouw = Plekken.leegteBouw(level.registryAccess(), NAAM);
        helper.assertTrue(bouw != null, NAAM + " is a guhs:leegte_bouw");

        Map<String, Integer> blokken = new HashMap<>();
        int tegels = 0;
        int otters = 0;
        // Walks the whole tile grid. Tiles without a saved template are skipped and not counted,
        // so the tegels check below needs at least 40 templates that actually exist.
        for (int i = 0; i < bouw.tilesX(); i++) {
            for (int j = 0; j < bouw.tilesZ(); j++) {
                Optional<StructureTemplate> t = level.getStructureManager().get(bouw.tile(i, j));
                if (t.isEmpty()) {
                    continue;
                }
                tegels++;
                Vec3i grootte = t.get().getSize();
                // Each tile may be narrower than 32 at the edges of the build, but it must be
                // exactly as high as the whole build.
                helper.assertTrue(grootte.getX() <= 32 && grootte.getZ() <= 32 && grootte.getY() == bouw.size().getY(),
                        "tile " + i + "," + j + " is a column of the build: " + grootte);
                // The template is saved to NBT so that its palette, block list and entity list can
                // be read as tags.
                CompoundTag tag = t.get().save(new CompoundTag());
                // Block counts of all tiles are added into one map.
                tel(tag, blokken);
                // Entities in een tegel zijn otters met een honk, die blijven bestaan.
                for (Tag e : tag.getListOrEmpty("entities")) {
                    // Each entity entry keeps its data under "nbt". The defaults "", 0 and false
                    // make a missing id, Honk or PersistenceRequired field fail the assertion.
                    CompoundTag nbt = ((CompoundTag) e).getCompoundOrEmpty("nbt");
                    helper.assertTrue("guhs:otter_pinguinguh".equals(nbt.getStringOr("id", ""))
                            && nbt.getIntOr("Honk", 0) > 0
                            && nbt.getBooleanOr("PersistenceRequired", false),
                            "an otter that stays near its spot: " + nbt);
                    otters++;
                }
            }
        }
        helper.assertTrue(tegels >= 40, "the build is saved in tiles: " + tegels);
        // Exactly 7 entities across all tiles, and each one already passed the otter check above.
        helper.assertTrue(otters == 7, "four otters at the start of the sled run, three in their cove: " + otters);
        // Elk van deze blokken komt in de bouw voor.
        for (String id : List.of("guhs:einde2_bouw_water_ijssteen", "guhs:einde2_bouw_water_ijssteen_trap",
                "guhs:einde2_bouw_water_ijssteen_plaat", "guhs:einde2_bouw_water_ijslantaarn",
                "guhs:einde2_bouw_water_stamteken", "guhs:einde2_bouw_water_vuurnatie_teken",
                "guhs:roosterijzer", "guhs:gepolijst_roosterijzer", "guhs:roosterijzer_tralies",
                "guhs:houtskoolsteen_stenen", "guhs:gloeikool", "guhs:knuffelbad_badtegel",
                "guhs:guh_waterlelie", "minecraft:packed_ice", "minecraft:blue_ice",
                "minecraft:snow_block", "minecraft:moss_block", "minecraft:water")) {
            // getOrDefault makes a block that is missing from every tile count as 0 and fail.
            helper.assertTrue(blokken.getOrDefault(id, 0) > 0, "the build holds " + id);
        }
        // The loop above has already required water and ice bricks to be present, so get returns a
        // number here and not null.
        helper.assertTrue(blokken.get("minecraft:water") > 40000,
                "a sea and canals: " + blokken.get("minecraft:water") + " blocks of water");
        helper.assertTrue(blokken.get("guhs:einde2_bouw_water_ijssteen") > 20000,
                "a city of ice bricks: " + blokken.get("guhs:einde2_bouw_water_ijssteen"));
        // Geen gewoon ijs of sneeuwlaag: die smelten bij licht.
        helper.assertTrue(!blokken.containsKey("minecraft:ice") && !blokken.containsKey("minecraft:snow"),
                "nothing that melts next to a lantern");

        // De vloot-overlay: alleen schip, zonder entities, block entities, water of lucht,
        // en met minstens zes emblemen.
        var vloot = level.getStructureManager().get(Guhs.id(NAAM + "/laag_vloot")).orElse(null);
        helper.assertTrue(vloot != null, "the overlay of the fleet exists");
        CompoundTag tag = vloot.save(new CompoundTag());
        Map<String, Integer> schepen = new HashMap<>();
        // The overlay is counted into its own map so that its contents are not mixed with the tile
        // totals.
        tel(tag, schepen);
        helper.assertTrue(tag.getListOrEmpty("entities").isEmpty(), "no entities in an overlay");
        // A block entry with an "nbt" tag carries block entity data, and the overlay must have
        // none.
        for (Tag blok : tag.getListOrEmpty("blocks")) {
            helper.assertTrue(!((CompoundTag) blok).contains("nbt"), "no block entities in an overlay: " + blok);
        }
        // At least six emblem blocks. Water and air are only counted when block entries use them,
        // so neither may appear in the overlay's block list.
        helper.assertTrue(schepen.getOrDefault("guhs:einde2_bouw_water_vuurnatie_teken", 0) >= 6
                        && !schepen.containsKey("minecraft:water") && !schepen.containsKey("minecraft:air"),
                "three ships with the emblem on both sides, and nothing but ship: " + schepen.keySet());
        helper.succeed();
    }

    /**
     * Counts block names per template. Each block entry's "state" index is looked up in "palette",
     * and its name is added to totaal. Three entries with state 2, where palette entry 2 is named
     * "minecraft:water", add 3 to "minecraft:water". A missing state reads as index 0, and a
     * missing name is counted under "".
     */
    private static void tel(CompoundTag tag, Map<String, Integer> totaal) {
        ListTag palette = tag.getListOrEmpty("palette");
        for (Tag blok : tag.getListOrEmpty("blocks")) {
            String naam = palette.getCompoundOrEmpty(((CompoundTag) blok).getIntOr("state", 0)).getStringOr("Name", "");
            totaal.merge(naam, 1, Integer::sum);
        }
    }

    /** De zes blokken staan op een rij in de testkamer, en op een beschermde plek breekt er niets af. */
    @GuhTest(template = KAMER, batch = BATCH)
    public static void einde2BouwWaterBlokken(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Set<Identifier> gezien = new HashSet<>();
        // Block i of BLOCK_ITEMS must stand at (1 + i, 2, 1) relative to the test room, so the
        // list order and the room layout must match.
        for (int i = 0; i < E2BouwWaterFeature.BLOCK_ITEMS.size(); i++) {
            DeferredBlock<?> blok = E2BouwWaterFeature.BLOCK_ITEMS.get(i);
            BlockState state = helper.getBlockState(new BlockPos(1 + i, 2, 1));
            helper.assertTrue(state.is(blok.get()),
                    "block " + i + " of the test room is " + blok.getId() + ": " + state);
            helper.assertTrue(blok.get().asItem() != Items.AIR, blok.getId() + " has an item");
            // The friction of each block must stay below 0.7F.
            helper.assertTrue(blok.get().getFriction() < 0.7F, blok.getId() + " is not slippery");
            gezien.add(blok.getId());
        }
        // gezien is a set, so this counts distinct ids: there must be exactly six, each with a
        // path starting with the given prefix.
        helper.assertTrue(gezien.size() == 6
                        && gezien.stream().allMatch(id -> id.getPath().startsWith("einde2_bouw_water_")),
                "six blocks, all with the slice's prefix");
        // 15 is the highest light level a block state can emit.
        helper.assertTrue(E2BouwWaterFeature.IJSLANTAARN.get().defaultBlockState().getLightEmission() == 15,
                "the ijslantaarn gives full light");
        // A block that is not randomly ticking gets no random block updates.
        helper.assertTrue(E2BouwWaterFeature.IJSSTEEN.get().defaultBlockState().getLightEmission() == 0
                        && !E2BouwWaterFeature.IJSSTEEN.get().defaultBlockState().isRandomlyTicking(),
                "ice bricks do not glow and never melt");
        helper.assertTrue(E2BouwWaterFeature.IJSSTEEN_TRAP.get() instanceof StairBlock
                        && E2BouwWaterFeature.IJSSTEEN_PLAAT.get() instanceof SlabBlock,
                "stairs and a slab of ice bricks");
        // The block at (3, 1, 5) must be water, and its fluid state a source rather than flowing
        // water.
        helper.assertTrue(helper.getBlockState(new BlockPos(3, 1, 5)).is(Blocks.WATER)
                        && helper.getBlockState(new BlockPos(3, 1, 5)).getFluidState().isSource(),
                "the canal of the test room holds still water");

        // In een beschermd gebied blijft een ijslantaarn staan als een speler hem breekt.
        BlockPos lantaarn = helper.absolutePos(new BlockPos(4, 2, 1));
        // absolutePos turns the test-relative corners into world positions, so the box covers the
        // room from (0, 0, 0) to (8, 4, 8) wherever the test is placed.
        BoundingBox kamer = BoundingBox.fromCorners(helper.absolutePos(BlockPos.ZERO),
                helper.absolutePos(new BlockPos(8, 4, 8)));
        // TEST_AREAS is static and shared. The area is added only for this check and removed in
        // the finally block, so a failed assertion does not leave it protected.
        Einde2Bescherming.TEST_AREAS.add(kamer);
        ServerPlayer speler = speler(helper);
        try {
            // The lantern position must be inside a protected area before the event is posted.
            helper.assertTrue(Einde2Bescherming.beschermd(level, lantaarn), "the room is protected");
            // The break is simulated by posting a BreakBlockEvent on the NeoForge event bus with
            // the lantern's current state and the mock player. The test passes only if a listener
            // cancels the event.
            BreakBlockEvent afgebroken = NeoForge.EVENT_BUS.post(
                    new BreakBlockEvent(level, lantaarn, level.getBlockState(lantaarn), speler));
            helper.assertTrue(afgebroken.isCanceled(), "an ijslantaarn of a protected place stays where it is");
        } finally {
            // Cleanup runs whether the assertions pass or throw: the area is removed and the mock
            // player is discarded from the level.
            Einde2Bescherming.TEST_AREAS.remove(kamer);
            level.removePlayerImmediately(speler, Entity.RemovalReason.DISCARDED);
        }
        // succeed runs only after the finally block has restored the shared state.
        helper.succeed();
    }
}
