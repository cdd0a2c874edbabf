/*
 * Game tests for the Schelpenstad build. They check where it is placed next to Bikinibodem for
 * several world seeds, and read its 8 x 3 grid of 32-wide structure tiles into one block map. Each
 * marker from the Plekken sidecar is then checked against that map for free space, floors and
 * expected blocks, and the road is checked for drivability. Other tests cover the chests and loot
 * tables, and the drying corner inside a small test room, including break protection and the
 * advancement. All tests that need the block map go through bouw, which caches it in a static
 * field, so only the first caller reads the tiles.
 */
package nl.qualero.guhs.feature.einde2.bouwschelpenstad;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.einde2.Einde2Bescherming;
import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.einde2.Einde2Ontdekt;
import nl.qualero.guhs.feature.einde2.Einde2Test;
import nl.qualero.guhs.feature.einde2.LeegteBouwStructure;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.gids.GidsFeature;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Each test is a static method run in the same batch. The road and marker tests rely on the grid
 * coordinates produced by bouw, which start at the corner of tile 0,0.
 */
public class E2BouwSchelpenstadGameTests {
    private static final String EMPTY = "empty";
    private static final String BATCH = "einde2_bouw_schelpenstad";
    private static final String ID = "schelpenstad";
    private static final String WINKEL = "einde2_bouw_schelpenstad_test_winkel";
    private static final String P = "guhs:einde2_bouw_schelpenstad_";

    /**
     * Eight tiles of 32 along x give 256 and three along z give 96. The height of 114 is also
     * required of every single tile in bouw.
     */
    private static final int GROOTTE_X = 8 * 32, GROOTTE_Y = 114, GROOTTE_Z = 3 * 32;
    /** De randen van de loopgraaf: de weg loopt tot WEST_EIND en weer vanaf OOST_BEGIN. */
    private static final int WEST_EIND = 89;
    /**
     * The eastern stretch of road runs from x 129 to x 175. Together with WEST_EIND this leaves x
     * 90 to 128 as the loopgraaf gap that rijd never drives.
     */
    private static final int OOST_BEGIN = 129;
    private static final int OOST_EIND = 175;

    /**
     * lokaal subtracts this offset from marker positions to turn them into positions inside the
     * WINKEL template, adding one to y.
     */
    private static final int TEST_X = 180, TEST_Y = 13, TEST_Z = 13;
    /**
     * The seam covers z 44 to 52 inclusive, nine rows with the stripe at z 48. NAAD_LANG (8) is
     * reused as the length checked along x, so x 0 to 7.
     */
    private static final int NAAD_Y = 15, NAAD_Z0 = 44, NAAD_Z1 = 52, NAAD_LANG = NAAD_Z1 - NAAD_Z0;
    /**
     * Blocks of clear space required above a road deck, used for the seam and for every run of
     * deck in rijd.
     */
    private static final int VRIJ = 6;

    private static final String DEK = "guhs:kruimelrots_stenen";
    private static final String STREEP = "guhs:gebarsten_korst";
    private static final String STOEP = "guhs:kruimelrots_stenen_muur";
    private static final String GROND = "guhs:kaaskorst";
    private static final String PLAAT = "guhs:kruimelrots_stenen_plaat";

    /** De gelezen structuurstukken, een keer, op blokniveau. */
    private static Bouw gelezen;

    /**
     * blok maps a grid position to the block's registry name from the palette. nbt holds block
     * entity data at the same positions. A position counts as free only when no tile stored a
     * block there.
     */
    private record Bouw(Map<BlockPos, String> blok, Map<BlockPos, CompoundTag> nbt) {
        String op(int x, int y, int z) {
            return blok.get(new BlockPos(x, y, z));
        }

        boolean vrij(int x, int y, int z) {
            return !blok.containsKey(new BlockPos(x, y, z));
        }

        /** De hoogste y vanaf van met een blok, of -1. */
        int top(int x, int z, int van) {
            // Scans down from van inclusive and returns the first stored block. With blocks at y
            // 15 and y 10, top(x, z, 20) gives 15, top(x, z, 12) gives 10 and top(x, z, 9) gives
            // -1.
            for (int y = van; y >= 0; y--) {
                if (!vrij(x, y, z)) return y;
            }
            return -1;
        }
    }

    /** Leest de {@value #GROOTTE_X} x {@value #GROOTTE_Z} bouw tot een rooster. */
    private static Bouw bouw(GameTestHelper helper) {
        // The grid is built once per run and shared by every test that calls bouw, so later
        // callers skip reading the 24 templates.
        if (gelezen != null) return gelezen;
        var blok = new HashMap<BlockPos, String>();
        var nbt = new HashMap<BlockPos, CompoundTag>();
        // i steps the tile along x and j along z; each tile is shifted by 32 times its index on
        // that axis.
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 3; j++) {
                StructureTemplate t = helper.getLevel().getStructureManager()
                        .get(Guhs.id("schelpenstad/stuk_" + i + "_" + j)).orElse(null);
                // assertTrue throws on failure, so the size check below is only reached with a
                // loaded template.
                helper.assertTrue(t != null, "tile " + i + "," + j + " exists");
                helper.assertTrue(t.getSize().getX() == 32 && t.getSize().getY() == GROOTTE_Y && t.getSize().getZ() == 32,
                        "tile " + i + "," + j + ": " + t.getSize());

                // The template is saved to NBT so its raw palette and block list can be walked
                // directly.
                CompoundTag tag = t.save(new CompoundTag());
                var palette = tag.getListOrEmpty("palette");
                for (Tag raw : tag.getListOrEmpty("blocks")) {
                    var b = (CompoundTag) raw;
                    // The pos list holds three numeric tags with tile-local x, y and z.
                    int[] pos = b.getListOrEmpty("pos").stream().mapToInt(x -> ((NumericTag) x).intValue()).toArray();
                    // Tile 2,1 with local position (5, 20, 7) lands at (69, 20, 39) in the grid. y
                    // is not shifted because the grid is a single tile high.
                    var at = new BlockPos(pos[0] + i * 32, pos[1], pos[2] + j * 32);
                    // The state index selects a palette entry. Only its Name, the block id without
                    // properties, is stored.
                    blok.put(at, palette.getCompoundOrEmpty(b.getIntOr("state", 0)).getStringOr("Name", ""));
                    // Block entity data is kept apart because only the chests test reads it.
                    b.getCompound("nbt").ifPresent(data -> nbt.put(at, data));
                }
            }
        }
        gelezen = new Bouw(blok, nbt);
        return gelezen;
    }

    /**
     * Creates a mock player and puts it in survival mode before the break-event and advancement
     * checks use it.
     */
    private static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer player = GuhMockPlayer.of(helper);
        player.setGameMode(GameType.SURVIVAL);
        return player;
    }

    /**
     * Runs on an empty template; everything checked comes from registry data and worlds created
     * for the listed seeds.
     */
    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 2400)
    public static void einde2BouwSchelpenstadPlaatsing(GameTestHelper helper) {
        Einde2Test.controleerLeegteBouw(helper, ID);

        // schelp is dereferenced in the assertion messages below only after the null check passed,
        // because a failing assertTrue throws first.
        var schelp = Plekken.leegteBouw(helper.getLevel().registryAccess(), ID);
        helper.assertTrue(schelp != null && schelp.size().getX() == GROOTTE_X
                && schelp.size().getY() == GROOTTE_Y && schelp.size().getZ() == GROOTTE_Z,
                GROOTTE_X + " x " + GROOTTE_Y + " x " + GROOTTE_Z);
        // The build sits at y 4 with anchor (120, 0, 40). Its tiles clear their box, and it has no
        // rim.
        helper.assertTrue(schelp.y() == 4 && schelp.anchor().equals(new BlockPos(120, 0, 40))
                        && schelp.ruim() && schelp.rand() == 0,
                "y 4, anchor [120, 0, 40], its tiles empty their box, no rim");
        helper.assertTrue(schelp.tilesX() == 8 && schelp.tilesZ() == 3, "8 x 3 tiles");

        // bij describes placement relative to another structure: 224 blocks east and 64 south of
        // Bikinibodem's origin.
        var bij = schelp.bij().orElse(null);
        helper.assertTrue(bij != null && bij.structuur().equals(Guhs.id("bikinibodem"))
                        && bij.dx() == 224 && bij.dz() == 64,
                "it stands 224 east and 64 south of Bikinibodem's origin");

        // For each seed the guaranteed positions of both structures are looked up. The
        // Schelpenstad origin must equal Bikinibodem's origin shifted by exactly (224, 0, 64).
        for (long seed : Einde2Test.SEEDS) {
            var w = Einde2Test.wereld(helper, seed);
            var b = Einde2Test.gegarandeerd(w, "bikinibodem");
            var s = Einde2Test.gegarandeerd(w, ID);
            var bikini = Plekken.leegteBouw(helper.getLevel().registryAccess(), "bikinibodem");
            helper.assertTrue(b != null && s != null
                            && schelp.oorsprong(s).equals(bikini.oorsprong(b).offset(224, 0, 64)),
                    "seed " + seed + ": the copy stands exactly at the offset");
            // De doos loopt van y 4 tot en met y 4 + GROOTTE_Y - 1.
            var doos = schelp.doos(s);
            // With height 114 starting at y 4, the top layer is y 117, which is 3 + GROOTTE_Y.
            helper.assertTrue(doos.minY() == 4 && doos.maxY() == 3 + GROOTTE_Y && doos.maxY() <= 3 + GROOTTE_Y,
                    "seed " + seed + ": in the deep band: " + doos);
            // Both origins must share the same y, so the shift adds nothing vertically.
            helper.assertTrue(schelp.oorsprong(s).getY() == bikini.oorsprong(b).getY(), "both builds have y 4");
        }

        // Schelpenstad must be left out of the compass, yet be listed among the Sponsguh story
        // structures.
        helper.assertTrue(!Einde2Ontdekt.inKompas(ID), "Schelpenstad is not in the Superkompas (the road leads there)");
        helper.assertTrue(Einde2Ids.SPONS_STRUCTUREN.contains(ID),
                "it is one of the two places of the Sponsguh story (protected, discovered)");
        helper.succeed();
    }

    /** Elke plek en haar soort. Los van de groepen hieronder. */
    private static final Map<String, String> PLEKKEN = Map.ofEntries(
            // De komst
            Map.entry("aankomst", "zone"), Map.entry("aankomst_speler", "prop"),
            Map.entry("uitzicht", "prop"),
            // De weg
            Map.entry("weg_naad", "prop"), Map.entry("weg_west", "pad"), Map.entry("weg_oost", "pad"),
            // De ruige kroeg
            Map.entry("ruige_kroeg", "zone"), Map.entry("kroeg_parkeer", "prop"),
            Map.entry("kroeg_podium", "zone"), Map.entry("bellenblaas_plek", "prop"),
            Map.entry("barman", "npc"), Map.entry("uitsmijter", "npc"),
            Map.entry("slapende_mika", "npc"), Map.entry("sleutel", "prop"), Map.entry("kroeg_sluip", "pad"),
            // De loopgraaf
            Map.entry("loopgraaf", "zone"), Map.entry("loopgraaf_rand_west", "prop"),
            Map.entry("loopgraaf_rand_oost", "prop"), Map.entry("pad_omlaag", "pad"),
            Map.entry("pad_omhoog", "pad"), Map.entry("loopgraaf_bodem", "zone"), Map.entry("mindy", "npc"),
            Map.entry("snor_plek", "prop"), Map.entry("dennis", "npc"), Map.entry("dennis_route", "pad"),
            // Schelpenstad zélf
            Map.entry("schelpenstad", "zone"), Map.entry("strand", "zone"), Map.entry("souvenirwinkel", "zone"),
            Map.entry("cycloop", "npc"),
            Map.entry("droogtafel", "prop"), Map.entry("droogtafel_sponsguh", "prop"),
            Map.entry("droogtafel_patguh", "prop"), Map.entry("droogtafel_speler", "prop"),
            Map.entry("drooglamp", "prop"), Map.entry("stopcontact", "prop"), Map.entry("sproeier", "prop"),
            Map.entry("kroon", "prop"),
            // De kust en de apparitie
            Map.entry("kust", "zone"), Map.entry("hasselguh", "npc"), Map.entry("hasselguh_opstap", "prop"),
            Map.entry("mindy_strand", "npc"),
            Map.entry("knipoog_appa_vlucht", "pad"), Map.entry("knipoog_appa_sponsguh", "npc"),
            Map.entry("knipoog_appa_patguh", "npc"), Map.entry("knipoog_appa_camera", "pad"));

    /** Genummerde groepen: naam, minimum aantal, soort. */
    private static final List<Object[]> GROEPEN = List.of(
            new Object[]{"rustpunt", 3, "prop"},
            new Object[]{"stoere_mika", 6, "npc"},
            new Object[]{"monster", 6, "npc"},
            new Object[]{"souvenirplank", 6, "prop"},
            new Object[]{"bewoner", 4, "npc"});

    /**
     * Checks every marker in the sidecar against the fixed names, the numbered groups, the entity
     * table and the block grid.
     */
    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 400)
    public static void einde2BouwSchelpenstadPlekken(GameTestHelper helper) {
        var b = bouw(helper);
        var blad = Plekken.blad(ID);
        // The sidecar must be of type leegte_bouw with the full 256 x 114 x 96 size, the same
        // anchor as the placement test and no layers.
        helper.assertTrue(blad.soort().equals("leegte_bouw") && blad.grootte().equals(new BlockPos(GROOTTE_X, GROOTTE_Y, GROOTTE_Z))
                        && blad.anker().equals(new BlockPos(120, 0, 40)) && blad.lagen().isEmpty(),
                "the sidecar: " + blad.grootte() + " " + blad.anker());

        // ---- Elke losse naam staat er, van de goeie soort --------------------
        for (var e : PLEKKEN.entrySet()) {
            // A missing marker gives p null, which fails here, and the message then prints null.
            var p = blad.plekken().get(e.getKey());
            helper.assertTrue(p != null && p.soort().equals(e.getValue()),
                    "marker " + e.getKey() + " is a " + e.getValue() + ": " + p);
        }
        // geteld starts with the fixed names and grows by each group's count, so it ends as the
        // number of markers this build should own.
        int geteld = PLEKKEN.size();

        // ---- De groepen tellen zelf: ten minste drie rustpunten, zes stoere ----
        // Mika's, zes monsters, zes souvenirplanken en vier bewoners ----------
        for (var g : GROEPEN) {
            int n = 0;
            // Counting starts at _1 and stops at the first gap. With monster_1 to monster_6 and
            // monster_8, n is 6 and monster_8 stays uncounted, so the total check below then
            // fails.
            while (blad.plekken().containsKey(g[0] + "_" + (n + 1))) {
                n++;
                helper.assertTrue(blad.plekken().get(g[0] + "_" + n).soort().equals(g[2]),
                        g[0] + "_" + n + " is a " + g[2]);
            }
            // g[1] is a boxed Integer inside the Object array, so it is cast before the
            // comparison.
            helper.assertTrue(n >= (int) g[1], g[0] + "_*: " + n + " of at least " + g[1]);
            geteld += n;
        }
        // ...en dat er niets bij is gekomen.
        long eigen = blad.plekken().keySet().stream().filter(k -> !HAAK.matcher(k).lookingAt()).count();
        // Markers starting with one of the HAAK prefixes are left out. lookingAt matches only at
        // the start of the key, so d1s_x is skipped while x_d1s_ is counted.
        helper.assertTrue(eigen == geteld, "no marker beyond the list: " + eigen + " vs " + geteld);

        // ---- Wie er staat: de cast zijn entity types, geen Kind --------------
        for (var e : WIE.entrySet()) {
            // Each entry in WIE must be a marker whose entity equals that type id.
            helper.assertTrue(e.getValue().equals(blad.plekken().get(e.getKey()).entity()),
                    e.getKey() + " is " + e.getValue());
        }
        // Every marker, including any with a HAAK prefix, must leave kind unset.
        for (var p : blad.plekken().values()) {
            helper.assertTrue(p.kind() == null,
                    p.id() + ": phase A reserves no GuhNpcEntity.Kind here (the cast are entity types)");
            // Een npc die niet los staat, heeft twee vrije blokken op een vloer.
            if (p.soort().equals("npc") && !LOS.contains(p.id())) {
                // An npc not listed in LOS needs its own block and the one above it free, with a
                // stored block directly below as a floor.
                var at = p.pos();
                helper.assertTrue(b.vrij(at.getX(), at.getY(), at.getZ())
                                && b.vrij(at.getX(), at.getY() + 1, at.getZ())
                                && !b.vrij(at.getX(), at.getY() - 1, at.getZ()),
                        p.id() + ": two free blocks on a floor at " + at);
            }
        }

        // ---- De ruimtes waar ze op rekenen -----------------------------------
        var park = blad.plekken().get("kroeg_parkeer").pos();
        // The boxes are inclusive. park offsets -2..2, 0..3 and -3..3 give 5 x 4 x 7, and ±6 with
        // 0..5 around david gives 13 x 6 x 13.
        var david = blad.plekken().get("hasselguh").pos();
        var kroon = blad.plekken().get("kroon").pos();
        helper.assertTrue(leeg(b, park.offset(-2, 0, -3), park.offset(2, 3, 3)),
                "5 x 4 x 7 free for the Knabbelburgermobiel");
        helper.assertTrue(leeg(b, david.offset(-6, 0, -6), david.offset(6, 5, 6)),
                "13 x 6 x 13 free for David Hasselguh");
        // The crown spot and the block above it must be free, and the block under the spot must be
        // the kroonkussen.
        helper.assertTrue(leeg(b, kroon, kroon.above())
                        && (P + "kroonkussen").equals(b.op(kroon.getX(), kroon.getY() - 1, kroon.getZ())),
                "the crown display: the cushion with 1 x 2 x 1 free on it");
        // monster_1 to monster_4 are in LOS and skip the general npc check, but all six still need
        // three free blocks with a block below.
        for (int i = 1; i <= 6; i++) {
            var m = blad.plekken().get("monster_" + i).pos();
            helper.assertTrue(leeg(b, m, m.above(2)) && !b.vrij(m.getX(), m.getY() - 1, m.getZ()),
                    "monster_" + i + ": three free on its perch");
        }

        // ---- De drooghoek en de kroeg zijn gebouwd, de lamp boven de tafel ----
        helper.assertTrue((P + "drooglamp").equals(op(b, blad, "drooglamp"))
                        && (P + "stopcontact").equals(op(b, blad, "stopcontact"))
                        && (P + "sproeier").equals(op(b, blad, "sproeier"))
                        && "guhs:bellenblaas".equals(op(b, blad, "bellenblaas_plek"))
                        && "guhs:guh_tafel".equals(op(b, blad, "sleutel")),
                "the lamp, the socket, the sprinkler, the soap and the key's table are built");
        // The lamp must sit in the same x, z column as the table and at least three blocks higher.
        var lamp = blad.plekken().get("drooglamp").pos();
        var tafel = blad.plekken().get("droogtafel").pos();
        helper.assertTrue(lamp.getX() == tafel.getX() && lamp.getZ() == tafel.getZ()
                        && lamp.getY() - tafel.getY() >= 3,
                "the lamp hangs over the table");

        // ---- Elke souvenirplank draagt souvenirs -----------------------------
        for (int i = 1; i <= 6; i++) {
            // A souvenir block must sit directly on top of each of the six planks.
            var s = blad.plekken().get("souvenirplank_" + i).pos();
            helper.assertTrue((P + "souvenir").equals(b.op(s.getX(), s.getY() + 1, s.getZ())),
                    "souvenirplank_" + i + " holds dried souvenirs");
        }

        // ---- De vlucht: twee punten, hoog en vlak boven de loopgraaf ---------
        var vlucht = blad.plekken().get("knipoog_appa_vlucht").punten();
        // The west rim's y serves as the loopgraaf rim height. The flight needs exactly two
        // points, level with each other and at least 12 above it.
        int rand = blad.plekken().get("loopgraaf_rand_west").pos().getY();
        helper.assertTrue(vlucht.size() == 2 && vlucht.get(0).getY() >= rand + 12
                        && vlucht.get(0).getY() == vlucht.get(1).getY(),
                "the flight line: " + vlucht);
        // The free box spans x between the two points, 2 below to 4 above their height, and 4
        // beyond their z range on each side. With both points at one z that is 9 blocks wide.
        helper.assertTrue(leeg(b, new BlockPos(vlucht.get(0).getX(), vlucht.get(0).getY() - 2,
                                Math.min(vlucht.get(0).getZ(), vlucht.get(1).getZ()) - 4),
                        new BlockPos(vlucht.get(1).getX(), vlucht.get(0).getY() + 4,
                                Math.max(vlucht.get(0).getZ(), vlucht.get(1).getZ()) + 4)),
                "9 wide free along it");

        helper.succeed();
    }

    /**
     * Returns the block name at a marker's position, or null when free. A missing marker throws on
     * get(plek).pos().
     */
    private static String op(Bouw b, Plekken.Blad blad, String plek) {
        var p = blad.plekken().get(plek).pos();
        return b.op(p.getX(), p.getY(), p.getZ());
    }

    /**
     * Both corners are inclusive. betweenClosed takes the minimum and maximum per axis, so the
     * order of van and tot does not matter.
     */
    private static boolean leeg(Bouw b, BlockPos van, BlockPos tot) {
        for (BlockPos p : BlockPos.betweenClosed(van, tot)) {
            if (b.blok.containsKey(p)) return false;
        }
        return true;
    }

    /**
     * Checks the road seam at the tile edge, drives both road stretches, and checks that the
     * loopgraaf has no bridge. It also walks the two paths down into it.
     */
    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 400)
    public static void einde2BouwSchelpenstadWeg(GameTestHelper helper) {
        var b = bouw(helper);
        // (44 + 52) / 2 gives 48, the stripe row.
        int midden = (NAAD_Z0 + NAAD_Z1) / 2;

        // ---- De naad: dek, streep, stoep en vrije ruimte erboven -----------
        for (int x = 0; x < NAAD_LANG; x++) {
            // Rows 44 and 52 are the kerb rows; every row between them is open road.
            for (int z = NAAD_Z0; z <= NAAD_Z1; z++) {
                boolean stoep = z == NAAD_Z0 || z == NAAD_Z1;
                // Het dek, met de streep in het midden.
                helper.assertTrue((z == midden ? STREEP : DEK).equals(b.op(x, NAAD_Y, z)),
                        "seam " + x + "," + z + ": the deck is " + b.op(x, NAAD_Y, z));
                // Twee lagen kaaskorst eronder.
                helper.assertTrue(GROND.equals(b.op(x, NAAD_Y - 1, z)) && GROND.equals(b.op(x, NAAD_Y - 2, z)),
                        "seam " + x + "," + z + ": two of kaaskorst under it");
                // A kerb row holds a kerb at height 1 and must be free from 2 to 6. Other rows
                // must be free from 1 to 6.
                for (int d = 1; d <= VRIJ; d++) {
                    if (stoep && d == 1) {
                        // De stoeprand.
                        helper.assertTrue(STOEP.equals(b.op(x, NAAD_Y + 1, z)),
                                "seam " + x + "," + z + ": the kerb");
                    } else {
                        helper.assertTrue(b.vrij(x, NAAD_Y + d, z),
                                "seam " + x + "," + z + ": " + b.op(x, NAAD_Y + d, z) + " above the road");
                    }
                }
            }
        }

        // ---- De weg aan weerszijden van de loopgraaf is berijdbaar ----------
        var blad = Plekken.blad(ID);
        var naad = blad.plekken().get("weg_naad").pos();
        // weg_naad must stand on the road at x 0, one above the deck at the stripe: (0, 16, 48).
        helper.assertTrue(naad.equals(new BlockPos(0, NAAD_Y + 1, midden)),
                "weg_naad is the middle of the road at x 0: " + naad);
        var fouten = new ArrayList<String>();
        // Both calls append to the same list, so the limit of 12 errors in rijd counts the western
        // ones too.
        rijd(b, blad.plekken().get("weg_west").punten(), 0, WEST_EIND, fouten);
        rijd(b, blad.plekken().get("weg_oost").punten(), OOST_BEGIN, OOST_EIND, fouten);
        helper.assertTrue(fouten.isEmpty(), "the road is drivable: " + fouten);

        // ---- Tussen de randen is geen brug over de loopgraaf ---------------
        var west = blad.plekken().get("loopgraaf_rand_west").pos();
        var oost = blad.plekken().get("loopgraaf_rand_oost").pos();
        // The rim markers must sit exactly at the road ends, x 89 and x 129, at one height.
        helper.assertTrue(west.getX() == WEST_EIND && oost.getX() == OOST_BEGIN
                        && west.getY() == oost.getY(),
                "the rims: " + west + " " + oost);
        // For x 99 to 119 at the rims' middle z, the highest block at or below rim + 6 must lie
        // under rim - 8. That leaves the column from rim - 8 up to rim + 6 empty.
        for (int x = WEST_EIND + 10; x <= OOST_BEGIN - 10; x++) {
            helper.assertTrue(b.top(x, (west.getZ() + oost.getZ()) / 2, west.getY() + 6) < west.getY() - 8,
                    "no bridge over the loopgraaf at x " + x);
        }

        // ---- De lopen naar beneden: passabel op ieder punt -----------------
        for (var pad : List.of("pad_omlaag", "pad_omhoog")) {
            // Each path point needs free feet, free head room and a floor. Steps between
            // neighbouring points must keep their climb within their horizontal distance.
            var punten = blad.plekken().get(pad).punten();
            int laagste = Integer.MAX_VALUE;
            // hoogste starts at 0, so a path lying entirely below y 0 would still report 0.
            int hoogste = 0;
            for (int i = 0; i < punten.size(); i++) {
                var p = punten.get(i);
                // A soul lantern at foot level also passes as free.
                helper.assertTrue(b.vrij(p.getX(), p.getY(), p.getZ())
                                // Een lantaarn op het pad mag.
                                || "minecraft:soul_lantern".equals(b.op(p.getX(), p.getY(), p.getZ())),
                        pad + " " + p + ": free");
                helper.assertTrue(b.vrij(p.getX(), p.getY() + 1, p.getZ())
                                && !b.vrij(p.getX(), p.getY() - 1, p.getZ()),
                        pad + " " + p + ": head room and a floor");
                if (i > 0) {
                    var q = punten.get(i - 1);
                    // Diagonaal telt als één stap.
                    int ver = Math.max(Math.abs(p.getX() - q.getX()), Math.abs(p.getZ() - q.getZ()));
                    helper.assertTrue(Math.abs(p.getY() - q.getY()) <= ver,
                            pad + ": no step above 1 between " + q + " and " + p);
                }
                laagste = Math.min(laagste, p.getY());
                hoogste = Math.max(hoogste, p.getY());
            }
            // The path must reach the rim height at its top and drop at least 16 blocks.
            helper.assertTrue(hoogste == west.getY() && hoogste - laagste >= 16,
                    pad + " goes from the rim (" + hoogste + ") down to the floor (" + laagste + ")");
        }
        helper.succeed();
    }

    /**
     * Rijdt een wegpad van x0 tot x1 en noteert waar het dek smaller is dan
     * zeven blokken of meer dan één blok stapt.
     */
    private static void rijd(Bouw b, List<BlockPos> punten, int x0, int x1, List<String> fouten) {
        // The path's first and last points must lie at x0 and x1, otherwise one error is noted and
        // the drive is skipped.
        if (punten.get(0).getX() != x0 || punten.get(punten.size() - 1).getX() != x1) {
            fouten.add("the pad runs from x " + punten.get(0).getX() + " to " + punten.get(punten.size() - 1).getX()
                    + ", not " + x0 + ".." + x1);
            return;
        }
        // vorige -1 means no earlier deck height, so no step is judged at the first x.
        int vorige = -1;
        int k = 0;
        // The loop also stops once the shared list holds 12 errors, whichever call added them.
        for (int x = x0; x <= x1 && fouten.size() < 12; x++) {
            // Het stuk van het pad waar x in valt.
            while (k + 1 < punten.size() - 1 && punten.get(k + 1).getX() <= x) k++;
            var van = punten.get(k);
            var tot = punten.get(k + 1);
            // Linear interpolation of the centre line. From (0, _, 48) to (20, _, 58) at x 5, t is
            // 0.25 and z is 50.5, which Math.round turns into 51.
            double t = tot.getX() == van.getX() ? 0 : (double) (x - van.getX()) / (tot.getX() - van.getX());
            int zc = (int) Math.round(van.getZ() + (tot.getZ() - van.getZ()) * t);

            // Zoek rond de middellijn het breedste stuk dek met vrije ruimte erboven.
            int hoog = Math.max(van.getY(), tot.getY()) + 1;
            int beste = 0, dek = -1;
            // Every z within 6 of the centre line is tried as the start of a run that extends
            // toward +z.
            for (int z = zc - 6; z <= zc + 6; z++) {
                int y = b.top(x, z, hoog);
                int lang = 0;
                // A run grows while the surface block is deck at the starting height and has VRIJ
                // free blocks above it. If the top block at z is not deck, lang stays 0.
                while (y >= 0 && isDek(b.op(x, y, z + lang)) && b.top(x, z + lang, hoog) == y
                        && leeg(b, new BlockPos(x, y + 1, z + lang), new BlockPos(x, y + VRIJ, z + lang))) {
                    lang++;
                }
                if (lang > beste) {
                    beste = lang;
                    dek = y;
                }
            }
            // A run shorter than 7 is an error. Otherwise the deck height may differ from the
            // previous x by at most 1.
            if (beste < 7) {
                fouten.add("x " + x + ": the deck is only " + beste + " wide");
            } else if (vorige >= 0 && Math.abs(dek - vorige) > 1) {
                fouten.add("x " + x + ": a step of " + Math.abs(dek - vorige));
            }
            // If no deck was found, dek stays -1, so the next x skips its step check.
            vorige = dek;
        }
    }

    /**
     * The stripe and slabs count as deck as well as the plain stone blocks.
     */
    private static boolean isDek(String blok) {
        return DEK.equals(blok) || STREEP.equals(blok) || PLAAT.equals(blok);
    }

    /**
     * Checks the chest loot tables, the absence of entities in the tiles, and that every block
     * name is registered.
     */
    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 400)
    public static void einde2BouwSchelpenstadKisten(GameTestHelper helper) {
        var b = bouw(helper);

        // ---- Elke kist met een loot table wijst naar een bestaande tabel ---
        int kisten = 0;
        for (var e : b.nbt.entrySet()) {
            // Block entities without a LootTable string are skipped and not counted.
            String tabel = e.getValue().getStringOr("LootTable", "");
            if (tabel.isEmpty()) continue;
            kisten++;
            helper.assertTrue(tabel.startsWith("guhs:chests/einde2_bouw_schelpenstad_"),
                    "chest " + e.getKey() + ": " + tabel);
            // The guhs: prefix is stripped and rebuilt through Guhs.id. An unknown key comes back
            // as LootTable.EMPTY, which fails the check.
            var table = helper.getLevel().getServer().reloadableRegistries().getLootTable(
                    ResourceKey.create(Registries.LOOT_TABLE, Guhs.id(tabel.substring("guhs:".length()))));
            helper.assertTrue(table != LootTable.EMPTY, "loot table " + tabel + " exists");
        }
        // Drie kisten in totaal.
        helper.assertTrue(kisten == 3, "three modest chests: " + kisten);

        // ---- Geen entities in de tiles -------------------------------------
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 3; j++) {
                // Bouw keeps no entity data, so the templates are loaded and saved again here.
                var tag = helper.getLevel().getStructureManager().get(Guhs.id("schelpenstad/stuk_" + i + "_" + j))
                        .orElseThrow().save(new CompoundTag());
                helper.assertTrue(tag.getListOrEmpty("entities").isEmpty(),
                        "tile " + i + "," + j + " holds no entities");
            }
        }

        // ---- Elk blok bestaat echt -----------------------------------------
        for (var naam : Set.copyOf(b.blok.values())) {
            // Each distinct block name must parse as an identifier and be registered as a block.
            helper.assertTrue(BuiltInRegistries.BLOCK.containsKey(Identifier.parse(naam)), "block " + naam + " exists");
        }
        helper.succeed();
    }

    /** De drooghoek van de souvenirwinkel, in een testkamertje. */
    @GuhTest(template = WINKEL, batch = BATCH, timeoutTicks = 200)
    public static void einde2BouwSchelpenstadWinkel(GameTestHelper helper) {
        // The room is built from the WINKEL template, so marker positions are turned into room
        // positions by lokaal.
        var level = helper.getLevel();
        var blad = Plekken.blad(ID);

        // These positions are relative to the test, which is why they go through
        // helper.getBlockState and helper.absolutePos.
        var lamp = lokaal(blad, "drooglamp");
        var tafel = lokaal(blad, "droogtafel");
        var contact = lokaal(blad, "stopcontact");
        var sproeier = lokaal(blad, "sproeier");
        var lampState = helper.getBlockState(lamp);
        // The lamp must be the drying lamp block and give light level 15 at its place.
        helper.assertTrue(lampState.is(E2BouwSchelpenstadFeature.DROOGLAMP.get())
                        && lampState.getLightEmission(level, helper.absolutePos(lamp)) == 15,
                "the drying lamp hangs there and is on: " + lampState);
        helper.assertTrue(helper.getBlockState(tafel).is(Blocks.SMOOTH_STONE_SLAB),
                "the table under it: " + helper.getBlockState(tafel));
        // Het stopcontact hangt aan de noordmuur.
        var contactState = helper.getBlockState(contact);
        // The socket must face south, away from the north wall it hangs on.
        helper.assertTrue(contactState.is(E2BouwSchelpenstadFeature.STOPCONTACT.get())
                        && contactState.getValue(SchelpenstadBlokken.Gericht.FACING) == Direction.SOUTH,
                "the socket on the north wall, facing the room: " + contactState);
        // Een dun plaatje zonder botsvorm.
        helper.assertTrue(contactState.getCollisionShape(level, helper.absolutePos(contact)).isEmpty()
                        && contactState.getShape(level, helper.absolutePos(contact)).bounds().maxZ <= 0.07,
                "it is a plate on the wall behind it");
        // The sprinkler must be the sprinkler block.
        helper.assertTrue(helper.getBlockState(sproeier).is(E2BouwSchelpenstadFeature.SPROEIER.get()),
                "the sprinkler under the ceiling");
        // Ruimte op de tafel en ervoor.
        helper.assertTrue(!helper.getBlockState(lokaal(blad, "droogtafel_sponsguh")).isSolid()
                        && !helper.getBlockState(lokaal(blad, "droogtafel_speler")).isSolid(),
                "room on the table and in front of it");

        // Souvenirs naast elkaar verschillen.
        helper.assertTrue(SchelpenstadBlokken.Souvenir.soortOp(new BlockPos(0, 0, 0))
                        != SchelpenstadBlokken.Souvenir.soortOp(new BlockPos(1, 0, 0))
                        && SchelpenstadBlokken.Souvenir.soortOp(new BlockPos(-3, 7, -9)) >= 0,
                "souvenirs next to each other differ");

        // Acht sierblokken; de neon gloeit.
        helper.assertTrue(E2BouwSchelpenstadFeature.BLOKKEN.size() == 8
                        && E2BouwSchelpenstadFeature.NEON.get().defaultBlockState().getLightEmission() == 10,
                "eight decorative blocks; the neon glows");

        // ---- Bescherming: geen sloper aan de lamp of de tafel -------------
        var box = BoundingBox.fromCorners(helper.absolutePos(BlockPos.ZERO), helper.absolutePos(new BlockPos(9, 7, 7)));
        // The room's box is registered as protected for this test only. The finally block removes
        // it and the mock player again, even when an assertion throws.
        Einde2Bescherming.TEST_AREAS.add(box);
        // The player is created before try, so the finally block always has one to remove.
        var player = speler(helper);
        try {
            var at = helper.absolutePos(lamp);
            // The lamp's position must count as protected, and posting a break event for it or for
            // the table must come back cancelled.
            helper.assertTrue(Einde2Bescherming.beschermd(level, at), "the corner is protected");
            helper.assertTrue(NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, at, lampState, player)).isCanceled(),
                    "nobody takes the drying lamp");
            helper.assertTrue(NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, helper.absolutePos(tafel),
                            helper.getBlockState(tafel), player)).isCanceled(),
                    "nor the table");

            // ---- De kop van de pier en de advancement ------------------------
            var kop = new BlockPos(100, 18, -40);
            // From a pier head at (100, 18, -40), the offset (3, 1, -4) counts as on the pier,
            // while (5, 0, 0) and (0, -4, 0) do not.
            helper.assertTrue(Schelpenstad.opDePier(kop, kop.offset(3, 1, -4))
                            && !Schelpenstad.opDePier(kop, kop.offset(5, 0, 0))
                            && !Schelpenstad.opDePier(kop, kop.offset(0, -4, 0)),
                    "the head of the pier: near, not somewhere on the beach");
            // The advancement must be missing before bereikt and present after it, showing that
            // bereikt grants it.
            helper.assertTrue(!GidsFeature.heeft(player, "guheinde/einde2_bouw_schelpenstad_zee"),
                    "the advancement of the end of the road is not there yet");
            Schelpenstad.bereikt(player);
            helper.assertTrue(GidsFeature.heeft(player, "guheinde/einde2_bouw_schelpenstad_zee"), "and now it is");
        } finally {
            // The test area is removed before the player.
            Einde2Bescherming.TEST_AREAS.remove(box);
            level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
        }
        helper.succeed();
    }

    /**
     * Shifts a marker from grid coordinates into the room template. A marker at (185, 20, 16)
     * becomes (5, 8, 3).
     */
    private static BlockPos lokaal(Plekken.Blad blad, String plek) {
        var p = blad.plekken().get(plek).pos();
        return new BlockPos(p.getX() - TEST_X, p.getY() - TEST_Y + 1, p.getZ() - TEST_Z);
    }

    /** Welke entity op welke plek staat. */
    private static final Map<String, String> WIE = Map.of(
            "cycloop", "guhs:cycloop_mika",
            "hasselguh", "guhs:david_hasselguh",
            "mindy", "guhs:mindy_guh",
            "mindy_strand", "guhs:mindy_guh",
            "dennis", "guhs:dennis_mika",
            "knipoog_appa_sponsguh", "guhs:sponsguh",
            "knipoog_appa_patguh", "guhs:patguh",
            "monster_1", "guhs:loopgraafmonster",
            "barman", "guhs:mika", "bewoner_1", "guhs:bikinibodem_guh");

    /** Voorvoegsels van markers die niet bij deze bouw horen en niet meetellen. */
    private static final Pattern HAAK = Pattern.compile("(d1s|d1t|d1r|d2h|d2w|d2f|zij)_");

    /** Plekken die geen vloer met twee vrije blokken nodig hebben. */
    private static final Set<String> LOS = Set.of("monster_1", "monster_2", "monster_3", "monster_4",
            "hasselguh", "droogtafel_sponsguh", "droogtafel_patguh", "drooglamp", "sproeier");
}
