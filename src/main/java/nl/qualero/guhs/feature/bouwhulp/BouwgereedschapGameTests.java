/*
 * Game tests for the building tools: shape and roof generators, block-family substitution, brushes
 * working on a world region, frame capture, the blueprint library and catalogue, and the
 * ghost-build pipeline that pays for blocks from a player's inventory or a linked bank. The pure
 * tests call static generators and check the returned position-to-state maps without touching the
 * level. The world tests first lay out blocks at relative positions, convert them with
 * absolutePos, and then inspect either the returned maps or the level itself. Build tests keep one
 * call order: create a mock player, set the game mode and inventory, Spookbouw.start a ghost,
 * optionally attach it to a Bouwkeet with zetProject, call Spookbouw.bouw, and then poll in
 * succeedWhen until the ghost is gone. Small helpers such as vorm, tel, trappen, waterProject,
 * vloerProject and vloer build the inputs and count the results.
 */
package nl.qualero.guhs.feature.bouwhulp;

import java.util.Arrays;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.feature.bank.BankFeature;
import nl.qualero.guhs.feature.bank.BankSleutelItem;
import nl.qualero.guhs.feature.bouwhulp.blauwdruk.Bibliotheek;
import nl.qualero.guhs.feature.bouwhulp.blauwdruk.Blauwdruk;
import nl.qualero.guhs.feature.bouwhulp.blauwdruk.BlauwdrukItem;
import nl.qualero.guhs.feature.bouwhulp.blauwdruk.Catalogus;
import nl.qualero.guhs.feature.bouwhulp.gereedschap.Gereedschap;
import nl.qualero.guhs.feature.bouwhulp.gereedschap.Kwasten;
import nl.qualero.guhs.feature.bouwhulp.gereedschap.Opties;
import nl.qualero.guhs.feature.bouwhulp.gereedschap.Patronen;
import nl.qualero.guhs.feature.bouwhulp.gereedschap.Plaatsen;
import nl.qualero.guhs.feature.bouwhulp.gereedschap.Terrein;
import nl.qualero.guhs.feature.bouwhulp.gereedschap.Vastleggen;
import nl.qualero.guhs.feature.bouwhulp.keet.BouwNiveau;
import nl.qualero.guhs.feature.bouwhulp.keet.BouwkeetBlockEntity;
import nl.qualero.guhs.feature.bouwhulp.kern.Ontwerp;
import nl.qualero.guhs.feature.bouwhulp.kern.Spook;
import nl.qualero.guhs.feature.bouwhulp.kern.Spookbouw;
import nl.qualero.guhs.feature.bouwhulp.vormen.Daken;
import nl.qualero.guhs.feature.bouwhulp.vormen.Familie;
import nl.qualero.guhs.feature.bouwhulp.vormen.Mix;
import nl.qualero.guhs.feature.bouwhulp.vormen.VormInstelling;
import nl.qualero.guhs.feature.bouwhulp.vormen.Vormen;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModBlocks;

/**
 * Gametests voor het bouwgereedschap: vormen, daken, familie, kwasten, vastleggen, blauwdrukken,
 * de catalogus, de werkbankregel, water, rails, de 80%-grens, de bank, terrein en opties.
 */
public class BouwgereedschapGameTests {

    private static final String BATCH = "bouwgereedschap";
    /**
     * Template for the tests that touch the world; they place blocks at y 2 and above on it, while
     * the purely computational tests use the "empty" template.
     */
    private static final String VLOER = "px_test_16";

    /**
     * Builds shape settings by writing the keys vorm, b, h, d and hol into a CompoundTag and
     * parsing that with VormInstelling.van, so the tests configure shapes through the tag parser
     * rather than a constructor.
     */
    private static VormInstelling vorm(Vormen.Vorm v, int b, int h, int d, boolean hol) {
        var t = new net.minecraft.nbt.CompoundTag();
        // The shape is stored as its enum ordinal, so the number depends on the declaration order
        // of Vormen.Vorm; reordering the constants changes which shape a stored number selects.
        t.putInt("vorm", v.ordinal());
        t.putInt("b", b);
        t.putInt("h", h);
        t.putInt("d", d);
        // The hollow flag goes in as an int, 1 for hollow and 0 for filled, not as a boolean tag.
        t.putInt("hol", hol ? 1 : 0);
        // The returned settings are handed to Vormen.maak together with a BouwNiveau, which
        // decides the size limit and which shapes are allowed.
        return VormInstelling.van(t);
    }

    // ===== vormen =====

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 40)
    public static void bouwgereedschapVormen(GameTestHelper helper) {
        // Every shape is requested at 30 in each dimension, which is larger than the handwerk
        // limit, so each allowed shape has to be clamped.
        for (Vormen.Vorm v : Vormen.Vorm.values()) {
            // oversized shapes are clamped to the level's maximum
            Ontwerp hand = Vormen.maak(vorm(v, 30, 30, 30, true), BouwNiveau.HANDWERK);
            // a shape that is not allowed at handwerk makes nothing there
            if (!v.mag(BouwNiveau.HANDWERK)) {
                // A shape that is locked at HANDWERK must come back as an empty Ontwerp instead of
                // a smaller one.
                helper.assertTrue(hand.isLeeg(), v + " is closed at handwerk");
                // The locked shape is built again at ZOUT; reassigning hand means the non-empty
                // check at the end of the loop tests this ZOUT result for locked shapes.
                hand = Vormen.maak(vorm(v, 30, 30, 30, true), BouwNiveau.ZOUT);
                helper.assertTrue(hand.maat() <= BouwNiveau.ZOUT.maxVorm,
                        v + " fits a Zoutkeet");
            } else {
                // For allowed shapes, maat must not exceed HANDWERK.maxVorm even though 30 was
                // asked for.
                helper.assertTrue(hand.maat() <= BouwNiveau.HANDWERK.maxVorm,
                        v + " is clamped to 16: " + hand.maat());
            }
            // er komen blokken
            helper.assertTrue(!hand.isLeeg(), v + " makes blocks");
        }
        // Hollow/filled BOL shows the difference in the shell.
        var vol = Vormen.maak(vorm(Vormen.Vorm.BOL, 9, 9, 9, false), BouwNiveau.HANDWERK);
        // The same 9x9x9 ball, once hollow and once filled; coordinates run 0..8, so (4,4,4) is
        // the exact centre.
        var hol = Vormen.maak(vorm(Vormen.Vorm.BOL, 9, 9, 9, true), BouwNiveau.HANDWERK);
        // Air is counted inside the design map itself, so a hollow shape must store its dug-out
        // interior as explicit air entries rather than leaving those positions out.
        long holLucht = hol.blokken().values().stream().filter(BlockState::isAir).count();
        long volLucht = vol.blokken().values().stream().filter(BlockState::isAir).count();
        // The filled ball must hold no air at all, while the hollow one needs more than 50 air
        // entries.
        helper.assertTrue(holLucht > 50 && volLucht == 0,
                "a hollow ball is dug out inside (" + holLucht + "), a filled one not");
        // The centre is compared in both designs; a missing centre entry would make get return
        // null and throw, which fails the test.
        helper.assertTrue(hol.blokken().get(new BlockPos(4, 4, 4)).isAir()
                && !vol.blokken().get(new BlockPos(4, 4, 4)).isAir(), "the middle");
        // Reaching succeed means every shape passed both its size and its non-empty check.
        helper.succeed();
    }

    // ===== daken =====

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 20)
    public static void bouwgereedschapDaken(GameTestHelper helper) {
        // a gable roof is made of stairs
        var zadel = Daken.blokken(Daken.Dak.ZADEL, 7, 7, 0, true,
                Blocks.OAK_PLANKS, Blocks.WHITE_WOOL, Blocks.PINK_WOOL);
        // Flags record whether any stair on the gable roof faces south and whether any faces
        // north, meaning both slopes are present.
        boolean zuid = false, noord = false;
        // Only OAK_STAIRS are inspected, the stair form of the first material passed, OAK_PLANKS.
        for (var s : zadel.values()) if (s.getBlock() == Blocks.OAK_STAIRS) {
            zuid |= s.getValue(StairBlock.FACING) == Direction.SOUTH;
            noord |= s.getValue(StairBlock.FACING) == Direction.NORTH;
        }
        // A roof that had only one slope would leave one of the two flags false.
        helper.assertTrue(zuid && noord, "a gable roof: stairs up from both sides");
        // closed gables are filled
        helper.assertTrue(zadel.values().stream().anyMatch(s -> s.is(Blocks.WHITE_WOOL)), "with gables");
        // an odd span puts a slab on the ridge
        helper.assertTrue(zadel.get(new BlockPos(0, 3, 3)).is(Blocks.OAK_SLAB), "a slab on the ridge (odd width)");
        // a hip roof has four slopes, corners too
        var schild = Daken.blokken(Daken.Dak.SCHILD, 7, 7, 0, false,
                Blocks.OAK_PLANKS, Blocks.WHITE_WOOL, Blocks.PINK_WOOL);
        // A hip roof passes if any stair has a SHAPE other than STRAIGHT, that is, an inner or
        // outer corner where two slopes meet.
        helper.assertTrue(schild.values().stream()
                .anyMatch(s -> s.getBlock() instanceof StairBlock
                        && s.getValue(StairBlock.SHAPE) != net.minecraft.world.level.block.state.properties.StairsShape.STRAIGHT),
                "a hip roof has corner stairs");
        // ears for guh
        var oor = Daken.blokken(Daken.Dak.OORTJES, 7, 7, 1, true,
                Blocks.OAK_PLANKS, Blocks.WHITE_WOOL, Blocks.PINK_WOOL);
        // The OORTJES roof is called with the third material, PINK_WOOL, and must use at least 8
        // of those blocks.
        helper.assertTrue(oor.values().stream().filter(s -> s.is(Blocks.PINK_WOOL)).count() >= 8, "two guh ears");
        // All three roof kinds produced the expected blocks.
        helper.succeed();
    }

    // ===== familie =====

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 20)
    public static void bouwgereedschapFamilie(GameTestHelper helper) {
        // a stair stays a stair, whatever material
        // Facing survives its material change.
        var trap = Blocks.OAK_STAIRS.defaultBlockState()
                .setValue(StairBlock.FACING, Direction.EAST)
                .setValue(StairBlock.HALF, net.minecraft.world.level.block.state.properties.Half.TOP);
        // Familie.inVorm returns the state in the same shape from the family of the new material,
        // carrying over the properties, or null when the block is not converted.
        var nieuw = Familie.inVorm(trap, Blocks.SPRUCE_PLANKS);
        // Checking for null first keeps the message from failing with an exception; FACING EAST
        // and HALF TOP must both survive the change of material.
        helper.assertTrue(nieuw != null && nieuw.is(Blocks.SPRUCE_STAIRS)
                && nieuw.getValue(StairBlock.FACING) == Direction.EAST
                && nieuw.getValue(StairBlock.HALF) == net.minecraft.world.level.block.state.properties.Half.TOP,
                "a stair stays a stair: " + nieuw);
        // Converting a slab to BRICKS must give BRICK_SLAB, so the family lookup has to resolve
        // the brick slab from its base block.
        helper.assertTrue(Familie.inVorm(Blocks.STONE_BRICK_SLAB.defaultBlockState(), Blocks.BRICKS)
                .is(Blocks.BRICK_SLAB), "bricks have slabs");
        // a door is never changed
        helper.assertTrue(Familie.inVorm(Blocks.OAK_DOOR.defaultBlockState()
                .setValue(DoorBlock.FACING, Direction.NORTH), Blocks.SPRUCE_PLANKS) == null,
                "a door is left alone");
        // quartz is an exception to the naming
        helper.assertTrue(Familie.van(Blocks.QUARTZ_BLOCK).trap() == Blocks.QUARTZ_STAIRS,
                "quartz_block -> quartz_stairs");
        // colour names
        helper.assertTrue(Familie.kleurSoort(Blocks.LIME_CONCRETE).equals("concrete")
                && Familie.gekleurd("wool", DyeColor.PINK) == Blocks.PINK_WOOL, "colour families");
        // guh's own pastel bricks have stairs and a slab — the family finds them
        var roze = Familie.blok("guhs:pastelbaksteen_roze");
        // Familie.blok returns null when that id resolves to no block; in that case the pastel
        // check is skipped and the test still passes.
        if (roze != null) {
            helper.assertTrue(Familie.van(roze).trap() != null && Familie.van(roze).plaat() != null,
                    "the guh pastel bricks have their stair and slab");
        }
        // Families, exceptions and colour lookups all held.
        helper.succeed();
    }

    // ===== kwasten in de wereld =====

    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 20)
    public static void bouwgereedschapKwasten(GameTestHelper helper) {
        // a wall of cobblestone and one of wool
        for (int x = 2; x <= 6; x++) for (int y = 2; y <= 4; y++) {
            // A 5x3 cobblestone wall at z 4, spanning x 2..6 and y 2..4.
            helper.setBlock(new BlockPos(x, y, 4), Blocks.COBBLESTONE);        // the wall
            // A matching 5x3 white wool wall at z 8, used below by the verfmachine and pattern
            // checks.
            helper.setBlock(new BlockPos(x, y, 8), Blocks.WHITE_WOOL);         // ander blok achter de muur
        }
        // a stair on top — the replacement copies its orientation
        helper.setBlock(new BlockPos(4, 5, 4), Blocks.COBBLESTONE_STAIRS.defaultBlockState()
                .setValue(StairBlock.FACING, Direction.WEST));
        // The centre of the cobblestone wall, converted to absolute coordinates because Kwasten
        // works on level positions and keys its results by them.
        var midden = helper.absolutePos(new BlockPos(4, 3, 4));
        // Region of radius 2 around the centre; the stair at (4,5,4) is two blocks above the
        // centre and therefore falls inside it.
        var gebied = Kwasten.gebied(helper.getLevel(), midden, 2, false, false);
        // replace with stone bricks
        var vervang = Kwasten.vervang(helper.getLevel(), gebied, Blocks.STONE_BRICKS);
        // vervang returns a position-to-state map, and the test reads the result from that map
        // rather than from the level.
        helper.assertTrue(vervang.get(midden).is(Blocks.STONE_BRICKS), "the wall becomes stone bricks");
        // The stair is looked up by its absolute position; a null means the region did not include
        // it.
        var trap = vervang.get(helper.absolutePos(new BlockPos(4, 5, 4)));
        // The cobblestone stair must turn into a stone-brick stair while keeping its FACING of
        // WEST.
        helper.assertTrue(trap != null && trap.is(Blocks.STONE_BRICK_STAIRS)
                && trap.getValue(StairBlock.FACING) == Direction.WEST,
                "the stair too, same way: " + trap);
        // a mix picks a block per spot
        var meng = Kwasten.meng(helper.getLevel(), gebied,
                Mix.van(Blocks.STONE_BRICKS, Blocks.MOSSY_STONE_BRICKS, Blocks.CRACKED_STONE_BRICKS));
        // With three blocks in the mix and well over three positions in the region, at least three
        // distinct blocks must appear in the result.
        helper.assertTrue(meng.values().stream().map(BlockState::getBlock).distinct().count() >= 3,
                "a mix uses its blocks");
        // old: moss on top, ivy on the exposed sides
        var oud = Kwasten.verweer(helper.getLevel(), gebied, true, false, true, 10);
        // verweer is called with three flags and the value 10; the test expects mossy cobblestone
        // on the wall and vines on its exposed sides.
        helper.assertTrue(oud.values().stream().anyMatch(s -> s.is(Blocks.MOSSY_COBBLESTONE)), "moss");
        // Vines must appear as new entries on the exposed faces.
        helper.assertTrue(oud.values().stream().anyMatch(s -> s.is(Blocks.VINE)), "ivy hangs on the sides");
        // the verfmachine makes the wool pink — the concrete under it too
        var verf = Kwasten.verf(helper.getLevel(), helper.absolutePos(new BlockPos(4, 3, 8)),
                2, DyeColor.PINK, null, true, Direction.NORTH);
        // The verfmachine is centred on the wool wall with radius 2 and PINK; the centre must turn
        // pink wool, and no white wool may remain anywhere in the result.
        helper.assertTrue(verf.get(helper.absolutePos(new BlockPos(4, 3, 8))).is(Blocks.PINK_WOOL)
                && verf.values().stream().noneMatch(s -> s.is(Blocks.WHITE_WOOL)),
                "the verfmachine makes the wool pink (and the floor's concrete)");
        // a pattern on the wool
        var zebra = Kwasten.patroon(helper.getLevel(),
                Kwasten.gebied(helper.getLevel(), helper.absolutePos(new BlockPos(4, 3, 8)), 2, false, false),
                Patronen.Patroon.ZEBRA, Mix.LEEG);
        // A fresh region is built around the wool wall, and the ZEBRA pattern with an empty mix
        // must put black wool into it.
        helper.assertTrue(zebra.values().stream().anyMatch(s -> s.is(Blocks.BLACK_WOOL)),
                "zebra stripes in the wool");
        // All brush results matched.
        helper.succeed();
    }

    // ===== vastleggen =====

    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 20)
    public static void bouwgereedschapVastleggen(GameTestHelper helper) {
        // a 5x5 hut: floor, brick walls, roof, air inside
        for (int x = 2; x <= 6; x++) for (int z = 2; z <= 6; z++) {
            // A 5x5 hut over x and z 2..6: oak floor at y 4 and spruce roof at y 7.
            helper.setBlock(new BlockPos(x, 4, z), Blocks.OAK_PLANKS);          // vloer
            // The roof at y 7 closes the hut, so the captured height runs from y 4 to y 7.
            helper.setBlock(new BlockPos(x, 7, z), Blocks.SPRUCE_PLANKS);       // dak
            // The two wall layers at y 5 and 6.
            for (int y = 5; y <= 6; y++) {
                // Edge cells become brick walls and the inner 3x3 becomes air, which gives 9 air
                // cells per layer.
                boolean rand = x == 2 || x == 6 || z == 2 || z == 6;
                // Air is set explicitly so the interior is empty no matter what the template held
                // there.
                helper.setBlock(new BlockPos(x, y, z), rand ? Blocks.BRICKS : Blocks.AIR);
            }
        }
        // the frame is found around the hut
        var d = Vastleggen.auto(helper.getLevel(),
                helper.absolutePos(new BlockPos(2, 5, 2)), 16);
        // Starting from a wall corner with a limit of 16, auto has to find a frame of size 5 whose
        // Y span is 7 minus 4, which is 3.
        helper.assertTrue(d.maat() == 5 && d.max().getY() - d.min().getY() == 3,
                "the frame fits the hut: " + d);
        // capturing keeps solid and air positions
        var o = Vastleggen.vang(helper.getLevel(), d);
        // The captured Ontwerp keeps air positions as map entries, so they can be counted.
        long lucht = o.blokken().values().stream().filter(BlockState::isAir).count();
        // 18 is the 3x3 interior times the 2 wall layers.
        helper.assertTrue(lucht == 18, "the room's 18 empty spots come along (" + lucht + ")");
        // 100 is 5 by 5 by 4 layers: 25 floor, 25 roof and 50 wall-layer positions, the 18 air
        // spots included, so aantal counts air entries too.
        helper.assertTrue(o.aantal() == 100, "and every block (" + o.aantal() + ")");
        // side handles
        helper.assertTrue(d.schuif(1, 1).maat() == 6 && d.schuif(1, -1).maat() == 5, "a side moves");
        // The frame and the capture matched the hut.
        helper.succeed();
    }

    // ===== blauwdrukken =====

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 20)
    public static void bouwgereedschapBibliotheek(GameTestHelper helper) {
        // A fresh Bibliotheek, so nothing published elsewhere counts toward the limit.
        var bib = new Bibliotheek();
        // Random UUIDs stand for the maker and for a second player.
        var maker = java.util.UUID.randomUUID();
        var ander = java.util.UUID.randomUUID();
        // One small 2x2x2 stone design is reused for every blueprint, since the limit is what is
        // being checked.
        var o = Ontwerp.doos(2, 2, 2, Blocks.STONE.defaultBlockState());

        // ten at most, then full
        for (int i = 0; i < 10; i++) {
            // Ten publications by the same maker must all return OK.
            helper.assertTrue(bib.publiceer(Blauwdruk.nieuw("huisje " + i, maker, "Guhbert", o), maker, "Guhbert")
                            == Bibliotheek.Uitkomst.OK, "publish " + i);
        }
        // The eleventh is refused with VOL; because every blueprint here has the same maker, this
        // does not show whether the limit is per maker or for the whole library.
        helper.assertTrue(bib.publiceer(Blauwdruk.nieuw("eentje te veel", maker, "Guhbert", o), maker, "Guhbert")
                == Bibliotheek.Uitkomst.VOL, "ten at most");

        // thumbs: once, taken back off the same way
        var b = bib.lijst().get(0);
        // The && chain runs left to right, so it checks a first duimpje that returns true and
        // gives count 1, then a second from the same player that returns false and gives 0; the
        // call acts as a toggle.
        helper.assertTrue(bib.duimpje(b.id, ander) && b.duimpjes() == 1
                && !bib.duimpje(b.id, ander) && b.duimpjes() == 0, "a thumb on and off");

        // only the maker may take it away (and an op)
        helper.assertTrue(!bib.verwijder(b.id, ander, false), "somebody else can't remove it");
        // The same non-maker is allowed to remove the blueprint when the op flag is true.
        helper.assertTrue(bib.verwijder(b.id, ander, true), "an op can");
        // Nine remain: the ten published minus the one removed; the refused eleventh was never
        // stored.
        helper.assertTrue(bib.vanSpeler(maker) == 9, "nine left");
        // Publication limit, thumbs and removal rights all held.
        helper.succeed();
    }

    // ===== catalogusgebouwtjes =====

    /** De huizen in de catalogus. */
    static final java.util.List<String> HOUD = java.util.List.of(
            "guh_huisje_klein", "guh_huis_middel", "guh_villa_groot", "guh_boerderijtje", "guh_rijtje", "guh_speeltuintje");
    /** Het andere soort: een constructie of ensemble. */
    static final java.util.List<String> STRUCTUUR = java.util.List.of(
            "kaasfontein", "reuzentaart", "reuzenkaasknabbel", "blokguh", "weebhuisje", "botenhuisje",
            "villa_binnen", "eendenvijver", "japans_tuintje", "wensboom", "muziektuin", "kampeerplekje",
            "luchtballonhaven", "draaimolen", "sterrenwacht", "blubbelbadhuis", "blubseum", "piepnest",
            "piepmolen", "knuffelkasteel", "theepothuisje", "treinstation", "boomhuisdorpje", "reuzenblub", "reuzenpiepje");
    /** Uit de lijst gehaald, maar nog wel in de mod — ze moeten nog wel bouwen. */
    static final java.util.List<String> WEG = java.util.List.of(
            "lodge_hutje", "rangerpost", "acacia_uitkijktoren", "watergat_terras", "safaripoort",
            "rieten_paviljoen", "guh_winkeltje", "kas_met_oortjes", "bloemenprieel", "boogbrug",
            "steiger_botenhuisje", "vijver_stapstenen", "picknickplek", "guh_vuurtoren", "guh_windmolen",
            "kasteeltoren", "boomhut", "guhbol_koepel", "guh_klokkentoren");

    /**
     * A longer timeout than the pure tests, since this one loads every catalogue design and reads
     * structure files.
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void bouwgereedschapCatalogus(GameTestHelper helper) {
        // the catalogue lists exactly the houses and the structures
        var ids = Catalogus.lijst().stream().map(g -> g.id()).toList();
        // The sizes must add up, 6 houses plus 25 structures makes 31, and both lists must be
        // contained, so the catalogue holds exactly these ids.
        helper.assertTrue(ids.size() == HOUD.size() + STRUCTUUR.size()
                        && ids.containsAll(HOUD) && ids.containsAll(STRUCTUUR),
                "the catalogue is the six houses plus the twelve structures: " + ids);

        // Each catalogue entry needs a picture, blocks, and a valid group.
        var zonder = new StringBuilder();
        // Per entry: the design must load, be non-empty and have a maat of at most 64.
        for (var g : Catalogus.lijst()) {
            // Entries are fetched by id through Catalogus.get rather than used straight from the
            // list.
            var b = Catalogus.get(g.id());
            // Catalogus.get returns null for an unknown id, which this check turns into a failure.
            helper.assertTrue(b != null && !b.ontwerp.isLeeg() && b.ontwerp.maat() <= 64,
                    g.id() + " is a real design");
            // The preview array must have exactly 2304 entries, and more than 50 of them must be
            // nonzero so the picture is not blank.
            helper.assertTrue(b.voorbeeld.length == 2304
                    && Arrays.stream(b.voorbeeld).filter(v -> v != 0).count() > 50,
                    g.id() + " has a picture");
            // The entry's group must be one of Catalogus.GROEPEN.
            helper.assertTrue(Catalogus.GROEPEN.contains(g.groep()), g.id() + " is in a group");
            // and every block can be paid for
            for (var s : b.ontwerp.blokken().values()) {
                // Materiaal.kost must give a cost for every state in the design; a null would mean
                // the block cannot be paid for in survival.
                helper.assertTrue(nl.qualero.guhs.feature.bouwhulp.kern.Materiaal.kost(s) != null,
                        g.id() + ": every block can be paid (" + s + ")");
            }
            // structure designs with blocks that have no item get a note
            if (g.structuur() != null && !Catalogus.zonderItem(g.id()).isEmpty()) {
                // Structure entries with blocks that have no item are collected into one note
                // instead of failing the test.
                zonder.append(g.id()).append(' ').append(Catalogus.zonderItem(g.id())).append("; ");
            }
        }
        // a note, not a verdict: logged instead of failed
        org.slf4j.LoggerFactory.getLogger("BouwkeetTest")
                .info("[Bouwkeet] structure designs, blocks without an item: {}", zonder);
        // Removed entries stay out of the list but still build.
        for (var s : WEG) {
            // The WEG designs must be absent from the listing but still load with blocks through
            // Catalogus.get.
            helper.assertTrue(!ids.contains(s)
                            && Catalogus.get(s) != null
                            && !Catalogus.get(s).ontwerp.isLeeg(),
                    s + ": out of the list, still builds");
        }
        // the fountain keeps its flower pots
        var fontein = Catalogus.get("kaasfontein");
        // The fountain must contain exactly four potted pink tulips.
        helper.assertTrue(fontein.ontwerp.blokken().values().stream()
                .filter(s -> s.is(Blocks.POTTED_PINK_TULIP)).count() == 4,
                "the fountain keeps its 4 pots");
        // Among the fountain's blocks without an item, one must have the registry path kaas_saus.
        helper.assertTrue(Catalogus.zonderItem("kaasfontein").keySet().stream()
                        .anyMatch(b -> BuiltInRegistries.BLOCK.getKey(b).getPath().equals("kaas_saus")),
                "the sauce (a fluid) is left out");

        // and every block in the file also has its item (otherwise the design loses blocks on the way)
        for (var g : Catalogus.lijst()) if (g.structuur() != null
                && g.structuur().getPath().startsWith("blauwdruk/")) {
            // Only structures whose path starts with "blauwdruk/" are checked; the template comes
            // from the server's structure manager, and orElseThrow fails the test if it is
            // missing.
            var tpl = helper.getLevel().getServer().getStructureManager().get(g.structuur()).orElseThrow();
            // Saving the template to a tag exposes its raw palette and block lists, which are
            // counted independently of the catalogue's own loader.
            var tag = tpl.save(new net.minecraft.nbt.CompoundTag());
            // The get...OrEmpty calls return empty values when a key is absent, so a malformed
            // file counts zero blocks instead of throwing.
            var palet = tag.getListOrEmpty("palette");
            // Each entry in blocks refers to its state by an index into palette.
            var blokken = tag.getListOrEmpty("blocks");
            // inBestand counts the blocks in the file that the design is expected to keep.
            int inBestand = 0;
            for (int i = 0; i < blokken.size(); i++) {
                // The palette entry is looked up by the block's "state" index (0 if absent), and
                // its "Name" is read (empty if absent).
                var naam = palet.getCompoundOrEmpty(blokken.getCompoundOrEmpty(i).getIntOr("state", 0))
                        .getStringOr("Name", "");
                // air, structure voids and jigsaws are not counted
                if (naam.endsWith(":air") || naam.endsWith("structure_void") || naam.endsWith(":jigsaw")) continue;
                // Everything except air, structure voids and jigsaws is counted.
                inBestand++;
            }
            // For these file-based structures a block without an item fails the test, unlike the
            // log-only pass above.
            helper.assertTrue(Catalogus.zonderItem(g.id()).isEmpty(),
                    g.id() + ": every block has an item " + Catalogus.zonderItem(g.id()));
            // The design's aantal must equal the file's count, so loading drops no blocks other
            // than air, structure voids and jigsaws.
            helper.assertTrue(Catalogus.get(g.id()).ontwerp.aantal() == inBestand,
                    g.id() + ": all " + inBestand + " blocks (" + Catalogus.get(g.id()).ontwerp.aantal() + ")");
        }

        // there is water in it, which is unlimited by the two-bucket rule
        for (var naam : java.util.List.of("blubbelbadhuis", "blubseum")) {
            // Both bath designs must contain water, and the cost of a water block must be marked
            // oneindig.
            helper.assertTrue(Catalogus.get(naam).ontwerp.blokken().values().stream()
                    .anyMatch(s -> s.is(Blocks.WATER))
                    && nl.qualero.guhs.feature.bouwhulp.kern.Materiaal
                    .kost(Blocks.WATER.defaultBlockState()).oneindig(),
                    naam + ": water, by the 2-bucket rule");
        }
        // the station needs ten straight rail items
        helper.assertTrue(Catalogus.get("treinstation").ontwerp.nodig()
                        .getOrDefault(nl.qualero.guhs.registry.ModItems.SLEERAIL_RECHT.get(), 0) == 10,
                "the station's track: 10 straight rail pieces "
                        + Catalogus.get("treinstation").ontwerp.nodig()
                        .get(nl.qualero.guhs.registry.ModItems.SLEERAIL_RECHT.get()));
        // the carousel's chains load
        helper.assertTrue(Catalogus.get("draaimolen").ontwerp.blokken().values().stream()
                        .anyMatch(s -> s.is(net.minecraft.world.level.block.Blocks.IRON_CHAIN)),
                "the carousel's chains load (iron_chain from DataVersion 3955)");
        // the duck pond loses its ground slab
        int vijver = Catalogus.get("eendenvijver").ontwerp.aantal();
        // Only an upper bound on the pond's block count is asserted; the actual count is printed
        // in the message.
        helper.assertTrue(vijver < 581, "the duck pond loses its ground slab (" + vijver + " of 681)");
        // old blueprints keep their id
        helper.assertTrue(!BlauwdrukItem.catalogus("guh_vuurtoren").isEmpty()
                && BlauwdrukItem.catalogus("bestaat_niet").isEmpty(), "old prints still have an id");
        // Catalogue contents, previews, costs and file counts all matched.
        helper.succeed();
    }

    /**
     * A large design in creative mode, with a long timeout so the gradual build can finish.
     */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 400)
    public static void bouwgereedschapStructuurBouwt(GameTestHelper helper) {
        // Creative mode, so the build is not limited by inventory contents.
        var p = nl.qualero.guhs.gametest.GuhMockPlayer.of(helper);
        p.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
        var b = Catalogus.get("blokguh");
        // More than 250 blocks shows that the design really came from its structure file.
        helper.assertTrue(b != null && b.ontwerp.aantal() > 250, "the Blokguh loads from its .nbt");
        // The ghost is anchored at relative (3,2,3) on the floor, with no rotation or mirror.
        var s = Spookbouw.start(p, b.ontwerp, helper.absolutePos(new BlockPos(3, 2, 3)),
                Rotation.NONE, Mirror.NONE);
        // A null ghost means the build could not be started at all.
        helper.assertTrue(s != null, "a ghost");
        // build fast
        Spookbouw.zetTempo(helper.getLevel(), s, 5000.0);
        // A copy of the build order is taken before building, so the targets are still available
        // to the poll after the finished ghost is gone.
        var doel = new java.util.ArrayList<>(s.volgorde());
        // bouw returns a result whose begonnen reports whether placement started.
        helper.assertTrue(Spookbouw.bouw(p, s, false).begonnen(), "it builds");
        // succeedWhen re-runs the lambda each tick until it no longer throws or the timeout is
        // reached.
        helper.succeedWhen(() -> {
            // The ghost is no longer registered in the level, which this test takes to mean the
            // build has finished.
            helper.assertTrue(Spookbouw.get(helper.getLevel(), s.id()) == null, "done");
            // Only the block type is compared, not the full state.
            for (var e : doel) helper.assertTrue(
                    helper.getLevel().getBlockState(e.getKey()).is(e.getValue().getBlock()),
                    "every block stands: " + e.getKey());
        });
    }

    // ===== werkbankregel =====

    private static int tel(ServerPlayer p, net.minecraft.world.item.Item item) {
        // Adds up the stack counts of item across every slot the inventory container exposes, not
        // just the hotbar.
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++)
            if (p.getInventory().getItem(i).is(item)) n += p.getInventory().getItem(i).getCount();
        // Zero when the player holds none of the item.
        return n;
    }

    /** Een rij van <code>n</code> eiken traptreden. */
    private static Ontwerp trappen(int n) {
        // A LinkedHashMap of n default-state oak stairs in a row along x, at y 0 and z 0.
        var m = new java.util.LinkedHashMap<BlockPos, BlockState>();
        for (int x = 0; x < n; x++) m.put(new BlockPos(x, 0, 0), Blocks.OAK_STAIRS.defaultBlockState());
        // The stairs keep their default facing, since only the count of stair items matters here.
        return Ontwerp.van(m);
    }

    /**
     * Checks that a survival build crafts missing stairs out of logs before placing them.
     */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 200)
    public static void bouwgereedschapWerkbankTrappen(GameTestHelper helper) {
        var p = nl.qualero.guhs.gametest.GuhMockPlayer.of(helper);
        // Survival, so materials really are taken from the inventory.
        p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
        // Clearing the inventory leaves the 3 logs as the only source of material.
        p.getInventory().clearContent();
        // genoeg stammen voor 8 treden, en we willen er 6 bouwen: 2 treden over
        p.getInventory().add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.OAK_LOG, 3));

        // By the standard recipes, 3 logs make 12 planks, and 6 planks make 4 stairs, so the logs
        // yield 8 stairs; the ghost needs only 6, leaving 2 over.
        var s = Spookbouw.start(p, trappen(6), helper.absolutePos(new BlockPos(3, 2, 3)),
                Rotation.NONE, Mirror.NONE);
        // A null ghost means the build could not be started.
        helper.assertTrue(s != null, "a ghost");

        // the plan: the 3 logs become planks, from there the stairs
        var plan = Spookbouw.plan(p, s);
        // The plan must report no shortage and must craft 6 oak stairs.
        helper.assertTrue(plan.tekort().isEmpty() && plan.maakt(net.minecraft.world.item.Items.OAK_STAIRS) == 6,
                "the plan crafts all 6 stairs: " + plan.tekort());
        // The plan's first crafting step must draw on all 3 logs.
        helper.assertTrue(plan.gemaakt().get(0).van().getOrDefault(net.minecraft.world.item.Items.OAK_LOG, 0) == 3,
                "from 3 logs: " + plan.gemaakt().get(0).van());

        // building crafts what is missing
        var b = Spookbouw.bouw(p, s, false);
        // bouw has to start with an empty shortage list now that the crafting covers everything.
        helper.assertTrue(b.begonnen() && b.tekort().isEmpty(), "nothing missing, it builds");
        // The logs are gone right after bouw returns, so the crafting happens when the build
        // starts, before the first block is placed.
        helper.assertTrue(tel(p, net.minecraft.world.item.Items.OAK_LOG) == 0, "the logs went into the crafting");

        // The build itself progresses over ticks, so the final state is polled.
        helper.succeedWhen(() -> {
            // The six stairs stand at x 3..8, offset from the ghost anchor at (3,2,3).
            for (int x = 0; x < 6; x++) helper.assertBlockPresent(Blocks.OAK_STAIRS, new BlockPos(3 + x, 2, 3));
            // Afterwards the 2 surplus stairs must be back in the inventory, and no planks may
            // remain, since all 12 were turned into stairs.
            helper.assertTrue(Spookbouw.get(helper.getLevel(), s.id()) == null, "done");
            // what was not built goes back to the inventory: 2 stairs still there, NO planks left
            helper.assertTrue(tel(p, net.minecraft.world.item.Items.OAK_STAIRS) == 2
                            && tel(p, net.minecraft.world.item.Items.OAK_PLANKS) == 0,
                    "the 2 extra stairs came back (" + tel(p, Items.OAK_STAIRS) + " stairs, "
                            + tel(p, Items.OAK_PLANKS) + " planks)");
        });
    }

    /** Het waterproject van de keet: precies één blok water, en de emmers op de inventaris. */
    private static Spook waterProject(GameTestHelper helper,
                                      net.minecraft.server.level.ServerPlayer p, int emmers) {
        // Survival, so the buckets are counted as payment.
        p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
        // Clearing first leaves exactly emmers water buckets.
        p.getInventory().clearContent();
        // Each bucket is added as its own stack, since buckets do not stack.
        for (int i = 0; i < emmers; i++) {
            p.getInventory().add(new net.minecraft.world.item.ItemStack(Items.WATER_BUCKET));
        }
        // A 3x3 stone ring at y 2 with an opening at (4,4), where the water block goes.
        for (int x = 3; x <= 5; x++) for (int z = 3; z <= 5; z++) {
            if (x != 4 || z != 4) helper.setBlock(new BlockPos(x, 2, z), Blocks.STONE);   // kuip met een gat
        }
        // The keet is placed at (12,2,3), away from the ring.
        var kern = new BlockPos(12, 2, 3);      // buiten het bouwvlak
        helper.setBlock(kern, BouwhulpFeature.BOUWKEET.get().defaultBlockState());
        // The cast relies on the BOUWKEET block creating a BouwkeetBlockEntity; anything else
        // throws and fails the test.
        var keet = (BouwkeetBlockEntity) helper.getLevel().getBlockEntity(helper.absolutePos(kern));
        // één blok water in het gat
        var s = Spookbouw.start(p, Ontwerp.van(Map.of(BlockPos.ZERO, Blocks.WATER.defaultBlockState())),
                helper.absolutePos(new BlockPos(4, 2, 4)), Rotation.NONE, Mirror.NONE);
        // zetProject must accept the ghost, so the keet owns this one-block water project.
        helper.assertTrue(s != null && keet.zetProject(helper.getLevel(), s), "the keet's water project");
        // Callers go on to call bouw on the returned ghost.
        return s;
    }

    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 200)
    public static void bouwgereedschapWaterEenEmmer(GameTestHelper helper) {
        // één emmer is te weinig: er mist er nog één
        var p = nl.qualero.guhs.gametest.GuhMockPlayer.of(helper);
        // One bucket for the single water block.
        var s = waterProject(helper, p, 1);
        // A normal build attempt, without the override.
        var b = Spookbouw.bouw(p, s, false);
        // The build refuses and reports exactly one water bucket short, so this one block needs
        // two buckets.
        helper.assertTrue(!b.begonnen() && b.tekort().getOrDefault(Items.WATER_BUCKET, 0) == 1,
                "one more water bucket is missing: " + b.tekort());
        // het enige blok is water, dus niets is gedekt
        helper.assertTrue(b.teWeinig() && b.dekking() == 0,
                "all its blocks are water: 0%, below 80% (" + b.dekking() + ")");
        // the override does not start below 80%
        helper.assertTrue(!Spookbouw.bouw(p, s, true).begonnen(),
                "even 'toch bouwen' does not start below 80%");
        // nothing placed, nothing taken
        helper.assertTrue(!helper.getBlockState(new BlockPos(4, 2, 4)).is(Blocks.WATER)
                        && tel(p, Items.WATER_BUCKET) == 1,
                "no water, the bucket stays");
        // A refused build changes neither the world nor the inventory.
        helper.succeed();
    }

    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 200)
    public static void bouwgereedschapWaterTweeEmmers(GameTestHelper helper) {
        // Two water buckets support one-block water projects.
        var p = nl.qualero.guhs.gametest.GuhMockPlayer.of(helper);
        // Two buckets meet the requirement that one bucket failed.
        var s = waterProject(helper, p, 2);
        // With enough buckets, a plain bouw call starts without the override.
        var b = Spookbouw.bouw(p, s, false);
        // The build starts with an empty shortage list.
        helper.assertTrue(b.begonnen() && b.tekort().isEmpty(), "two buckets: nothing missing " + b.tekort());
        // Placement is polled until the ghost is gone.
        helper.succeedWhen(() -> {
            // The placed water must be a source block, not flowing water.
            helper.assertTrue(helper.getBlockState(new BlockPos(4, 2, 4)).is(Blocks.WATER)
                            && helper.getBlockState(new BlockPos(4, 2, 4)).getFluidState().isSource(),
                    "a water source stands");
            // The ghost has to be gone, which marks the build as finished.
            helper.assertTrue(Spookbouw.get(helper.getLevel(), s.id()) == null, "done");
            // Both buckets are still in the inventory afterwards, so they are required but not
            // used up.
            helper.assertTrue(tel(p, Items.WATER_BUCKET) == 2, "both buckets stay ("
                    + tel(p, Items.WATER_BUCKET) + ")");
        });
    }

    // ===== rails =====

    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 200)
    public static void bouwgereedschapSleerail(GameTestHelper helper) {
        // het anker van een recht stuk, naar het westen
        var anker = ModBlocks.SLEE_RAIL.get().defaultBlockState()
                .setValue(nl.qualero.guhs.block.SleeRailBlock.FACING, Direction.WEST)
                .setValue(nl.qualero.guhs.block.SleeRailBlock.SHAPE,
                        nl.qualero.guhs.slee.SleePath.Shape.STRAIGHT);
        // The anchor of the rail piece, at design position (3,0,3).
        var a = new BlockPos(3, 0, 3);
        // The map holds the anchor plus every part position the placement covers.
        var m = new java.util.LinkedHashMap<BlockPos, BlockState>();
        // The anchor is added first.
        m.put(a, anker);
        // the parts that the placement covers
        var stuk = new nl.qualero.guhs.slee.SleePath.Placement(a, Direction.WEST,
                nl.qualero.guhs.slee.SleePath.Shape.STRAIGHT).blocks();
        // Each part gets the state that forOffset returns for its offset from the anchor.
        for (var p : stuk) {
            if (p.equals(a)) continue;
            m.put(p, ModBlocks.SLEE_RAIL_PART.get().forOffset(
                    p.subtract(a)));
        }
        // A straight piece covers 16 positions, the anchor included.
        helper.assertTrue(stuk.size() == 16, "a straight piece is 16 blocks (" + stuk.size() + ")");
        // Ontwerp.van turns the map into a design so its material needs can be checked.
        var o1 = Ontwerp.van(m);
        // de ankerpost wordt het item, de onderdelen zijn ermee gratis
        helper.assertTrue(o1.nodig().equals(Map.of(nl.qualero.guhs.registry.ModItems.SLEERAIL_RECHT.get(), 1)),
                "one rail item, the parts are free: " + o1.nodig());

        var p = nl.qualero.guhs.gametest.GuhMockPlayer.of(helper);
        // Survival with a single rail item, so the build has to consume exactly that item.
        p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
        p.getInventory().clearContent();
        p.getInventory().add(new net.minecraft.world.item.ItemStack(nl.qualero.guhs.registry.ModItems.SLEERAIL_RECHT.get()));
        // The rail design is built at relative (4,2,4) with no rotation or mirror.
        var s = Spookbouw.start(p, o1, helper.absolutePos(new BlockPos(4, 2, 4)),
                Rotation.NONE, Mirror.NONE);
        // A null ghost means the rail build could not be started.
        helper.assertTrue(s != null, "a ghost");
        // remember the targets before building
        var doel = new java.util.ArrayList<>(s.volgorde());
        // The single rail item must be enough to start the build.
        helper.assertTrue(Spookbouw.bouw(p, s, false).begonnen(), "it builds");
        // Final placement is polled each tick.
        helper.succeedWhen(() -> {
            // The ghost has to be gone, which marks the rail build as finished.
            helper.assertTrue(Spookbouw.get(helper.getLevel(), s.id()) == null, "done");
            // Block states are shared canonical instances in Minecraft, so == here compares the
            // whole state, facing and shape included.
            for (var e : doel) helper.assertTrue(
                    helper.getLevel().getBlockState(e.getKey()) == e.getValue(),
                    "rail block stands: " + helper.relativePos(e.getKey()) + " " + helper.getLevel().getBlockState(e.getKey()));
            // The one rail item has to be consumed by the build.
            helper.assertTrue(tel(p, nl.qualero.guhs.registry.ModItems.SLEERAIL_RECHT.get()) == 0, "the rail item was used");
        });
    }

    // ===== de 80%-grens =====

    /** Een vloer van 10x10 eiken planken als project van de keet. */
    private static Spook vloerProject(GameTestHelper helper, net.minecraft.server.level.ServerPlayer p, int planken) {
        // Survival and a cleared inventory, so only the given planks count.
        p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
        p.getInventory().clearContent();
        // Nothing is added when the count is zero.
        if (planken > 0) p.getInventory().add(new net.minecraft.world.item.ItemStack(Items.OAK_PLANKS, planken));
        // The keet sits at (14,2,14), outside the floor area of x and z 1..10.
        var kern = new BlockPos(14, 2, 14);
        helper.setBlock(kern, BouwhulpFeature.BOUWKEET.get().defaultBlockState());
        var keet = (BouwkeetBlockEntity) helper.getLevel().getBlockEntity(helper.absolutePos(kern));
        // A 10x1x10 box is 100 oak planks, anchored at (1,2,1), so it covers x and z 1..10 at y 2.
        var s = Spookbouw.start(p, Ontwerp.doos(10, 1, 10, Blocks.OAK_PLANKS.defaultBlockState()),
                helper.absolutePos(new BlockPos(1, 2, 1)), Rotation.NONE, Mirror.NONE);
        // The keet must accept the ghost as its project.
        helper.assertTrue(s != null && keet.zetProject(helper.getLevel(), s), "the keet's floor project");
        // Callers then test how bouw handles the given number of planks.
        return s;
    }

    /**
     * Counts oak planks on exactly the 100 cells the floor project covers.
     */
    private static int vloer(GameTestHelper helper) {
        int n = 0;
        for (int x = 1; x <= 10; x++) for (int z = 1; z <= 10; z++)
            if (helper.getBlockState(new BlockPos(x, 2, z)).is(Blocks.OAK_PLANKS)) n++;
        // 100 means the floor is complete, and 0 means nothing was placed.
        return n;
    }

    /**
     * Just below the limit: 79 of the 100 planks.
     */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 40)
    public static void bouwgereedschapTachtigTeWeinig(GameTestHelper helper) {
        // 79 van de 100 planken: te weinig
        var p = nl.qualero.guhs.gametest.GuhMockPlayer.of(helper);
        // 79 planks for a floor of 100.
        var s = vloerProject(helper, p, 79);
        // A normal build attempt, without the override.
        var b = Spookbouw.bouw(p, s, false);
        // Coverage is 79 of 100, so 79; open is 100 minus 79, which is 21; being below 80 sets
        // teWeinig and refuses the build.
        helper.assertTrue(!b.begonnen() && b.teWeinig() && b.dekking() == 79 && b.open() == 21,
                "79%: refused (" + b.dekking() + "%, " + b.open() + " open)");
        // the override does not start below 80% either
        helper.assertTrue(!Spookbouw.bouw(p, s, true).begonnen(), "toch bouwen: still no");
        // The inventory still holds 79 planks and the floor is empty.
        helper.assertTrue(tel(p, Items.OAK_PLANKS) == 79 && vloer(helper) == 0, "nothing built, nothing taken");
        // Neither attempt changed the world or the inventory.
        helper.succeed();
    }

    /**
     * 85 of 100 is at or above 80% but short of full, which is the case that asks the player
     * first.
     */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 600)
    public static void bouwgereedschapTachtigGenoeg(GameTestHelper helper) {
        // 85 van de 100: het vraagt eerst...
        var p = nl.qualero.guhs.gametest.GuhMockPlayer.of(helper);
        // 85 planks for the 100-block floor.
        var s = vloerProject(helper, p, 85);
        // Without the override, bouw does not start yet.
        var b = Spookbouw.bouw(p, s, false);
        // Not started, yet teWeinig is false: 85% clears the limit, with 15 positions open.
        helper.assertTrue(!b.begonnen() && !b.teWeinig() && b.dekking() == 85 && b.open() == 15,
                "85%: it asks first (" + b.dekking() + "%, " + b.open() + " open)");
        // ...en "toch bouwen" bouwt, de ontbrekende 15 blijven open
        helper.assertTrue(Spookbouw.bouw(p, s, true).begonnen(), "toch bouwen: it starts");
        helper.succeedWhen(() -> {
            // The ghost must not wait for the 15 missing planks; it ends with those cells unbuilt.
            helper.assertTrue(Spookbouw.get(helper.getLevel(), s.id()) == null, "the build is done (no waiting ghost)");
            // All 85 planks are placed and none are left in the inventory.
            helper.assertTrue(vloer(helper) == 85 && tel(p, Items.OAK_PLANKS) == 0,
                    "85 planks laid (" + vloer(helper) + "), the other 15 spots air");
        });
    }

    /**
     * A fully stocked build, to show that it starts without asking.
     */
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 600)
    public static void bouwgereedschapTachtigAlles(GameTestHelper helper) {
        // alles in huis: geen vraag, en de dekking is min één
        var p = nl.qualero.guhs.gametest.GuhMockPlayer.of(helper);
        // 100 planks for the 100-block floor.
        var s = vloerProject(helper, p, 100);
        // A plain bouw call, without the override.
        var b = Spookbouw.bouw(p, s, false);
        // With nothing short, the build starts at once, and dekking is -1 rather than a
        // percentage.
        helper.assertTrue(b.begonnen() && b.tekort().isEmpty() && b.dekking() == -1,
                "everything there: it starts");
        // The finished floor must have all 100 planks.
        helper.succeedWhen(() -> helper.assertTrue(Spookbouw.get(helper.getLevel(), s.id()) == null
                && vloer(helper) == 100, "all 100 laid (" + vloer(helper) + ")"));
    }

    // ===== potblokken =====

    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 100)
    public static void bouwgereedschapPot(GameTestHelper helper) {
        // een pot met een tulp kost een pot en een tulp
        var k = nl.qualero.guhs.feature.bouwhulp.kern.Materiaal.kost(Blocks.POTTED_PINK_TULIP.defaultBlockState());
        // The cost of a potted tulip is one flower pot as the item, with the tulip as the extra.
        helper.assertTrue(k != null && k.item() == Items.FLOWER_POT && k.aantal() == 1
                && k.extra() == Items.PINK_TULIP, "a pot + a tulip: " + k);

        // Survival player with only a flower pot and a tulip.
        var p = nl.qualero.guhs.gametest.GuhMockPlayer.of(helper);
        p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
        p.getInventory().clearContent();
        // The flower pot pays for the pot.
        p.getInventory().add(new net.minecraft.world.item.ItemStack(Items.FLOWER_POT, 1));
        // The tulip pays for its contents.
        p.getInventory().add(new net.minecraft.world.item.ItemStack(Items.PINK_TULIP, 1));

        // A design holding only the potted tulip.
        var o = Ontwerp.van(Map.of(new BlockPos(0, 0, 0), Blocks.POTTED_PINK_TULIP.defaultBlockState()));
        // nodig lists both the pot and the tulip, one each.
        helper.assertTrue(o.nodig().getOrDefault(Items.FLOWER_POT, 0) == 1
                && o.nodig().getOrDefault(Items.PINK_TULIP, 0) == 1, "it needs both");

        // The potted tulip is built at relative (4,2,4) with no rotation or mirror.
        var s = Spookbouw.start(p, o, helper.absolutePos(new BlockPos(4, 2, 4)), Rotation.NONE, Mirror.NONE);
        // The pot and the tulip must be enough to start the build.
        helper.assertTrue(s != null && Spookbouw.bouw(p, s, false).begonnen(), "it builds");
        // Placement is polled until the pot stands.
        helper.succeedWhen(() -> {
            // The potted tulip must stand at (4,2,4).
            helper.assertBlockPresent(Blocks.POTTED_PINK_TULIP, new BlockPos(4, 2, 4));
            // Both the pot and the tulip are consumed.
            helper.assertTrue(tel(p, Items.FLOWER_POT) == 0 && tel(p, Items.PINK_TULIP) == 0, "both were used");
        });
    }

    // ===== de bank aan de sleutel =====

    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 300)
    public static void bouwgereedschapBankSleutel(GameTestHelper helper) {
        // Checks a keet that pays for its project from a bank reached through a key.
        var level = helper.getLevel();
        var p = nl.qualero.guhs.gametest.GuhMockPlayer.of(helper);
        // Survival with an empty inventory, so the logs can only come from the bank.
        p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
        p.getInventory().clearContent();

        // The bank block at (1,2,1); its block entity is cast below.
        helper.setBlock(new BlockPos(1, 2, 1), nl.qualero.guhs.registry.ModBlocks.BANK_GUH.get());
        var bank = (nl.qualero.guhs.block.entity.BankGuhBlockEntity) level.getBlockEntity(helper.absolutePos(new BlockPos(1, 2, 1)));
        // A key stack that is tied to this bank through onthoud.
        var sleutel = new net.minecraft.world.item.ItemStack(BankFeature.BANK_SLEUTEL.get());
        BankSleutelItem.onthoud(sleutel, bank);
        // Three oak logs go into the bank's storage; the count is passed as a long.
        bank.getStorage().insert(new net.minecraft.world.item.ItemStack(Items.OAK_LOG), 3L);

        // the keet gets the old link, by bank id
        var kern = new BlockPos(12, 2, 3);
        helper.setBlock(kern, BouwhulpFeature.BOUWKEET.get().defaultBlockState());
        var keet = (BouwkeetBlockEntity) level.getBlockEntity(helper.absolutePos(kern));
        // Linking by bank id directly, without the key, is the kind of link the test calls old.
        keet.zetBank(bank.bankId());
        // The keet reports this bank and marks the link as old.
        helper.assertTrue(bank.bankId().equals(keet.bank()) && keet.bankOud(),
                "an old link is kept and shown as old");

        // the key goes in: the link goes through the key
        p.getInventory().add(sleutel);
        // sleutelVak moves the key from the inventory into the keet's slot.
        nl.qualero.guhs.feature.bouwhulp.keet.KeetTabs.sleutelVak(p, level, keet);
        // The slot now holds the key and the inventory holds none.
        helper.assertTrue(!keet.sleutel().isEmpty() && tel(p, BankFeature.BANK_SLEUTEL.get()) == 0,
                "the key is in the slot");
        // The same bank is now linked through the key, and bankOud is false.
        helper.assertTrue(bank.bankId().equals(keet.bank()) && !keet.bankOud(),
                "linked through the key; the old link is gone");

        // the 6 stairs are crafted from the bank's logs
        var s = Spookbouw.start(p, trappen(6), helper.absolutePos(new BlockPos(2, 2, 10)), Rotation.NONE, Mirror.NONE);
        // The keet must accept this ghost as its project.
        helper.assertTrue(s != null && keet.zetProject(level, s), "the keet's project");
        // A normal build attempt; the player holds no logs.
        var b = Spookbouw.bouw(p, s, false);
        // No shortage: the stairs are crafted from the bank's logs, since the player has none.
        helper.assertTrue(b.begonnen() && b.tekort().isEmpty(), "stairs crafted from the bank's logs: " + b.tekort());
        // The bank's log count drops to 0 as soon as bouw returns.
        helper.assertTrue(bank.getStorage().count(new net.minecraft.world.item.ItemStack(Items.OAK_LOG)) == 0,
                "the logs left the bank");

        // Placement and the return of leftovers are polled until done.
        helper.succeedWhen(() -> {
            // The stairs stand at x 2..7 along z 10.
            for (int x = 0; x < 6; x++) helper.assertBlockPresent(Blocks.OAK_STAIRS, new BlockPos(2 + x, 2, 10));
            // The keet's project is cleared once the build is done.
            helper.assertTrue(keet.project() == null, "done");
            // the 2 extra stairs come back, to the player or the bank
            long over = tel(p, Items.OAK_STAIRS) + bank.getStorage().count(new net.minecraft.world.item.ItemStack(Items.OAK_STAIRS));
            // Together they must total the 2 surplus stairs.
            helper.assertTrue(over == 2, "the 2 extra stairs came back (" + over + ")");
            // the key goes back to the player, and the bank is unlinked
            nl.qualero.guhs.feature.bouwhulp.keet.KeetTabs.sleutelVak(p, level, keet);
            // The slot is empty, the keet has no bank, and the player holds one key again.
            helper.assertTrue(keet.sleutel().isEmpty() && keet.bank() == null
                    && tel(p, BankFeature.BANK_SLEUTEL.get()) == 1, "the key came back, the bank is unlinked");
        });
    }

    // ===== terrein =====

    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 20)
    public static void bouwgereedschapTerrein(GameTestHelper helper) {
        // a block of stone in the middle of the floor
        for (int x = 3; x <= 9; x++) for (int y = 2; y <= 6; y++) for (int z = 3; z <= 9; z++) {
            // A 7x5x7 block of stone over x 3..9, y 2..6 and z 3..9 to dig the tunnel through.
            helper.setBlock(new BlockPos(x, y, z), Blocks.STONE);
        }

        // a vaulted tunnel south, lined and lit
        var t = Terrein.tunnel(helper.getLevel(), helper.absolutePos(new BlockPos(6, 2, 3)),
                Direction.SOUTH, Terrein.Doorsnede.GEWELFD, 3, 4, 7, Blocks.STONE_BRICKS, true);
        // (6,3,5) lies two steps south of the start and one up, inside the stone, so it must be
        // dug out.
        helper.assertTrue(t.get(helper.absolutePos(new BlockPos(6, 3, 5))).isAir(), "the tunnel is dug out");
        // The tunnel's lining must contain stone bricks.
        helper.assertTrue(t.values().stream().anyMatch(s -> s.is(Blocks.STONE_BRICKS)), "and lined");
        // The tunnel must get at least one lantern.
        helper.assertTrue(t.values().stream().anyMatch(s -> s.is(Blocks.LANTERN)), "with a lamp");

        // egaliseren: a bump gets cut flat
        helper.setBlock(new BlockPos(12, 2, 12), Blocks.DIRT);
        // This upper dirt block is the bump that levelling must remove.
        helper.setBlock(new BlockPos(12, 3, 12), Blocks.DIRT);     // op een uitsteeksel
        // The grass block is where levelling is centred.
        helper.setBlock(new BlockPos(13, 2, 12), Blocks.GRASS_BLOCK);
        // VLAK levelling centred on the grass block.
        var vlak = Terrein.egaliseer(helper.getLevel(), helper.absolutePos(new BlockPos(13, 2, 12)),
                Terrein.Stand.VLAK, 2, 0, false, false, 0, Direction.NORTH);
        // getOrDefault falls back to stone, so a missing entry for the bump fails the isAir check
        // instead of passing.
        helper.assertTrue(vlak.getOrDefault(helper.absolutePos(new BlockPos(12, 3, 12)), Blocks.STONE.defaultBlockState()).isAir(),
                "the bump goes");

        // a pond gets water
        var kuil = Terrein.egaliseer(helper.getLevel(), helper.absolutePos(new BlockPos(13, 2, 12)),
                Terrein.Stand.KUIL, 2, 2, false, true, 0, Direction.NORTH);
        // The pond result must contain water.
        helper.assertTrue(kuil.values().stream().anyMatch(s -> s.is(Blocks.WATER)), "a pond gets water");
        // Tunnel, levelling and pond results all matched.
        helper.succeed();
    }

    // ===== opties en instellingen =====

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 20)
    public static void bouwgereedschapOpties(GameTestHelper helper) {
        // A mock player whose tool options are read and written.
        var p = nl.qualero.guhs.gametest.GuhMockPlayer.of(helper);
        // Reads the player's stored options for VORMSTAF as a tag.
        var t = Opties.van(p, Gereedschap.VORMSTAF);

        // natuurvormen pas vanaf een Zoutkeet
        t.remove("vorm");
        // zet returns false when a shape is set above the level that allows it; here ROTS at
        // HANDWERK.
        helper.assertTrue(!Opties.zet(Gereedschap.VORMSTAF, p, BouwNiveau.HANDWERK, "vorm", Vormen.Vorm.ROTS.ordinal(), ""),
                "a nature shape is locked at handwerk");
        // The same shape is accepted at ZOUT.
        helper.assertTrue(Opties.zet(Gereedschap.VORMSTAF, p, BouwNiveau.ZOUT, "vorm", Vormen.Vorm.ROTS.ordinal(), ""),
                "open from a Zoutkeet");

        // a width of 99 is brought back to 16
        Opties.zet(Gereedschap.VORMSTAF, p, BouwNiveau.HANDWERK, "b", 99, "");
        // Read back with a default of 0, so a missing key also fails.
        helper.assertTrue(Opties.van(p, Gereedschap.VORMSTAF).getIntOr("b", 0) == 16,
                "the width is clamped to the level");

        // the mengkwast takes the block from hotbar slot 0
        p.getInventory().setItem(0, new net.minecraft.world.item.ItemStack(Items.SPRUCE_PLANKS));
        // zet is called with value 0, the slot that holds the spruce planks.
        helper.assertTrue(Opties.zet(Gereedschap.MENGKWAST, p, BouwNiveau.HANDWERK, "mix", 0, ""),
                "a block from the hotbar");
        // The stored list under "mix" is parsed back with Mix.laad and must include the planks.
        helper.assertTrue(Mix.laad(Opties.van(p, Gereedschap.MENGKWAST).getListOrEmpty("mix"))
                .blokken().contains(Blocks.SPRUCE_PLANKS), "into the mix");

        // and the screen gets a spec with options in it
        var spec = Opties.schrijf(Gereedschap.VORMSTAF, p, BouwNiveau.HANDWERK, null, -1);
        // The options list under "Opties" must have at least 8 entries.
        helper.assertTrue(spec.getListOrEmpty("Opties").size() >= 8, "the settings screen gets its options");
        // Locking, clamping, the hotbar pick and the spec all held.
        helper.succeed();
    }

    // ===== een kwast bouwt meteen =====
    @GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 100)
    public static void bouwgereedschapKwastBouwt(GameTestHelper helper) {
        // A survival player with 16 spruce planks as payment for the brush.
        var p = nl.qualero.guhs.gametest.GuhMockPlayer.of(helper);
        p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
        p.getInventory().clearContent();
        // 16 planks, more than the 3 the brush needs.
        p.getInventory().add(new net.minecraft.world.item.ItemStack(Items.SPRUCE_PLANKS, 16));

        // een rij van 3 eiken planken
        for (int x = 3; x <= 5; x++) helper.setBlock(new BlockPos(x, 2, 5), Blocks.OAK_PLANKS);
        // Radius 1 around (4,2,5) with the first flag true; the region must cover the row from x 3
        // to 5.
        var gebied = Kwasten.gebied(helper.getLevel(), helper.absolutePos(new BlockPos(4, 2, 5)), 1, true, false);
        // The brush result is only a proposed map until it is handed to Plaatsen.
        var blokken = Kwasten.vervang(helper.getLevel(), gebied, Blocks.SPRUCE_PLANKS);

        // Plaatsen.meteen turns the map into a ghost that must already be in status BOUWT, without
        // a separate bouw call.
        var s = Plaatsen.meteen(p, blokken, "test");
        // A null ghost or any status other than BOUWT fails here.
        helper.assertTrue(s != null && s.status() == Spook.Status.BOUWT, "it builds at once");

        // The poll waits for the three spruce planks to be placed.
        helper.succeedWhen(() -> {
            // The three cells at x 3..5 must hold spruce planks.
            for (int x = 3; x <= 5; x++) helper.assertBlockPresent(Blocks.SPRUCE_PLANKS, new BlockPos(x, 2, 5));
            // Done means the ghost is no longer registered or has left BOUWT.
            helper.assertTrue(Spookbouw.get(helper.getLevel(), s.id()) == null || s.status() != Spook.Status.BOUWT, "and is done");
        });
    }

}
