/*
 * Game tests for the Bikinibodem build of the deep band. They check its placement data, its marker
 * sidecar, what its 7 by 7 tile templates hold at those markers, the mist and jellyfish-field
 * predicates, and the bubble lift, driven once with item entities and once with a mock player.
 * Small static helpers create and remove a survival mock player, resolve blocks by id, and look up
 * a block inside a tile template by its build-local position. The lift tests first find the column
 * feet by scanning the test room, then move entities tick by tick and succeed once the end
 * conditions hold. The player lift test adds its room to a shared protection list, so every exit
 * path must remove it again and discard the player.
 */
package nl.qualero.guhs.feature.einde2.bouwbikinibodem;

import com.mojang.logging.LogUtils;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.einde2.Einde2Bescherming;
import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.einde2.Einde2Ontdekt;
import nl.qualero.guhs.feature.einde2.Einde2Test;
import nl.qualero.guhs.feature.einde2.LeegteBouwStructure;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.zwevers.Kruimelkwallen;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

import org.slf4j.Logger;

public class E2BouwBikinibodemGameTests {
    /**
     * Template of the tests that need no blocks in the test room; LIFT below is the room holding
     * the two bubble columns.
     */
    private static final String EMPTY = "empty";

    private static final String LIFT = "einde2_bouw_bikinibodem_test_lift";

    /**
     * Puts all tests of this build in one batch.
     */
    private static final String BATCH = "einde2_bouw_bikinibodem";

    /**
     * The build id, used as the structure id, the marker sheet key and the prefix of the tile
     * templates.
     */
    private static final String B = "bikinibodem";

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Survival mode makes the mock player take damage, which the health check in the player lift
     * test relies on.
     */
    private static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer player = GuhMockPlayer.of(helper);
        player.setGameMode(GameType.SURVIVAL);
        return player;
    }

    /**
     * Removes the player immediately; callers run this on every exit path so the mock player does
     * not outlive its test.
     */
    private static void weg(GameTestHelper helper, ServerPlayer player) {
        helper.getLevel().removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
    }

    /**
     * An id with a namespace is parsed as given, e.g. "minecraft:warped_planks"; a bare id such as
     * "karen" is put in the mod namespace through Guhs.id.
     */
    private static net.minecraft.world.level.block.Block blok(String id) {
        return BuiltInRegistries.BLOCK.getValue(id.contains(":") ? Identifier.parse(id) : Guhs.id(id));
    }

    /** De toestand van een blok van de bouw zoals zijn tegel van 32 bij 32 het heeft, of null
     *  als de tegel daar niet dat blok draagt. */
    private static net.minecraft.world.level.block.state.BlockState inBouw(
            ServerLevel level,
            BlockPos lokaal,
            net.minecraft.world.level.block.Block block) {
        // The tile is chosen by integer division by 32: local (70, 16, 200) reads template
        // stuk_2_6.
        StructureTemplate tegel = level.getStructureManager()
                .get(Guhs.id(B + "/stuk_" + (lokaal.getX() / 32)
                        + "_" + (lokaal.getZ() / 32)))
                .orElse(null);
        // A tile that is not loaded yields null, which callers treat the same as a missing block.
        if (tegel == null) {
            return null;
        }
        // The position inside the tile keeps the remainders, so (70, 16, 200) becomes (6, 16, 8);
        // y is not reduced because a tile spans the whole height.
        BlockPos in = new BlockPos(lokaal.getX() % 32, lokaal.getY(),
                lokaal.getZ() % 32);
        // Placing at the origin with default settings keeps template-relative positions, so they
        // compare directly with the in-tile position; only blocks of the given type are listed.
        for (StructureTemplate.StructureBlockInfo info : tegel.filterBlocks(
                BlockPos.ZERO, new StructurePlaceSettings(), block)) {
            if (info.pos().equals(in)) {
                // The state is returned rather than a boolean so callers can read block properties
                // such as the flow direction.
                return info.state();
            }
        }
        return null;
    }

    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 12000)
    public static void einde2BouwBikinibodemPlaatsing(GameTestHelper helper) {
        // Shared checks that every build of this kind must pass, before the checks that are
        // specific to this build.
        Einde2Test.controleerLeegteBouw(helper, B);

        // The build must be roomy, have a terrain-free box of its own and no attached builds; the
        // size checks below assume this non-null record.
        LeegteBouwStructure bouw = Plekken.leegteBouw(helper.getLevel().registryAccess(), B);
        helper.assertTrue(bouw != null && bouw.ruim() && bouw.leeg().isPresent() && bouw.bij().isEmpty(),
                "a build of the deep band with a terrain-free box of its own");
        // 224 is the 7 tiles of 32 checked on the next line, in both x and z.
        helper.assertTrue(bouw.size().getX() == 224 && bouw.size().getZ() == 224
                        && bouw.size().getY() <= 114
                        && bouw.y() == 4 && bouw.anchor().equals(new BlockPos(104, 0, 104)),
                "224 x (at most 114) x 224 at y 4, anchor 104 0 104: " + bouw.size());
        helper.assertTrue(bouw.tilesX() == 7 && bouw.tilesZ() == 7, "seven by seven tiles");

        StringBuilder rondes = new StringBuilder();
        // For each test seed a world is searched, and the round that found the spot must be 1, 2
        // or 3; the round per seed is logged for tuning.
        for (long seed : Einde2Test.SEEDS) {
            int ronde = Einde2Test.leegRonde(Einde2Test.wereld(helper, seed), B);
            helper.assertTrue(ronde >= 1 && ronde <= 3,
                    "seed " + seed + ": found in a search round: " + ronde);
            rondes.append(seed).append(": ronde ").append(ronde).append("  ");
        }
        LOGGER.info("[einde2 bouw_{}] the search round that found the spot, per seed: {}", B, rondes);

        // No structure set is registered under the id, so the build is never scattered as random
        // copies.
        helper.assertTrue(helper.getLevel().registryAccess().lookupOrThrow(Registries.STRUCTURE_SET)
                .getValue(Guhs.id(B)) == null, "no random copies: Bikinibodem exists exactly once");
        helper.assertTrue(Einde2Ontdekt.inKompas(B) && Einde2Ids.LEEGTE_STRUCTUREN.contains(B),
                "in the Superkompas, and protected and discovered as every big place");
        helper.succeed();
    }

    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2BouwBikinibodemPlekken(GameTestHelper helper) {
        // The sidecar sheet of the build holds its kind, its size, named markers and overlay
        // layers.
        Plekken.Blad blad = Plekken.blad(B);
        Map<String, Plekken.Plek> plekken = blad.plekken();

        helper.assertTrue(blad.soort().equals("leegte_bouw")
                        && blad.grootte().getX() == 224 && blad.grootte().getZ() == 224,
                "the sidecar of the build");
        // Each named marker the features depend on must exist; a missing one fails with its id.
        for (String id : java.util.List.of(
                "aankomst", "aankomst_speler", "uitzicht",
                "rustpunt_1", "rustpunt_2", "rustpunt_3",
                "bubbel_boven", "bubbel_route", "bubbel_onder", "bubbel_omhoog",
                "koepel", "plein",
                "weg_1", "weg_2", "weg_3", "stadspoort", "weg_naar_schelpenstad",
                "krokante_knabbel", "krabguh", "kantoor", "kluis", "kassa", "octo_kassa",
                "grill", "grill_speler", "sponsguh_werk", "parel", "mobiel_start",
                "sponsguh_huis", "sponsguh", "sponsguh_bed",
                "gerrit", "patguh_rots", "patguh",
                "octo_huis", "octo", "klarinet_standaard",
                "vetemmer", "vetemmer_ingang",
                "lab", "plankmika", "karen",
                "plan_z_kast", "plan_z_plankmika", "sluip_start", "sluip_route",
                "receptkluis", "bootschool", "pufguh",
                "examen_start", "examen_route", "examen_brug", "examen_finish",
                "kwallen_patguh", "kwallen_start",
                "bellenkom", "podium", "podium_octo", "podium_sponsguh", "podium_trommel",
                "tribune", "octoliam", "ijssalon", "ijs_toonbank", "ijsverkoper",
                "ijs_sponsguh", "ijs_patguh", "ijs_speler",
                "boomkoepel", "koepel_sluis", "sandy", "karate_mat", "raket",
                "rusthuis", "zeemeerman", "mosselguh", "onzichtbare_boot", "riem",
                "guhlander_anker", "guhlander_dek", "spookkapitein", "guhlander_trap", "neptuguh_troon",
                "neptuguh", "bevroren_krabguh", "hasselguh_landing",
                "knipoog_guhdalf_brug", "knipoog_guhdalf_omweg", "knipoog_guhdalf_camera",
                "knipoog_kloon_professor", "knipoog_kloon_camera", "knipoog_rookguh_zweef",
                "knipoog_rookguh_patguh", "knipoog_rookguh_camera",
                "knipoog_ijs_balto", "knipoog_ijs_coupe", "knipoog_ijs_kistje",
                "knipoog_ijs_camera")) {
            helper.assertTrue(plekken.containsKey(id), "marker " + id);
        }
        // Genummerde groepen van markers, met het minimale aantal per groep.
        java.util.Map<String, Integer> groepen = new java.util.TreeMap<>(java.util.Map.of(
                "bewoner_", 10, "besteltafel_", 3, "klant_", 4, "camera_", 4, "laser_", 4, "pylon_", 12));
        groepen.putAll(java.util.Map.of(
                "kwallenveld_", 3, "band_", 6, "rook_", 4, "licht_", 4, "raket_onderdeel_", 3));
        for (java.util.Map.Entry<String, Integer> groep : groepen.entrySet()) {
            // A key counts only if the rest after the prefix is all digits, so "pylon_01" counts
            // for "pylon_" but "bewoner_x" would not.
            long aantal = plekken.keySet().stream()
                    .filter(sleutel -> sleutel.startsWith(groep.getKey())
                            && sleutel.substring(groep.getKey().length()).matches("\\d+"))
                    .count();
            helper.assertTrue(aantal >= groep.getValue(),
                    groep.getKey() + "*: " + aantal + " of at least " + groep.getValue());
        }
        // NPC markers name their entity type with its namespace, and the first resident is
        // numbered from 1.
        helper.assertTrue("npc".equals(plekken.get("krabguh").soort())
                        && "guhs:meneer_krabguh".equals(plekken.get("krabguh").entity())
                        && "guhs:octo_mika".equals(plekken.get("octo_kassa").entity())
                        && "guhs:plankmika".equals(plekken.get("plan_z_plankmika").entity())
                        && "guhs:bikinibodem_guh".equals(plekken.get("bewoner_1").entity()),
                "the cast is named by entity type");
        // Wink guests are picked by their kind in upper case, not by entity type.
        helper.assertTrue("GUHDALF".equals(plekken.get("knipoog_guhdalf_brug").kind())
                        && "KNABBELKLOON".equals(plekken.get("knipoog_kloon_professor").kind()),
                "the guests of the winks by their kind");
        helper.assertTrue("zone".equals(plekken.get("koepel").soort())
                        && "pad".equals(plekken.get("examen_route").soort())
                        && plekken.get("examen_route").punten().size() >= 10
                        && "pad".equals(plekken.get("knipoog_ijs_camera").soort()),
                "zones, routes and cameras");
        // De weg naar Schelpenstad eindigt op de rand van de bouw, op looppeil 16.
        java.util.List<BlockPos> naad = plekken.get("weg_naar_schelpenstad").punten();
        // x 223 is the last column of the 224-wide build, so the road reaches its edge.
        helper.assertTrue(naad.get(naad.size() - 1).getX() == 224 - 1
                        && naad.get(naad.size() - 1).getY() == 16,
                "the road ends at the seam, x 223, at walking level 16");
        // The ghost ship overlay must be placed at the anchor marker's position.
        helper.assertTrue(blad.lagen().containsKey("vliegende_guhlander")
                        && plekken.get("guhlander_anker").pos().equals(
                                blad.lagen().get("vliegende_guhlander").pos()),
                "the overlay of the ghost ship, anchored at its marker");
        helper.succeed();
    }

    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 400)
    public static void einde2BouwBikinibodemTegels(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Every one of the 49 tiles, stuk_0_0 through stuk_6_6, must be loaded.
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 7; j++) {
                helper.assertTrue(level.getStructureManager().get(Guhs.id(B + "/stuk_" + i + "_" + j)).isPresent(),
                        "tile " + i + "," + j);
            }
        }
        Map<String, Plekken.Plek> plekken = Plekken.van(B);
        // Blocks placed by id must sit in the tile at their marker's exact position.
        helper.assertTrue(inBouw(level, plekken.get("grill").pos(), blok("krokante_grill")) != null,
                "the krokante_grill stands at its marker");
        helper.assertTrue(inBouw(level, plekken.get("karen").pos(), blok("karen")) != null, "Karen stands at her marker");
        for (int i = 1; i <= 3; i++) {
            helper.assertTrue(inBouw(level, plekken.get("besteltafel_" + i).pos(), blok("besteltafel"))
                    != null, "besteltafel " + i);
        }
        // The registered blocks of the feature are checked the same way, each at its own marker.
        helper.assertTrue(inBouw(level, plekken.get("kluis").pos(), E2BouwBikinibodemFeature.KLUIS.get()) != null
                        && inBouw(level, plekken.get("receptkluis").pos(), E2BouwBikinibodemFeature.KLUIS.get()) != null
                        && inBouw(level, plekken.get("kassa").pos(), E2BouwBikinibodemFeature.KASSA.get()) != null
                        && inBouw(level, plekken.get("plan_z_kast").pos(), E2BouwBikinibodemFeature.ARCHIEFKAST.get()) != null
                        && inBouw(level, plekken.get("klarinet_standaard").pos(), E2BouwBikinibodemFeature.KLARINET.get()) != null
                        && inBouw(level, plekken.get("pylon_01").pos(), E2BouwBikinibodemFeature.PYLON.get()) != null
                        && inBouw(level, plekken.get("camera_1").pos(), E2BouwBikinibodemFeature.CAMERA.get()) != null,
                "the safe, the till, the cabinet, the clarinet, a pylon, a camera");
        // Beide kolommen van de bubbellift, over de hele hoogte van de route.
        net.minecraft.world.level.block.Block stroom =
                E2BouwBikinibodemFeature.BUBBELSTROOM.get();
        // The route runs from top to bottom: the first point is the top and the last is the foot
        // of the column down.
        java.util.List<BlockPos> route = plekken.get("bubbel_route").punten();
        BlockPos boven = route.get(0);
        BlockPos onder = route.get(route.size() - 1);
        // The column up stands three blocks south of its marker, in +z.
        BlockPos voet = plekken.get("bubbel_omhoog").pos().offset(0, 0, 3);
        // Every y from the foot to the top must hold a bubble flow in both columns, each with its
        // own direction.
        for (int y = onder.getY(); y <= boven.getY(); y++) {
            net.minecraft.world.level.block.state.BlockState omlaag = inBouw(level, new BlockPos(onder.getX(), y, onder.getZ()), stroom);
            net.minecraft.world.level.block.state.BlockState omhoog = inBouw(level, new BlockPos(voet.getX(), y, voet.getZ()), stroom);
            helper.assertTrue(omlaag != null && omlaag.getValue(BikinibodemBlokken.Bubbelstroom.RICHTING) == BikinibodemBlokken.Richting.OMLAAG, "the column down at y " + y);
            helper.assertTrue(omhoog != null && omhoog.getValue(BikinibodemBlokken.Bubbelstroom.RICHTING) == BikinibodemBlokken.Richting.OMHOOG, "the column up at y " + y);
        }
        // Over 80 blocks high, so the lift is more than a short drop.
        helper.assertTrue(boven.getY() - onder.getY() > 80, "the lift is a long way: " + (boven.getY() - onder.getY()));
        // Ergens tussen y 70 en 90 boven het plein hangt zeepbel van de koepel.
        BlockPos plein = plekken.get("plein").pos();
        boolean bel = false;
        // Scans y 70 to 89 at an offset of (4, 4) from the plein and stops at the first bubble
        // block.
        for (int y = 70; y < 90 && !bel; y++) {
            bel = inBouw(level, new BlockPos(plein.getX() + 4, y, plein.getZ() + 4),
                    E2BouwBikinibodemFeature.ZEEPBEL.get()) != null;
        }
        helper.assertTrue(bel, "the dome hangs over the plein");
        // Cross-section of the road at the seam x 223: cracked crust at y 15, cheese crust below
        // it at y 13, stone beside it, and walls at y 16 on both sides, z 108 and z 116.
        helper.assertTrue(inBouw(level, new BlockPos(223, 15, 112),
                        blok("gebarsten_korst")) != null
                        && inBouw(level, new BlockPos(223, 15, 109),
                                blok("kruimelrots_stenen")) != null
                        && inBouw(level, new BlockPos(223, 16, 108),
                                blok("kruimelrots_stenen_muur")) != null
                        && inBouw(level, new BlockPos(223, 16, 116),
                                blok("kruimelrots_stenen_muur")) != null
                        && inBouw(level, new BlockPos(223, 13, 112),
                                blok("kaaskorst")) != null,
                "the road profile at the seam with Schelpenstad");
        // Het spookschip is een aparte laag met een eigen template.
        Plekken.Laag laag = Plekken.blad(B).lagen().get("vliegende_guhlander");
        // The ship is its own template, and its size must equal the size the layer declares.
        StructureTemplate schip = level.getStructureManager().get(laag.template()).orElse(null);
        helper.assertTrue(schip != null && schip.getSize().equals(laag.grootte()), "the ghost ship template");
        // More than 25 bubble flow blocks for the way up and more than 40 warped planks for the
        // hull.
        helper.assertTrue(schip.filterBlocks(BlockPos.ZERO, new StructurePlaceSettings(), stroom).size() > 25
                        && schip.filterBlocks(BlockPos.ZERO, new StructurePlaceSettings(),
                                blok("minecraft:warped_planks")).size() > 40,
                "a hull, and the way up");
        helper.succeed();
    }

    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2BouwBikinibodemMistEnVelden(GameTestHelper helper) {
        Map<String, Plekken.Plek> plekken = Plekken.van(B);
        // Build-local positions in the town must count as under the dome.
        helper.assertTrue(Leegtemist.inKoepel(plekken.get("bubbel_onder").pos())
                        && Leegtemist.inKoepel(plekken.get("krabguh").pos())
                        && Leegtemist.inKoepel(plekken.get("octoliam").pos())
                        && Leegtemist.inKoepel(plekken.get("pufguh").pos()),
                "the town lies in the mist");
        // The third road point lies past the gate; (20, 60, 20) is a corner of the build away from
        // the dome.
        helper.assertTrue(!Leegtemist.inKoepel(plekken.get("aankomst_speler").pos())
                        && !Leegtemist.inKoepel(plekken.get("hasselguh_landing").pos())
                        && !Leegtemist.inKoepel(plekken.get("weg_naar_schelpenstad").punten().get(2))
                        && !Leegtemist.inKoepel(new BlockPos(20, 60, 20)),
                "the island above the dome, the pier and the road outside the gate do not");
        Plekken.Plek veld = plekken.get("kwallenveld_1");
        // Midpoint of the field box, three blocks above its floor, e.g. pos (10, 20, 30) and tot
        // (40, 32, 60) give (25, 23, 45).
        BlockPos midden = new BlockPos((veld.pos().getX() + veld.tot().getX()) / 2,
                                       veld.pos().getY() + 3,
                                       (veld.pos().getZ() + veld.tot().getZ()) / 2);
        helper.assertTrue(Leegtemist.inKwallenveld(midden) && Leegtemist.inKoepel(midden),
                "a Kwallenveld, under the dome");
        helper.assertTrue(!Leegtemist.inKwallenveld(plekken.get("bubbel_onder").pos())
                        && !Leegtemist.inKwallenveld(plekken.get("aankomst_speler").pos()),
                "the plein is no field");
        for (String id : plekken.keySet()) {
            if (id.startsWith("kwallenveld_")) {
                Plekken.Plek v = plekken.get(id);
                // pos and tot are inclusive corners, hence the +1: 10 to 33 spans 24 blocks.
                helper.assertTrue(v.tot().getX() - v.pos().getX() + 1 >= 24
                                && v.tot().getZ() - v.pos().getZ() + 1 >= 24
                                && v.tot().getY() - v.pos().getY() + 1 >= 10,
                        id + " is at least 24 x 10 x 24");
                // Both floor corners must be under the dome; tot is brought down to the floor
                // height of pos.
                helper.assertTrue(Leegtemist.inKoepel(v.pos())
                                && Leegtemist.inKoepel(v.tot().atY(v.pos().getY())),
                        id + " lies under the dome");
            }
        }
        // The level-aware overloads, asked at the test origin in the test level, must report
        // neither field nor mist.
        helper.assertTrue(!Kruimelkwallen.ook(helper.getLevel(), helper.absolutePos(BlockPos.ZERO))
                        && !Leegtemist.inKoepel(helper.getLevel(), helper.absolutePos(BlockPos.ZERO)),
                "outside the Guheinde: no field, no mist");
        ServerPlayer player = speler(helper);
        // The finally block removes the mock player even when an assertion throws.
        try {
            helper.assertTrue(!Leegtemist.inMist(player), "nobody is in the mist by default");
            // Mist state is set per player and read back, so it must start off and switch both
            // ways.
            Leegtemist.zet(player, true);
            helper.assertTrue(Leegtemist.inMist(player), "in");
            Leegtemist.zet(player, false);
            helper.assertTrue(!Leegtemist.inMist(player), "and out again");
        } finally {
            weg(helper, player);
        }
        helper.succeed();
    }

    /** Een veer die stil ligt, niet opgepakt wordt en niet verdwijnt. */
    private static net.minecraft.world.entity.item.ItemEntity ding(
            GameTestHelper helper, net.minecraft.world.phys.Vec3 at) {
        // The item is lifted 0.02 above the given point so it does not start inside the floor.
        net.minecraft.world.entity.item.ItemEntity item =
                new net.minecraft.world.entity.item.ItemEntity(helper.getLevel(),
                        at.x, at.y + 0.02, at.z,
                        new net.minecraft.world.item.ItemStack(
                                net.minecraft.world.item.Items.FEATHER));
        item.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        // A pickup delay of 10 000 ticks is far beyond the timeouts of the lift tests, so no
        // player takes the feather.
        item.setPickUpDelay(10_000);
        // No despawn while the test waits for the item to land.
        item.setUnlimitedLifetime();
        helper.getLevel().addFreshEntity(item);
        return item;
    }

    /** De voet van de kolom omlaag [0] en van de kolom omhoog [1] in de testruimte. */
    private static BlockPos[] kolommen(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Index 0 holds the foot of the column down and index 1 the foot of the column up; either
        // stays null when the room has no such column.
        BlockPos[] voet = new BlockPos[2];
        BlockPos.betweenClosedStream(helper.getBounds()).forEach(positie -> {
            net.minecraft.world.level.block.state.BlockState state = level.getBlockState(positie);
            // A foot is a bubble flow block with no bubble flow below it; when several columns
            // share a direction, the last one met in the scan wins.
            if (state.getBlock() instanceof BikinibodemBlokken.Bubbelstroom
                    && !(level.getBlockState(positie.below()).getBlock() instanceof BikinibodemBlokken.Bubbelstroom)) {
                voet[state.getValue(BikinibodemBlokken.Bubbelstroom.RICHTING)
                        == BikinibodemBlokken.Richting.OMLAAG ? 0 : 1] = positie.immutable();
            }
        });
        return voet;
    }

    @GuhTest(template = LIFT, batch = BATCH, timeoutTicks = 400)
    public static void einde2BouwBikinibodemLift(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();

        helper.assertTrue(E2BouwBikinibodemFeature.ZEEPBEL.get()
                        instanceof net.minecraft.world.level.block.TransparentBlock
                        && E2BouwBikinibodemFeature.ZEEPBEL.get().defaultBlockState().getLightDampening() == 0,
                "zeepbel is glass: light passes");
        helper.assertTrue(E2BouwBikinibodemFeature.BLOEMWOLK.get().defaultBlockState().getLightEmission() > 0,
                "a bloemwolk glows a little");

        // Both feet are required because each is used below without a null check.
        BlockPos[] voet = kolommen(helper);
        helper.assertTrue(voet[0] != null && voet[1] != null, "the room has a column down and a column up");
        BlockPos omlaag = voet[0];
        BlockPos omhoog = voet[1];
        int top = 0;
        // Counts the bubble blocks above the foot, so top ends at the height minus one: top 11
        // means 12 high.
        while (level.getBlockState(omhoog.above(top + 1)).getBlock() instanceof BikinibodemBlokken.Bubbelstroom) {
            top++;
        }
        // The column down is checked to reach the same height by probing its block at that top.
        helper.assertTrue(top == 11 && level.getBlockState(omlaag.above(top)).getBlock() instanceof BikinibodemBlokken.Bubbelstroom,
                "both twelve high: " + top);
        net.minecraft.world.level.block.state.BlockState stroom = level.getBlockState(omhoog);
        // Entities pass through the flow without collision, and it emits light level 10.
        helper.assertTrue(stroom.getCollisionShape(level, omhoog).isEmpty()
                        && stroom.getLightEmission() == 10,
                "no collision, a soft glow");
        // isTop holds only for the topmost block, not for the one below it.
        helper.assertTrue(BikinibodemBlokken.Bubbelstroom.isTop(level, omhoog.above(top))
                        && !BikinibodemBlokken.Bubbelstroom.isTop(level, omhoog.above(top - 1)),
                "the top of a column");
        helper.assertTrue(BikinibodemBlokken.Bubbelstroom.uitgang(level, omhoog.above(top)) == net.minecraft.core.Direction.WEST,
                "the column up is open to the west at its top: " + BikinibodemBlokken.Bubbelstroom.uitgang(level, omhoog.above(top)));

        // Een ding boven in de kolom omlaag en een ding onder in de kolom omhoog.
        net.minecraft.world.entity.item.ItemEntity zakker = ding(helper, net.minecraft.world.phys.Vec3.atBottomCenterOf(omlaag.above(top)));
        net.minecraft.world.entity.item.ItemEntity stijger = ding(helper, net.minecraft.world.phys.Vec3.atBottomCenterOf(omhoog));

        // De grootste valsnelheid van de zakker onderweg.
        final double[] snelst = {0.0};
        helper.onEachTick(() -> {
            snelst[0] = Math.min(snelst[0], zakker.getDeltaMovement().y);
        });

        // The condition is retried each tick until it passes or the 400-tick timeout fails the
        // test.
        helper.succeedWhen(() -> {
            // Landed at the foot: on the ground and below half a block above the foot.
            helper.assertTrue(zakker.onGround()
                            && zakker.getY() < omlaag.getY() + 0.5,
                    "the column down brings things to the floor: " + zakker.position());
            // Never faster than 0.45 blocks per tick downward.
            helper.assertTrue(snelst[0] >= -0.45,
                    "softly: " + snelst[0]);
            // At least 9.9 above the foot and at a smaller x than the column, so it left to the
            // west onto the deck.
            helper.assertTrue(stijger.onGround()
                            && stijger.getY() >= omhoog.getY() + 9.9
                            && stijger.getX() < omhoog.getX(),
                    "the column up puts things on the deck, west of it: " + stijger.position());
            // Discarding the feathers keeps them out of later tests.
            zakker.discard();
            stijger.discard();
        });
    }

    /**
     * Eén tick beweging van de nepspeler: in een bubbelstroom beweegt het blok hem, daarbuiten
     * gelden gewone wrijving en zwaartekracht.
     */
    private static void stap(ServerLevel level, ServerPlayer player) {
        // The tiny offset keeps a foot height just below a block boundary from float error, such
        // as 63.99999, in the block the player stands in.
        BlockPos voeten = BlockPos.containing(player.getX(), player.getY() + 0.0001, player.getZ());
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(voeten);
        if (state.getBlock() instanceof BikinibodemBlokken.Bubbelstroom) {
            // Inside a flow the block's own entity logic sets the motion; NOOP ignores any side
            // effects that are applied later.
            state.entityInside(level, voeten, player,
                    net.minecraft.world.entity.InsideBlockEffectApplier.NOOP, true);
        } else {
            net.minecraft.world.phys.Vec3 snelheid = player.getDeltaMovement();
            // Outside a flow horizontal speed is damped by 0.6 each tick, and 0.08 of gravity is
            // added unless the player is on the ground.
            player.setDeltaMovement(snelheid.x * 0.6, player.onGround() ? 0.0 : snelheid.y - 0.08, snelheid.z * 0.6);
        }
        // move applies collisions and updates onGround, which the phase checks read.
        player.move(net.minecraft.world.entity.MoverType.SELF, player.getDeltaMovement());
    }

    @GuhTest(template = LIFT, batch = BATCH, timeoutTicks = 600)
    public static void einde2BouwBikinibodemLiftSpeler(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos[] voet = kolommen(helper);
        BlockPos omlaag = voet[0];
        BlockPos omhoog = voet[1];

        // De testruimte wordt beschermd zoals de stad, zolang de proef loopt.
        BoundingBox box = BoundingBox.fromCorners(
                BlockPos.containing(helper.getBounds().minX, helper.getBounds().minY, helper.getBounds().minZ),
                BlockPos.containing(helper.getBounds().maxX, helper.getBounds().maxY, helper.getBounds().maxZ));
        // Shared static list: the box must come out again on every path, or the protection
        // outlives the test.
        Einde2Bescherming.TEST_AREAS.add(box);
        ServerPlayer player = speler(helper);
        // Opruimen bij elke uitgang, ook als een assertie faalt.
        java.util.List<Runnable> opruimen = new java.util.ArrayList<>();
        opruimen.add(() -> Einde2Bescherming.TEST_AREAS.remove(box));
        opruimen.add(() -> weg(helper, player));
        try {
            helper.assertTrue(Einde2Bescherming.beschermd(level, omlaag),
                    "the room is protected like the town");
            // Break events for the flow three blocks above the foot of the column down and for the
            // block north of it must both be cancelled by the protection.
            helper.assertTrue(
                            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                                    new net.neoforged.neoforge.event.level.block.BreakBlockEvent(
                                            level, omlaag.above(3), level.getBlockState(omlaag.above(3)), player))
                            .isCanceled()
                            &&
                            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                                    new net.neoforged.neoforge.event.level.block.BreakBlockEvent(
                                            level, omlaag.above(3).north(), level.getBlockState(omlaag.above(3).north()), player))
                            .isCanceled(),
                    "nobody breaks the bubbelstroom or its tube of zeepbel");
        } catch (RuntimeException fout) {
            opruimen.forEach(Runnable::run);
            throw fout;
        }
        // Runs at tick 590, just before the 600-tick timeout, so cleanup still happens if the ride
        // never finishes; clearing makes later runs do nothing.
        helper.runAfterDelay(590, () -> {
            opruimen.forEach(Runnable::run);
            opruimen.clear();
        });
        // Health before the ride, compared at the end.
        float leven = player.getHealth();

        // Eleven above the foot is the top block of the 12-high column down, centred on the block.
        player.snapTo(omlaag.getX() + 0.5, omlaag.getY() + 11, omlaag.getZ() + 0.5);
        player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        // Phase changes are made in the tick hook and read by the success check.
        final int[] fase = {0}; // 0 omlaag, 1 omhoog, 2 aan dek, -1 te hard geland
        final double[] snelst = {0.0};
        // The mock player is moved by hand each tick, then the fastest descent so far is recorded.
        helper.onEachTick(() -> {
            stap(level, player);
            snelst[0] = Math.min(snelst[0], player.getDeltaMovement().y);
            // Landing at the foot ends the ride down; it counts as soft only with a top speed no
            // worse than -0.45, no fall distance, and no damage for a 12-block fall from the fall
            // hook, else phase -1.
            if (fase[0] == 0 && player.onGround() && player.getY() < omlaag.getY() + 0.5) {
                // Aan de voet: zacht geland en zonder valschade, dan door naar de kolom omhoog.
                fase[0] = snelst[0] >= -0.45 && player.fallDistance == 0.0
                        && net.neoforged.neoforge.common.CommonHooks
                                .onLivingFall(player, 12.0, 1.0F).getDamageMultiplier() == 0.0F ? 1 : -1;
                // The player is then moved to the foot of the column up with no motion, starting
                // the ride up.
                player.snapTo(omhoog.getX() + 0.5, omhoog.getY(), omhoog.getZ() + 0.5);
                player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            } else if (fase[0] == 1 && player.onGround()
                    && player.getY() >= omhoog.getY() + 9.9 && player.getX() < omhoog.getX() - 0.5) {
                fase[0] = 2;
            }
        });

        helper.succeedWhen(() -> {
            // A hard landing cannot recover, so cleanup runs before the assertion below throws.
            if (fase[0] < 0) {
                opruimen.forEach(Runnable::run);
                opruimen.clear();
            }
            helper.assertTrue(fase[0] >= 0,
                    "the ride down was not soft: fastest " + snelst[0]
                            + ", fall distance " + player.fallDistance);
            helper.assertTrue(fase[0] == 2,
                    "the player is carried down and up again (phase " + fase[0]
                            + ", at " + player.position() + ")");
            // Health must not drop during the whole ride.
            helper.assertTrue(player.getHealth() >= leven, "without a scratch");
            // Clearing after success keeps the guard at tick 590 from removing the player a second
            // time.
            opruimen.forEach(Runnable::run);
            opruimen.clear();
        });
    }
}
