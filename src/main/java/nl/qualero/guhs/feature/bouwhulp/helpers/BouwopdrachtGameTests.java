/*
 * Game tests that run the building jobs in a real test world. Each world test lays out a 48 by 48
 * grass field, sometimes with a stream, and often a habitat board. It then builds a Klus, and
 * templates turn that into a map of absolute positions to block states. The tests mostly count
 * states in those maps, check the start and stop rules of Bouwopdracht with a mock player, and
 * check that every task and refusal key has Dutch and English text. veld must run first in each
 * world test, because it also sets a static search radius that later calls read.
 */
package nl.qualero.guhs.feature.bouwhulp.helpers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.feature.bouwhulp.kern.Spook;
import nl.qualero.guhs.feature.bouwhulp.kern.Spookbouw;
import nl.qualero.guhs.feature.safari.verblijf.ThuisDier;
import nl.qualero.guhs.feature.safari.verblijf.VerblijfData;
import nl.qualero.guhs.feature.safari.verblijf.VerblijfFeature;
import nl.qualero.guhs.feature.safari.verblijf.VerblijfsbordBlockEntity;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * De bouwopdracht in de echte wereld: de dam over de beek, de sjablonen,
 * het werkuitje van de familie en het Passend verblijf.
 */
public class BouwopdrachtGameTests {

    /**
     * Groups these tests into one batch; every test here uses it.
     */
    private static final String BATCH = "bouwopdracht";
    private static final String VELD = "px_test_48";
    // hoogte van de graslaag van het veld
    private static final int GROND = 4;

    /** Een veld van aarde met gras erop. */
    private static void veld(GameTestHelper t) {
        // This is a static on Bouwopdracht, so the value stays 20 for every later test in the same
        // run, not just this one.
        Bouwopdracht.testZoekStraal = 20;
        // Fills x and z from 0 to 47 and y from 1 up to GROND, with grass on the top layer and
        // dirt below it; y 0 is left as the template had it.
        for (int x = 0; x < 48; x++) {
            for (int z = 0; z < 48; z++) {
                for (int y = 1; y <= GROND; y++) {
                    t.setBlock(new BlockPos(x, y, z),
                            y == GROND ? Blocks.GRASS_BLOCK.defaultBlockState()
                                    : Blocks.DIRT.defaultBlockState());
                }
            }
        }
    }

    /** Een beek van drie breed, een blok onder het maaiveld. */
    private static void beek(GameTestHelper t) {
        // Cuts a channel three blocks wide (x 30 to 32) along the whole length of the field in z.
        for (int x = 30; x <= 32; x++) {
            for (int z = 0; z < 48; z++) {
                // Water goes in at y 2 and 3, one and two below the grass layer.
                t.setBlock(new BlockPos(x, GROND - 2, z), Blocks.WATER.defaultBlockState());
                t.setBlock(new BlockPos(x, GROND - 1, z), Blocks.WATER.defaultBlockState());
                // Clearing the grass at GROND leaves the water surface one block below ground
                // level, which is the gap the dam test expects to be filled.
                t.setBlock(new BlockPos(x, GROND, z), Blocks.AIR.defaultBlockState());
            }
        }
    }

    /**
     * Places a board block and returns its block entity, set up for the given species with radius
     * 8; the position is relative to the test structure.
     */
    private static VerblijfsbordBlockEntity bord(GameTestHelper t, BlockPos plek, String soort) {
        t.setBlock(plek, VerblijfFeature.BORD.get().defaultBlockState());
        VerblijfsbordBlockEntity be = (VerblijfsbordBlockEntity) t.getLevel()
                .getBlockEntity(t.absolutePos(plek));
        // This assertion throws before plaats is called, so a missing block entity fails the test
        // instead of causing a null dereference.
        t.assertTrue(be != null, "the board has its block entity");
        // The second argument is passed as null.
        be.plaats(t.getLevel(), null, soort);
        be.zetStraal(t.getLevel(), 8);
        return be;
    }

    /**
     * Builds a Klus at the board's absolute position with the given species, task and variant. The
     * RandomSource is seeded with 7, so any random choices in the templates repeat from run to
     * run.
     */
    private static Klus klus(GameTestHelper t, BlockPos bord, String soort, String taak, int variant) {
        return new Klus(t.getLevel(), t.absolutePos(bord), soort, taak, variant, 0,
                20, RandomSource.create(7));
    }

    /**
     * Counts only the states in the map that match the predicate; positions are ignored.
     */
    private static long tel(Map<BlockPos, BlockState> m, Predicate<BlockState> p) {
        return m.values().stream().filter(p).count();
    }

    @GuhTest(template = VELD, batch = BATCH, timeoutTicks = 40)
    public static void bouwopdrachtDamOverDeBeek(GameTestHelper t) {
        veld(t);
        beek(t);
        BlockPos bord = new BlockPos(14, 5, 24);
        Klus k = klus(t, bord, "bever", "dam", 0);

        // zoek must return exactly one placement, and that placement has to lie on water according
        // to the Klus.
        List<BlockPos> plek = Sjablonen.van("dam").zoek(k);
        // de bevers zoeken het water en steken er dwars over
        t.assertTrue(plek.size() == 1 && k.isWater(plek.get(0).getX(), plek.get(0).getZ()),
                "the beavers found the stream: " + plek);

        Map<BlockPos, BlockState> m = Sjablonen.van("dam").maak(k, plek);
        // The map keys are absolute, so field coordinates are shifted by the structure origin
        // before lookup.
        BlockPos abs = t.absolutePos(BlockPos.ZERO);
        int damZ = plek.get(0).getZ();
        // de dam ligt op maaiveldhoogte over de hele breedte van de beek
        for (int x = 30; x <= 32; x++) {
            // Checks the layer at GROND, where beek set air, for all three stream columns.
            BlockState s = m.get(new BlockPos(abs.getX() + x, abs.getY() + GROND, damZ));
            t.assertTrue(s != null && !s.isAir() && s.getFluidState().isEmpty(),
                    "dam block over the stream at x " + x + ": " + s);
        }
        // er is water bijgekomen op die hoogte, dat is het stuwmeer
        long water = m.entrySet().stream()
                .filter(e -> e.getValue().is(Blocks.WATER) && e.getKey().getY() == abs.getY() + GROND)
                .count();
        // Worked number: the stream is three wide, so at least 6 new water blocks at grass level
        // means the pool covers at least two rows of the stream.
        t.assertTrue(water >= 6, "the water behind the dam rises a block (" + water + " new water blocks at y" + GROND + ")");
        // het meertje komt aan één kant van de dam te liggen, niet op de dam zelf
        boolean eenKant = m.entrySet().stream().filter(e -> e.getValue().is(Blocks.WATER))
                .allMatch(e -> e.getKey().getZ() > damZ)
                || m.entrySet().stream().filter(e -> e.getValue().is(Blocks.WATER))
                .allMatch(e -> e.getKey().getZ() < damZ);
        t.assertTrue(eenKant, "the pool is on one side of the dam (upstream)");
        t.succeed();
    }

    @GuhTest(template = VELD, batch = BATCH, timeoutTicks = 20)
    public static void bouwopdrachtGeenWater(GameTestHelper t) {
        veld(t);
        // There is no beek here, so the field has no water for zoek to find.
        Klus k = klus(t, new BlockPos(24, 5, 24), "bever", "dam", 0);
        // If zoek returns normally, t.fail ends the test; only a Klus.Nee is caught and its key
        // checked.
        try {
            Sjablonen.van("dam").zoek(k);
            t.fail("a dam without water");
        } catch (Klus.Nee nee) {
            t.assertTrue(nee.sleutel.equals("geen_water"), "the message is geen_water: " + nee.sleutel);
        }
        t.succeed();
    }

    @GuhTest(template = VELD, batch = BATCH, timeoutTicks = 40)
    public static void bouwopdrachtEenPerBordEnAfstand(GameTestHelper t) {
        veld(t);
        ServerLevel level = t.getLevel();
        ServerPlayer p = GuhMockPlayer.of(t);
        VerblijfsbordBlockEntity be = bord(t, new BlockPos(24, 5, 24), "capibara");
        // Sixty blocks east of the board along x, beyond the 48-block field.
        BlockPos ver = t.absolutePos(new BlockPos(24, GROND, 24)).offset(60, 0, 0);

        // een plek 60 blokken verderop is te ver
        t.assertFalse(Bouwopdracht.start(p, level, be, "vijvertje", List.of(ver)), "60 blocks away: no");
        // laatsteNee is static and holds the refusal key of the most recent failed start.
        t.assertTrue("te_ver".equals(Bouwopdracht.laatsteNee), "because it is too far: " + Bouwopdracht.laatsteNee);

        // The pond spot at field (30, 30) is six blocks from the board on both x and z.
        t.assertTrue(Bouwopdracht.start(p, level, be, "vijvertje",
                List.of(t.absolutePos(new BlockPos(30, GROND, 30)))), "a pond nearby: yes");
        Spook s = Bouwopdracht.spook(level, be);
        // The ghost must record the board's absolute position as its builder.
        t.assertTrue(s != null && t.absolutePos(new BlockPos(24, 5, 24)).equals(s.bouwerPos()), "a ghost, built by the board");

        // het bord heeft al een opdracht, dus een tweede mag niet
        t.assertFalse(Bouwopdracht.start(p, level, be, "badje",
                List.of(t.absolutePos(new BlockPos(16, GROND, 16)))), "a second job: no");

        // After stop, the ghost is gone from Spookbouw's registry and the board no longer reports
        // a job in progress.
        Bouwopdracht.stop(level, be);
        t.assertTrue(Spookbouw.get(level, s.id()) == null && !Bouwopdracht.bezig(level, be), "stopped: the ghost is gone");
        // Discarded so the mock player does not stay in the level after the test.
        p.discard();
        t.succeed();
    }

    @GuhTest(template = VELD, batch = BATCH, timeoutTicks = 80)
    public static void bouwopdrachtWerkuitje(GameTestHelper t) {
        veld(t);
        ServerLevel level = t.getLevel();
        ServerPlayer p = GuhMockPlayer.of(t);
        VerblijfsbordBlockEntity be = bord(t, new BlockPos(10, 5, 10), "pinguin");

        t.assertTrue(Bouwopdracht.start(p, level, be, "iglo",
                List.of(t.absolutePos(new BlockPos(30, GROND, 30)))), "an igloo ghost");
        Spook s = Bouwopdracht.spook(level, be);
        // zolang de familie er niet is, wordt er niets gebouwd
        t.assertTrue(Bouwopdracht.tempo(level, be, s) == 0.0, "no building before the family is there");
        // Building is started here, and the delayed check below expects the family to have been
        // given workplaces by then.
        Spookbouw.bouw(p, s, true);

        // de familie krijgt 25 ticks om op weg te gaan
        t.runAfterDelay(25, () -> {
            List<ThuisDier> f = be.dieren(level);
            // The emptiness check matters, because allMatch on an empty family would pass without
            // anyone going out to work.
            t.assertTrue(!f.isEmpty() && f.stream().allMatch(d -> d.werkplek() != null),
                    "the family is on its work outing");
            Bouwopdracht.stop(level, be);
            // na het stoppen heeft niemand nog een werkplek
            t.assertTrue(be.dieren(level).stream().allMatch(d -> d.werkplek() == null), "stopped: they walk home");
            p.discard();
            t.succeed();
        });
    }

    /** Elk sjabloon levert op een kale vlakte de verwachte blokken. */
    @GuhTest(template = VELD, batch = BATCH, timeoutTicks = 20)
    public static void bouwopdrachtSjablonen(GameTestHelper t) {
        veld(t);
        BlockPos bord = new BlockPos(24, 5, 24);
        // Every template is given the same absolute spot on the grass layer. Each call gets a
        // fresh Klus, and the returned maps are only counted.
        BlockPos plek = t.absolutePos(new BlockPos(24, GROND, 24));

        Map<BlockPos, BlockState> iglo = BouwWerk.iglo(
                klus(t, bord, "pinguin", "iglo", 0), plek);
        t.assertTrue(tel(iglo, s -> s.is(Blocks.SNOW_BLOCK)) > 20
                && tel(iglo, s -> s.is(Blocks.ICE)) >= 1, "an igloo of snow with an ice window");

        Map<BlockPos, BlockState> vijver = GraafWerk.vijver(
                klus(t, bord, "das", "vijver", 0), plek, "vijver");
        t.assertTrue(tel(vijver, s -> s.is(Blocks.WATER)) > 10, "a pond of water");

        // Uses variant 1 and runs 16 blocks east from the spot.
        Map<BlockPos, BlockState> pad = TerreinWerk.zebrapad(
                klus(t, bord, "zebra", "zebrapad", 1), plek, plek.offset(16, 0, 0));
        t.assertTrue(tel(pad, s -> s.is(Blocks.WHITE_CONCRETE)) > 3
                && tel(pad, s -> s.is(Blocks.BLACK_CONCRETE)) > 3, "a striped zebra crossing");

        Map<BlockPos, BlockState> hol = GraafWerk.holletjesnet(
                klus(t, bord, "stokstaartje", "holletjesnet", 0), plek);
        t.assertTrue(tel(hol, BlockBehaviour.BlockStateBase::isAir) > 20, "burrows dug out");

        Map<BlockPos, BlockState> plant = TerreinWerk.planten(
                klus(t, bord, "koala", "planten", 2), plek);
        t.assertTrue(tel(plant, s -> s.is(BlockTags.FLOWERS) || s.is(BlockTags.SMALL_FLOWERS)) > 5,
                "flowers planted");

        Map<BlockPos, BlockState> ijs = BouwWerk.ijssculptuur(
                klus(t, bord, "pinguin", "ijssculptuur", 0), plek);
        // The blue ice count must be exactly 2, not just at least 2.
        t.assertTrue(tel(ijs, s -> s.is(Blocks.PACKED_ICE)) > 5
                && tel(ijs, s -> s.is(Blocks.BLUE_ICE)) == 2, "an ice guh with two ears");

        Map<BlockPos, BlockState> modder = GraafWerk.vijver(
                klus(t, bord, "olifant", "modderpoel", 0), plek, "modderpoel");
        t.assertTrue(tel(modder, s -> s.is(Blocks.MUD)) > 5, "a mud pool");

        Map<BlockPos, BlockState> tub = GraafWerk.hottub(
                klus(t, bord, "capibara", "hottub", 0), plek);
        t.assertTrue(tel(tub, s -> s.is(Blocks.WATER)) > 10
                && tel(tub, s -> s.is(Blocks.SMOOTH_STONE_SLAB)) > 5, "a hot tub with a rim");
        t.succeed();
    }

    /**
     * Het Passend verblijf krijgt een hek met één poort dat de hekregel
     * houdt, ook naast een rots.
     */
    @GuhTest(template = VELD, batch = BATCH, timeoutTicks = 20)
    public static void bouwopdrachtPassendVerblijfHekregel(GameTestHelper t) {
        veld(t);
        // One block above the grass layer, so the board stands on the grass.
        BlockPos plek = new BlockPos(24, GROND + 1, 24);
        // een rots van twee hoog binnen de straal van het bord
        t.setBlock(plek.offset(8, 0, 0), Blocks.STONE.defaultBlockState());
        t.setBlock(plek.offset(8, 1, 0), Blocks.STONE.defaultBlockState());
        VerblijfsbordBlockEntity be = bord(t, plek, "leeuw");
        // Unlike the helper klus, this builds the Klus from the board itself.
        Klus k = Bouwopdracht.klus(t.getLevel(), be, "verblijf");

        Map<BlockPos, BlockState> m = PassendVerblijf.maak(k, be);
        t.assertTrue(tel(m, s -> s.is(BlockTags.FENCES)) > 30,
                "a fence round the home (" + tel(m, s -> s.is(BlockTags.FENCES)) + ")");
        t.assertTrue(tel(m, s -> s.is(BlockTags.SAND)) >= 12, "sand for the lion");
        // Exactly one block may be a fence gate.
        t.assertTrue(tel(m, s -> s.getBlock() instanceof FenceGateBlock) == 1,
                "one gate");
        t.assertTrue(PassendVerblijf.regelKlopt(k, m), "every fence keeps the escape-proof rule");
        // bij de rots moet het hek hoger zijn dan de basis
        BlockPos abs = t.absolutePos(new BlockPos(24 + 9, GROND + 3, 24));
        long hoog = m.entrySet().stream()
                .filter(e -> e.getKey().getX() == abs.getX() + 0
                        && e.getKey().getZ() == abs.getZ()
                        && e.getValue().is(BlockTags.FENCES)).count();
        // Three or more fence blocks in that one column means the fence is stacked above its usual
        // height next to the rock.
        t.assertTrue(hoog >= 3, "next to the rock the fence is higher (" + hoog + ")");
        t.succeed();
    }

    /**
     * Uses the empty template, since this test only reads data and lang files.
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 20)
    public static void bouwopdrachtTakenEnTeksten(GameTestHelper t) {
        // Both files are loaded once and then checked for every key.
        JsonObject nl = lang("nl_nl");
        JsonObject en = lang("en_us");
        StringBuilder mist = new StringBuilder();
        // elke taak die een dier kiest, bestaat
        for (VerblijfData.Dier d : VerblijfData.alle().values()) {
            for (String taak : d.taken()) {
                if (!Sjablonen.bestaat(taak)) {
                    mist.append(" template:").append(taak);
                }
            }
        }
        // elke taak en elke uitleg staat in het Nederlands én het Engels
        for (String taak : Sjablonen.taken()) {
            // Each task needs two keys, its name and its explanation, in both languages.
            for (String key : List.of("gui.guhs.verblijf.taak." + taak,
                    "gui.guhs.bouwopdracht.uitleg." + taak)) {
                if (!nl.has(key) || !en.has(key)) {
                    mist.append(' ').append(key);
                }
            }
            // taken met meer varianten hebben per variant een tekst
            for (int v = 0; v < Sjablonen.varianten(taak) && Sjablonen.varianten(taak) > 1; v++) {
                String key = "gui.guhs.bouwopdracht.variant." + taak + "." + v;
                if (!nl.has(key) || !en.has(key)) {
                    mist.append(' ').append(key);
                }
            }
        }
        // elke nee die kan vallen
        for (String n : List.of("geen_water", "al_bezig", "te_ver", "andere_helper",
                "niets_te_doen", "wijs_aan", "geen_keet", "twee_kisten")) {
            if (!nl.has("gui.guhs.bouwopdracht.nee." + n) || !en.has("gui.guhs.bouwopdracht.nee." + n)) {
                mist.append(" nee.").append(n);
            }
        }
        // Gaps are collected rather than failing at the first one, so a single failure lists every
        // missing key.
        t.assertTrue(mist.isEmpty(), "missing:" + mist);
        t.succeed();
    }

    /**
     * Reads a bundled lang file from the classpath as a JSON object. Any failure reading or
     * parsing it, including a missing file, is rethrown as IllegalStateException, so the test
     * errors out.
     */
    private static JsonObject lang(String taal) {
        try (InputStream in = BouwopdrachtGameTests.class
                .getResourceAsStream("/assets/guhs/lang/" + taal + ".json")) {
            return JsonParser.parseReader(new InputStreamReader(
                    in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
