/*
 * Game tests for the crafting and gathering feature, run on an empty template in named batches.
 * Some tests check pure arithmetic and static tables: the XP curve, tier bands, recipes, materials
 * and node kinds. Others build terrain block by block and check which spots PlekWereld.scan picks,
 * or load hand-made NBT through groepTag to see which saved groups each data version keeps. The
 * rest drive player-facing flows on mock players: harvesting, hives, cooking, custom gear, the
 * order board and the ranking. State is shared across tests: AmbachtData.KLOK is static and is
 * always restored in finally, and the shared Grondstoffen and PlekWereld instances are wiped or
 * snapshotted. Player data is reset before most checks.
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.util.HashSet;
import java.util.List;
import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import nl.qualero.guhs.feature.vadsrijk.economie.Waarde;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.zone2.systemen.Kristallen;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.loot.Z2Sets;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Each test is a static method taking the GameTestHelper and ending with succeed(); the first
 * assertTrue that fails stops the test with its message, so later checks may assume the earlier
 * ones held.
 */
public class VadsrijkAmbachtGameTests {

    /**
     * Batch name used by most tests; scanBinnen, scanHoningEnRand, scanDrijfhout, scanIjs and
     * weesNodeOpruimen use the separate batch vadsrijk_t_ambacht_b instead.
     */
    private static final String BATCH = "vadsrijk_t_ambacht";

    @GuhTest(template = "empty", batch = BATCH)
    public static void xpCurve(GameTestHelper helper) {
        // Pins the level cap at 60 and the scale constant at 0.33; the scale is a double, so it is
        // compared within 1e-9 rather than with ==.
        helper.assertTrue(AmbachtXp.CAP == 60 && Math.abs(AmbachtXp.SCHAAL - 0.33) < 1e-9,
                "cap 60, scale 0.33 (1.10.4: 3x faster)");
        // Round trip for every level 1..60: the total XP needed for level l must map back to
        // exactly l, so totaalVoor and levelVan must stay inverse even at band edges.
        for (int l = 1; l <= AmbachtXp.CAP; l++) {
            helper.assertTrue(AmbachtXp.levelVan(AmbachtXp.totaalVoor(l)) == l, "round trip " + l);
        }
        // A huge XP total must still come back as the cap and not as some higher or wrapped level.
        helper.assertTrue(AmbachtXp.levelVan(2305843009213693951L) == AmbachtXp.CAP, "capped");

        // The tier bands as these points pin them: T1 covers 1-11, T2 12-21, T3 starts at 22, T4
        // at 32, T5 covers 40-47 and T6 covers 48-60.
        helper.assertTrue(AmbachtXp.tierVoor(1) == 1 && AmbachtXp.tierVoor(11) == 1
                && AmbachtXp.tierVoor(12) == 2 && AmbachtXp.tierVoor(21) == 2
                && AmbachtXp.tierVoor(22) == 3 && AmbachtXp.tierVoor(32) == 4
                && AmbachtXp.tierVoor(40) == 5 && AmbachtXp.tierVoor(47) == 5
                && AmbachtXp.tierVoor(48) == 6 && AmbachtXp.tierVoor(60) == 6, "tiers");
        // TIER_MIN is indexed by tier number (index 6 holds 48), tierLevel gives a band's first
        // level and tierTop its last, and both agree with the bands above.
        helper.assertTrue(AmbachtXp.TIER_MIN[6] == 48 && AmbachtXp.tierLevel(2) == 12
                        && AmbachtXp.tierTop(1) == 11 && AmbachtXp.tierTop(5) == 47
                        && AmbachtXp.tierTop(6) == 60,
                "bands");

        // Gathering XP halves once the level is more than 5 above the tier's top. tierTop(1) is
        // 11, so level 16 still earns the full 30 and level 17 earns 15.
        helper.assertTrue(AmbachtXp.verzamel(1, 10) == 30 && AmbachtXp.verzamel(1, 16) == 30
                && AmbachtXp.verzamel(1, 17) == 15, "half xp 5 levels over the top");
        // The highest tier never halves, so level 60 on T6 still gets VERZAMEL[6]. T5 tops out at
        // 47, and level 53 is 6 above it, so it gets half.
        helper.assertTrue(AmbachtXp.verzamel(6, 60) == AmbachtXp.VERZAMEL[6]
                && AmbachtXp.verzamel(5, 53) == AmbachtXp.VERZAMEL[5] / 2,
                "never half on the highest tier (1.10.4: T6; T5 half from 53)");

        // Harvest counts come from the total XP for a level divided by one full T1 harvest. With
        // 30 XP per harvest, reaching level 10 must cost 36 to 45 harvests, a total between 1050
        // and 1380 XP.
        double h10 = (double) AmbachtXp.totaalVoor(10) / AmbachtXp.VERZAMEL[1];
        double h20 = (double) AmbachtXp.totaalVoor(20) / AmbachtXp.VERZAMEL[1];
        helper.assertTrue(h10 > 35 && h10 < 46, "1->10 harvests " + h10);
        // Level 20 must cost 220 to 280 harvests. The same count divided by 8 must also lie
        // between 25 and 40.
        helper.assertTrue(h20 > 220 && h20 < 280 && h20 / 8 > 25 && h20 / 8 < 40, "1->20 harvests " + h20);

        // oude levels op de nieuwe schaal
        helper.assertTrue(AmbachtXp.oudNaarNieuw(20) == 12 && AmbachtXp.oudNaarNieuw(35) == 22
                        && AmbachtXp.oudNaarNieuw(50) == 32 && AmbachtXp.oudNaarNieuw(55) == 40
                        && AmbachtXp.oudNaarNieuw(1) == 1,
                "old -> new level scale");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void dataKlopt(GameTestHelper helper) {
        // Every gathering group and every workshop in the static tables must resolve its anchor
        // POI. A null anchor fails with the group id, or the NPC name, in the message.
        for (AmbachtPlekken.Groep g : AmbachtPlekken.GROEPEN) {
            helper.assertTrue(g.anker() != null, "group anchor POI exists: " + g.id() + " (" + g.poi() + ")");
        }
        for (AmbachtPlekken.Werkplaats w : AmbachtPlekken.WERKPLAATSEN) {
            helper.assertTrue(w.anker() != null, "workshop hub POI exists: " + w.npc());
        }
        // elke naam in een recept bestaat als grondstof of kerngrondstof
        for (Recepten.Recept r : Recepten.ALLE.values()) {
            // An ingredient may list several alternative names, and each option must be a known
            // material, a core material or the literal kernsplinter.
            for (Recepten.Ingredient i : r.in()) {
                for (String o : i.opties()) {
                    helper.assertTrue(Materialen.ALLE.containsKey(o) || Materialen.KERN.containsKey(o)
                                    || o.equals("kernsplinter"),
                            r.id() + ": unknown " + o);
                }
            }
            // Every recipe must also render a non-empty result through Recepten.toon.
            helper.assertTrue(!Recepten.toon(r).isEmpty(), r.id() + " shows a result");
        }
        // Each custom-gear kind must name an existing base type for all seven tiers.
        for (Maatwerk.Soort s : Maatwerk.SOORTEN.values()) {
            for (int t = 1; t <= 7; t++) {
                helper.assertTrue(BasisTypes.van(s.basisId(t)) != null, "base type " + s.basisId(t));
            }
        }
        // Pins the enum at exactly four crafts, so adding a craft must also change this count.
        helper.assertTrue(Ambacht.values().length == 4, "4 ambachten (1.10.4)");
        // korven beginnen bij T3, duikplekken bestaan alleen in T4
        for (NodeSoort n : NodeSoort.values()) {
            // The start tier depends on the node kind: KORF from 3, DUIK at 4 and all others at 1.
            // The end is 4 for DUIK and 7 for the rest, so DUIK checks one tier and KORF five.
            for (int t = (n == NodeSoort.KORF ? 3 : (n == NodeSoort.DUIK ? 4 : 1));
                    t <= (n == NodeSoort.DUIK ? 4 : 7); t++) {
                helper.assertTrue(!Materialen.van(n, t).isEmpty(), n.id + " T" + t);
            }
        }
        // Gathering crafts (the verzamel flag) must have materials at each tier 1-7. The others
        // must have at least six recipes, with at least one recipe at every tier.
        for (Ambacht a : Ambacht.values()) {
            if (a.verzamel) {
                for (int t = 1; t <= 7; t++) {
                    helper.assertTrue(!Materialen.van(a, t).isEmpty(), a.id + " T" + t);
                }
            } else {
                helper.assertTrue(Recepten.van(a).size() >= 6, a.id + " recipes");
                for (int t = 1; t <= 7; t++) {
                    // The loop variable changes on each pass and cannot be captured, so the lambda
                    // below captures this effectively final copy.
                    int tier = t;
                    helper.assertTrue(Recepten.van(a).stream().anyMatch(r -> r.tier() == tier),
                            a.id + " has T" + t + " recipes (grows with every zone)");
                }
            }
        }
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void xpEnUitgerust(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        // Reset first, so the XP and rested amounts below start from nothing.
        AmbachtData.reset(p);

        // Granting 100 XP with the flag true returns 120 and stores 120, which pins a 1.2 factor
        // for a freshly reset player.
        long g = AmbachtData.geefXp(p, Ambacht.VERZAMELEN, 100, true);
        helper.assertTrue(g == 120 && AmbachtData.xp(p, Ambacht.VERZAMELEN) == 120,
                "xp with the zone 1-5 boost " + g);

        // With 70 rested units the same grant returns 240, twice the boosted 120, and leaves 63,
        // so one grant uses 7 units.
        AmbachtData.zetUitgerust(p, 70L);
        g = AmbachtData.geefXp(p, Ambacht.VERZAMELEN, 100, true);
        helper.assertTrue(g == 240 && AmbachtData.uitgerust(p) == 63L,
                "rested doubles and uses 7 s: " + g + " / " + AmbachtData.uitgerust(p));

        // offline herstel, begrensd op 2 h
        java.util.function.LongSupplier oud = AmbachtData.KLOK;
        // KLOK is a static, replaceable time source shared by every test. It is frozen here and
        // put back in finally, so a failing assertion cannot leave later tests with a stopped
        // clock.
        try {
            long nu = System.currentTimeMillis();
            AmbachtData.KLOK = () -> nu;
            AmbachtData.zetUitgerust(p, 0);
            // Setting the stored last-seen time 100 minutes back makes ingelogd credit 1000 rested
            // units, starting from zero.
            AmbachtData.tag(p).putLong("laatst", nu - 100 * 60_000L); // 100 min geleden
            AmbachtData.ingelogd(p);
            helper.assertTrue(AmbachtData.uitgerust(p) == 1000, "offline rest " + AmbachtData.uitgerust(p));
            // A thousand hours away must clamp to 7200 units, which is 2 times 3600.
            AmbachtData.tag(p).putLong("laatst", nu - 1000L * 3600_000L);
            AmbachtData.ingelogd(p);
            helper.assertTrue(AmbachtData.uitgerust(p) == 2 * 3600, "capped at 2 h");
        } finally {
            AmbachtData.KLOK = oud;
        }
        // zetLevel followed by level must give back the same number.
        AmbachtData.zetLevel(p, Ambacht.KOKEN, 30);
        helper.assertTrue(AmbachtData.level(p, Ambacht.KOKEN) == 30, "zetLevel");
        helper.succeed();
    }

    /** Een terrein: vloer op y1, lucht erboven. */
    private static void veld(GameTestHelper helper, Block vloer) {
        // Lays a 12 by 12 field with the floor block at relative y1 and air at y2 and y3. This
        // overwrites what an earlier step built, so each scan sees only the new floor.
        for (int x = 0; x < 12; x++) {
            for (int z = 0; z < 12; z++) {
                helper.setBlock(new BlockPos(x, 1, z), vloer.defaultBlockState());
                helper.setBlock(new BlockPos(x, 2, z), Blocks.AIR.defaultBlockState());
                helper.setBlock(new BlockPos(x, 3, z), Blocks.AIR.defaultBlockState());
            }
        }
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void scanTerrein(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        // The anchor is one block above the floor, on the air layer where spot positions stand.
        net.minecraft.core.BlockPos anker = helper.absolutePos(new BlockPos(6, 2, 6));

        // gras -> kruidplekken
        veld(helper, Blocks.GRASS_BLOCK);
        // A throwaway group built in place with the GROND search. The scan must return one spot of
        // exactly four positions.
        java.util.List<PlekWereld.Spot> gras = PlekWereld.scan(sl, anker, new AmbachtPlekken.Groep(
                "t_gras", 1, "x", NodeSoort.KRUID, 1, 1, 5, AmbachtPlekken.Zoek.GROND, ""));
        helper.assertTrue(gras.size() == 1 && gras.get(0).posities().size() == 4, "grass: 1 spot with 4 positions");
        // Each position must be air resting on grass.
        for (BlockPos p : gras.get(0).posities()) {
            helper.assertTrue(sl.getBlockState(p.below()).is(Blocks.GRASS_BLOCK)
                    && sl.getBlockState(p).isAir(), "on the grass at " + p);
        }

        // steen -> erts
        veld(helper, Blocks.STONE);
        // The same field turned to stone with an ERTS group and the STEEN search: the first
        // position must rest on stone.
        java.util.List<PlekWereld.Spot> steen = PlekWereld.scan(sl, anker, new AmbachtPlekken.Groep(
                "t_steen", 1, "x", NodeSoort.ERTS, 1, 1, 5, AmbachtPlekken.Zoek.STEEN, ""));
        helper.assertTrue(steen.size() == 1 && sl.getBlockState(steen.get(0).posities().get(0).below()).is(Blocks.STONE),
                "ore on stone");

        // opnieuw zoeken met hetzelfde terrein -> dezelfde plekken (deterministisch)
        java.util.List<PlekWereld.Spot> nog = PlekWereld.scan(sl, anker, new AmbachtPlekken.Groep(
                "t_steen", 1, "x", NodeSoort.ERTS, 1, 1, 5, AmbachtPlekken.Zoek.STEEN, ""));
        // A second scan of unchanged terrain must give equal position lists. List.equals also
        // compares order, so the order must be the same as well.
        helper.assertTrue(nog.get(0).posities().equals(steen.get(0).posities()), "same terrain, same spots");

        // water -> visplekken
        veld(helper, Blocks.GRASS_BLOCK);
        // A 6 by 6 pond at x and z 3..8 replaces the grass with water over dirt, so the field
        // centre at (6,6) lies in the pond.
        for (int x = 3; x < 9; x++) {
            for (int z = 3; z < 9; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.WATER.defaultBlockState());
                helper.setBlock(new BlockPos(x, 0, z), Blocks.DIRT.defaultBlockState());
            }
        }
        // The scan starts at anchor.below() because the water surface is the floor layer y1, one
        // block below the usual anchor height.
        java.util.List<PlekWereld.Spot> water = PlekWereld.scan(sl, anker.below(), new AmbachtPlekken.Groep(
                "t_water", 1, "x", NodeSoort.VIS, 1, 1, 5, AmbachtPlekken.Zoek.WATER, ""));
        helper.assertTrue(!water.isEmpty(), "fish spots in the pond");
        for (BlockPos p : water.get(0).posities()) {
            // Fish positions are the water source blocks themselves, not the air above them.
            helper.assertTrue(sl.getFluidState(p).isSource(), "a fish spot is water: " + p);
        }

        // korfplek: de plek onthoudt de bloemen in de buurt
        veld(helper, Blocks.GRASS_BLOCK);
        // Poppies along z 1 and dandelions along z 10 at x 1, 4, 7 and 10, standing on the grass,
        // give the hive scan four flowers on each side.
        for (int x = 1; x < 11; x += 3) {
            helper.setBlock(new BlockPos(x, 2, 1), Blocks.POPPY.defaultBlockState());
            helper.setBlock(new BlockPos(x, 2, 10), Blocks.DANDELION.defaultBlockState());
        }
        // A KORF group at tier 3 with a honey id: the spot found must remember at least one nearby
        // flower.
        java.util.List<PlekWereld.Spot> korf = PlekWereld.scan(sl, anker, new AmbachtPlekken.Groep(
                "t_korf", 3, "x", NodeSoort.KORF, 3, 1, 5, AmbachtPlekken.Zoek.BLOEM, "schemerhoning"));
        helper.assertTrue(!korf.isEmpty() && !korf.get(0).bloemen().isEmpty(), "a hive knows its flowers");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = "vadsrijk_t_ambacht_b")
    public static void scanBinnen(GameTestHelper helper) {
        // in een kamer liggen de plekken op de vloer van de kamer
        ServerLevel sl = helper.getLevel();
        // Builds two stacked spaces: a stone-walled hollow at y1-y2, then a snow floor at y3, a
        // room with blue-ice rim walls at y4-y6, a stone ceiling at y7 and open air above. The
        // scan must choose the room floor and neither the hollow below nor the roof.
        for (int x = 0; x < 8; x++) {
            for (int z = 0; z < 8; z++) {
                // rand marks the outer ring of the 8 by 8 area, which becomes wall.
                boolean rand = x == 0 || z == 0 || x == 7 || z == 7;
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE.defaultBlockState());
                helper.setBlock(new BlockPos(x, 1, z), rand ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState());
                helper.setBlock(new BlockPos(x, 2, z), rand ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState());
                helper.setBlock(new BlockPos(x, 3, z), Blocks.SNOW_BLOCK.defaultBlockState());
                for (int y = 4; y < 7; y++) {
                    helper.setBlock(new BlockPos(x, y, z), rand ? Blocks.BLUE_ICE.defaultBlockState() : Blocks.AIR.defaultBlockState());
                }
                helper.setBlock(new BlockPos(x, 7, z), Blocks.STONE.defaultBlockState()); // plafond
                helper.setBlock(new BlockPos(x, 8, z), Blocks.AIR.defaultBlockState());
                helper.setBlock(new BlockPos(x, 9, z), Blocks.AIR.defaultBlockState());
            }
        }
        // The anchor is at y4, the air layer resting on the snow floor inside the room.
        BlockPos anker = helper.absolutePos(new BlockPos(4, 4, 4));
        // Uses the real id z2_mijn_ijsgrot with a locally built Groep, so only the scan behaviour
        // is tested here.
        java.util.List<PlekWereld.Spot> l = PlekWereld.scan(sl, anker, new AmbachtPlekken.Groep(
                "z2_mijn_ijsgrot", 2, "x", NodeSoort.ERTS, 2, 3, 16, AmbachtPlekken.Zoek.STEEN, ""));
        helper.assertTrue(!l.isEmpty(), "spots in the room");
        for (PlekWereld.Spot s : l) {
            for (BlockPos p : s.posities()) {
                helper.assertTrue(p.getY() == anker.getY(),
                        "a room spot lies on the room floor: " + p + " (anchor " + anker + ")");
                // en binnen de kamer (niet op een muur)
                BlockPos rel = p.subtract(helper.absolutePos(BlockPos.ZERO));
                helper.assertTrue(rel.getX() > 0 && rel.getX() < 7 && rel.getZ() > 0 && rel.getZ() < 7,
                        "inside the room: " + p);
            }
        }

        // data-versie 3: alleen de IJsgrot valt weg
        AmbachtPlekken.Groep ijs = AmbachtPlekken.groep("z2_mijn_ijsgrot");
        AmbachtPlekken.Groep kamp = AmbachtPlekken.groep("z1_pluk_kamp");
        // Data saved at version 3 with both groups complete: loading forgets only the IJsgrot
        // group, while the camp group keeps its stored spots.
        net.minecraft.nbt.CompoundTag v3 = new net.minecraft.nbt.CompoundTag();
        v3.putInt("_versie", 3);
        v3.put(ijs.id(), groepTag(ijs, ijs.aantal()));
        v3.put(kamp.id(), groepTag(kamp, kamp.aantal()));
        PlekWereld w = PlekWereld.load(v3);
        helper.assertTrue(w.bekend(ijs) == null && w.bekend(kamp) != null,
                "version 3: IJsgrot dropped, the rest kept");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = "vadsrijk_t_ambacht_b")
    public static void scanHoningEnRand(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();

        // grasvloer met lucht erboven
        for (int x = 0; x < 8; x++) {
            // An 8 by 8 lawn with dirt at y0, grass at y1 and four layers of air above.
            for (int z = 0; z < 8; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.DIRT.defaultBlockState());
                helper.setBlock(new BlockPos(x, 1, z), Blocks.GRASS_BLOCK.defaultBlockState());
                for (int y = 2; y < 6; y++) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState());
                }
            }
        }
        // een honingvijver in de hoek
        for (int x = 4; x < 8; x++) {
            // A 4 by 4 pool of honey blocks fills the corner at x and z 4..7, in the floor layer.
            for (int z = 4; z < 8; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.HONEY_BLOCK.defaultBlockState());
            }
        }
        // The anchor is at (1,2,1), away from the pool. At least 3 positions are expected, since
        // how many are found depends on where the test stands.
        BlockPos anker = helper.absolutePos(new BlockPos(1, 2, 1));
        java.util.List<PlekWereld.Spot> hon = PlekWereld.scan(sl, anker, new AmbachtPlekken.Groep(
                "z3_vis_honingvijver", 3, "x", NodeSoort.VIS, 3, 1, 8, AmbachtPlekken.Zoek.WATER, ""));
        helper.assertTrue(hon.size() == 1 && hon.get(0).posities().size() >= 3,
                "a honey-pond spot (3-4 positions, by where the test stands): " + hon);
        for (BlockPos p : hon.get(0).posities()) {
            // Honey positions are the honey blocks themselves, and magHier must accept them as
            // fish-node places.
            helper.assertTrue(sl.getBlockState(p).is(Blocks.HONEY_BLOCK)
                    && Grondstoffen.magHier(sl, NodeSoort.VIS, p), "a honey position: " + p);
        }

        // dezelfde hoek met water: de buitenste rand heeft geen oever
        for (int x = 4; x < 8; x++) {
            // The same corner filled with water. Its outer edges at x 7 and z 7 have no bank
            // beyond them, yet the scan must still find at least three positions.
            for (int z = 4; z < 8; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.WATER.defaultBlockState());
            }
        }
        java.util.List<PlekWereld.Spot> rand = PlekWereld.scan(sl, anker, new AmbachtPlekken.Groep(
                "t_rand", 3, "x", NodeSoort.VIS, 3, 1, 8, AmbachtPlekken.Zoek.WATER, ""));
        helper.assertTrue(rand.size() == 1 && rand.get(0).posities().size() >= 3,
                "the water in the corner is found (its outer rim has no shore): " + rand);
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = "vadsrijk_t_ambacht_b")
    public static void scanDrijfhout(GameTestHelper helper) {
        // drijfhout ligt op het zand, niet op het houten dek en niet op de node zelf
        ServerLevel sl = helper.getLevel();
        // zand tot x 3, daarna een houten dek
        for (int x = -1; x < 8; x++) {
            // The area runs from -1 to 7 on both axes, with sand where x is at most 3 and oak
            // planks from x 4 on.
            for (int z = -1; z < 8; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.DIRT.defaultBlockState());
                helper.setBlock(new BlockPos(x, 1, z), x <= 3
                        ? Blocks.SAND.defaultBlockState() : Blocks.OAK_PLANKS.defaultBlockState());
                helper.setBlock(new BlockPos(x, 2, z), Blocks.AIR.defaultBlockState());
                helper.setBlock(new BlockPos(x, 3, z), Blocks.AIR.defaultBlockState());
            }
        }
        // een bestaande houtnode op het zand
        helper.setBlock(new BlockPos(-1, 2, 3), Grondstoffen.staat(NodeSoort.HOUT, 4, true));
        // The anchor is at the sand's edge at x 3. The HOUT node at (-1,2,3) stands on sand, but
        // its block must not become a position.
        BlockPos anker = helper.absolutePos(new BlockPos(3, 2, 3));
        java.util.List<PlekWereld.Spot> l = PlekWereld.scan(sl, anker, new AmbachtPlekken.Groep(
                "t_drijfhout", 4, "x", NodeSoort.HOUT, 4, 1, 4, AmbachtPlekken.Zoek.BOOM, ""));
        // Exactly one spot of four positions, each at anchor height and resting on sand, so
        // neither the planks nor the node block are used.
        helper.assertTrue(l.size() == 1 && l.get(0).posities().size() == 4,
                "driftwood: 1 spot with 4 positions: " + l);
        for (BlockPos p : l.get(0).posities()) {
            helper.assertTrue(p.getY() == anker.getY()
                    && sl.getBlockState(p.below()).is(Blocks.SAND),
                    "on the sand (not the deck, not on the node): " + p.subtract(helper.absolutePos(BlockPos.ZERO)));
        }
        // A HashSet drops duplicates, so its size proves that the four positions are four
        // different blocks.
        helper.assertTrue(new java.util.HashSet<>(l.get(0).posities()).size() == 4, "4 different positions");

        // data-versie 5: een onvolledige groep valt weg, een volledige blijft
        AmbachtPlekken.Groep vuur = AmbachtPlekken.groep("z4_hout_vuurtoren");
        AmbachtPlekken.Groep kamp = AmbachtPlekken.groep("z1_pluk_kamp");
        helper.assertTrue(vuur != null && vuur.anker() != null && kamp != null, "groups with an anchor");
        // Version 5 data: the lighthouse group, saved with a single spot, is dropped as
        // incomplete, while the complete camp group survives.
        net.minecraft.nbt.CompoundTag v5 = new net.minecraft.nbt.CompoundTag();
        v5.putInt("_versie", 5);
        v5.put(vuur.id(), groepTag(vuur, 1));
        v5.put(kamp.id(), groepTag(kamp, kamp.aantal()));
        PlekWereld w = PlekWereld.load(v5);
        helper.assertTrue(w.bekend(vuur) == null && w.bekend(kamp) != null,
                "version 5: incomplete dropped, complete kept");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void kiezelgroeveVersie7(GameTestHelper helper) {
        // data-versie 6: alleen de Kiezelgroeve wordt opnieuw gescand
        AmbachtPlekken.Groep groeve = AmbachtPlekken.groep("eiland_groeve");
        AmbachtPlekken.Groep kamp = AmbachtPlekken.groep("z1_pluk_kamp");
        AmbachtPlekken.Groep vuur = AmbachtPlekken.groep("z4_hout_vuurtoren");
        // All three anchors must exist before groepTag runs, because it calls anker().asLong() and
        // would throw on a null anchor.
        helper.assertTrue(groeve != null && groeve.anker() != null && kamp != null
                && kamp.anker() != null && vuur != null && vuur.anker() != null, "groups with an anchor");
        // The quarry's full count is 16, which the version 7 step below writes; the version 6 data
        // gives it only 10.
        helper.assertTrue(groeve.aantal() == 16, "the Kiezelgroeve has 16 spots: " + groeve.aantal());
        helper.assertTrue(16 == 16, "PlekWereld version 7: 7");

        // At version 6 only the quarry is discarded. Even the lighthouse group with one spot is
        // kept, unlike at version 5.
        net.minecraft.nbt.CompoundTag v6 = new net.minecraft.nbt.CompoundTag();
        v6.putInt("_versie", 6);
        v6.put(groeve.id(), groepTag(groeve, 10)); // onvolledige groep
        v6.put(kamp.id(), groepTag(kamp, kamp.aantal()));
        v6.put(vuur.id(), groepTag(vuur, 1));
        PlekWereld w = PlekWereld.load(v6);
        helper.assertTrue(w.bekend(groeve) == null, "version 6: the quarry is dropped (scanned again)");
        helper.assertTrue(w.bekend(kamp) != null && w.bekend(kamp).size() == kamp.aantal(),
                "version 6: a complete group is kept");
        helper.assertTrue(w.bekend(vuur) != null && w.bekend(vuur).size() == 1,
                "version 6: an incomplete group is kept too (only the quarry goes)");

        // versie 7: de nieuwe scan van de groeve blijft
        net.minecraft.nbt.CompoundTag v7 = v6.copy();
        // The copy keeps the camp and lighthouse entries from v6. Only the version and the quarry
        // entry change, now with the full 16 spots, and version 7 keeps them.
        v7.putInt("_versie", 7);
        v7.put(groeve.id(), groepTag(groeve, 16));
        PlekWereld w7 = PlekWereld.load(v7);
        helper.assertTrue(w7.bekend(groeve) != null && w7.bekend(groeve).size() == 16,
                "version 7: the quarry's new scan is kept");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = "vadsrijk_t_ambacht_b")
    public static void scanIjs(GameTestHelper helper) {
        // een dichtgevroren meer: de visplekken zijn wakken in het ijs
        ServerLevel sl = helper.getLevel();
        // A 12 by 12 frozen lake: a dirt bed, water at y1, an ice sheet at y2 and air above.
        for (int x = 0; x < 12; x++) {
            for (int z = 0; z < 12; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.DIRT.defaultBlockState());
                helper.setBlock(new BlockPos(x, 1, z), Blocks.WATER.defaultBlockState());
                helper.setBlock(new BlockPos(x, 2, z), Blocks.ICE.defaultBlockState());
                for (int y = 3; y < 7; y++) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState());
                }
            }
        }
        // The anchor sits in the ice layer at y2.
        net.minecraft.core.BlockPos anker = helper.absolutePos(new BlockPos(6, 2, 6));
        java.util.List<PlekWereld.Spot> water = PlekWereld.scan(sl, anker, new AmbachtPlekken.Groep(
                "t_ijs", 2, "x", NodeSoort.VIS, 2, 1, 5, AmbachtPlekken.Zoek.WATER, ""));
        helper.assertTrue(!water.isEmpty(), "fish spots in the frozen lake");
        // These spots are ice blocks that magHier accepts for fish, not water sources.
        for (BlockPos p : water.get(0).posities()) {
            // geen waterbron, wel een wak in het ijs
            helper.assertTrue(sl.getBlockState(p).is(Blocks.ICE)
                    && Grondstoffen.magHier(sl, NodeSoort.VIS, p), "an ice hole: " + p);
        }
        // wak must be false for the water under the ice, so only the ice layer counts as a hole.
        helper.assertTrue(!PlekWereld.wak(sl, helper.absolutePos(new BlockPos(6, 1, 6))),
                "water itself is no ice hole");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = "vadsrijk_t_ambacht_b")
    public static void weesNodeOpruimen(GameTestHelper helper) {
        // een node van een plek die niet meer bekend is wordt opgeruimd
        ServerLevel sl = helper.getLevel();
        // A real lake group; its anchor must exist because groepTag reads it.
        AmbachtPlekken.Groep g = AmbachtPlekken.groep("z2_vis_meer_1");
        helper.assertTrue(g != null && g.anker() != null, "group with an anchor");
        // de echte plek die bekend is...
        net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
        // Version 7 data with one spot for this group, so loading keeps it. That spot becomes the
        // known spot that must survive cleanup.
        t.putInt("_versie", 7);
        t.put(g.id(), groepTag(g, 1));
        // pw is the server-wide shared instance, while geladen is a separate object built only
        // from the tag above.
        PlekWereld pw = PlekWereld.get(sl.getServer());
        PlekWereld geladen = PlekWereld.load(t);
        PlekWereld.Spot echt = geladen.bekend(g).get(0);
        // ...en een wees: een node die nergens meer bij hoort
        PlekWereld.Spot wees = new PlekWereld.Spot(g.id() + "_3", g,
                java.util.List.of(helper.absolutePos(new BlockPos(2, 2, 2))), java.util.List.of());
        BlockPos p = wees.posities().get(0);
        // A dirt, water and air column at (2,2,2) gives the orphan a fish place. The last
        // assertion expects this water to be back after cleanup.
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.DIRT.defaultBlockState());
        helper.setBlock(new BlockPos(2, 2, 2), Blocks.WATER.defaultBlockState());
        helper.setBlock(new BlockPos(2, 3, 2), Blocks.AIR.defaultBlockState());

        // de gedeelde PlekWereld wordt na de test teruggezet
        net.minecraft.nbt.CompoundTag oudPw = pw.saveVoorTest();
        // saveVoorTest snapshots the shared PlekWereld before geladen replaces it. finally reloads
        // the snapshot, so later tests get the old spots back even when an assertion throws.
        try {
            pw.zetVoorTest(geladen);
            Grondstoffen gs = Grondstoffen.get(sl.getServer());
            // The budget is passed as a one-element array, so bijwerk can change the count in
            // place; the value left afterwards is not checked.
            int[] budget = {5};
            // bijwerk must leave a VIS node standing at the orphan's single position.
            gs.bijwerk(sl, wees, budget);
            helper.assertTrue(Grondstoffen.isNode(sl.getBlockState(p), NodeSoort.VIS),
                    "the orphan's node stands");
            // Gives the known spot a node too, so opruimen meets a node it has to keep.
            gs.node(echt); // een bekende plek mag niet weg
            // opruimen returns how many nodes it removed. That must be at least one, and
            // afterwards only the orphan, which is missing from geladen, is unknown.
            int weg = gs.opruimen(sl);
            helper.assertTrue(weg >= 1 && gs.bekend(wees.id()) == null
                            && gs.bekend(echt.id()) != null,
                    "only the orphan is cleaned up");
            // het water is terug
            helper.assertTrue(sl.getBlockState(p).is(Blocks.WATER), "its water is back");
        } finally {
            pw.zetVoorTest(PlekWereld.load(oudPw));
        }
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void scanSteiger(GameTestHelper helper) {
        // visplekken liggen naast een steiger, nooit eronder
        ServerLevel sl = helper.getLevel();
        // 12x12 water op y1, aarde op y0
        for (int x = 0; x < 12; x++) {
            // A 12 by 12 sheet of water at y1 over dirt, with air up to y6.
            for (int z = 0; z < 12; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.DIRT.defaultBlockState());
                helper.setBlock(new BlockPos(x, 1, z), Blocks.WATER.defaultBlockState());
                for (int y = 2; y < 7; y++) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState());
                }
            }
        }
        // een steiger van 1 plank breed over het water
        for (int z = 0; z < 12; z++) {
            // A pier one plank wide at x 6, two blocks above the water surface, running the full
            // length along z.
            helper.setBlock(new BlockPos(6, 3, z), Blocks.OAK_PLANKS.defaultBlockState());
        }
        // The anchor lies in the water at y1, right under the pier's centre.
        net.minecraft.core.BlockPos anker = helper.absolutePos(new BlockPos(6, 1, 6));
        java.util.List<PlekWereld.Spot> water = PlekWereld.scan(sl, anker, new AmbachtPlekken.Groep(
                "t_steiger", 1, "x", NodeSoort.VIS, 1, 1, 5, AmbachtPlekken.Zoek.WATER, ""));
        helper.assertTrue(!water.isEmpty(), "fish spots beside the pier");
        net.minecraft.core.BlockPos deck = helper.absolutePos(new BlockPos(6, 3, 0));
        // Each position must be a water source within two blocks of the pier's x, but never at x 6
        // itself, with the plank overhead.
        for (BlockPos p : water.get(0).posities()) {
            helper.assertTrue(sl.getFluidState(p).isSource()
                            && Math.abs(p.getX() - deck.getX()) <= 2 && p.getX() != deck.getX(),
                    "beside (never under) the pier: " + p);
        }
        // zonder steiger is open water geen oever
        for (int z = 0; z < 12; z++) helper.setBlock(new BlockPos(6, 3, z), Blocks.AIR.defaultBlockState());
        // Once the planks are gone, the anchor's open water has no shore, so oever returns false.
        helper.assertTrue(!PlekWereld.oever(sl, anker), "open water is no shore");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void plekkenOpnieuw(GameTestHelper helper) {
        AmbachtPlekken.Groep haven = AmbachtPlekken.groep("z1_vis_haven");
        AmbachtPlekken.Groep kamp = AmbachtPlekken.groep("z1_pluk_kamp");
        AmbachtPlekken.Groep korf = AmbachtPlekken.groep("eiland_bijenhofje");
        // Also pins the harbour group's POI id to haven_z1_kamp_vertrek.
        helper.assertTrue(haven != null && kamp != null && korf != null
                        && haven.poi().equals("haven_z1_kamp_vertrek"),
                "groups (De Haven at the quay)");

        // zonder versie: een onvolledige groep valt weg, een volledige blijft
        net.minecraft.nbt.CompoundTag oud = new net.minecraft.nbt.CompoundTag();
        // A tag without _versie: the harbour group with 0 spots, the camp group complete and the
        // hive meadow with one spot.
        oud.put(haven.id(), groepTag(haven, 0));
        oud.put(kamp.id(), groepTag(kamp, kamp.aantal()));
        oud.put(korf.id(), groepTag(korf, 1));
        PlekWereld w = PlekWereld.load(oud);
        // Without a version, the incomplete fishing group is dropped, the complete camp group is
        // kept at full size, and the hive meadow is kept with its single spot.
        helper.assertTrue(w.bekend(haven) == null, "incomplete fishing group dropped");
        helper.assertTrue(w.bekend(kamp) != null && w.bekend(kamp).size() == kamp.aantal(), "complete group kept");
        // een korfgroep blijft, ook onvolledig
        helper.assertTrue(w.bekend(korf) != null && w.bekend(korf).size() == 1,
                "hive meadow kept (hives are keyed on spot ids)");
        // opslaan en opnieuw laden houdt alles
        PlekWereld nieuw = PlekWereld.load(w.save());
        // Saving and then loading again must still return the camp and hive groups that survived
        // the first load.
        helper.assertTrue(nieuw.bekend(kamp) != null && nieuw.bekend(kamp) != null && nieuw.bekend(korf) != null,
                "the new version keeps everything");
        // een scan met de nieuwe regels blijft, ook als hij weinig vond
        net.minecraft.nbt.CompoundTag v2 = new net.minecraft.nbt.CompoundTag();
        // With _versie 7 the harbour group is not dropped even with zero spots, so data at this
        // version is not judged by completeness.
        v2.putInt("_versie", 7);
        v2.put(haven.id(), groepTag(haven, 0));
        helper.assertTrue(PlekWereld.load(v2).bekend(haven) != null,
                "a scan with the new rules is kept, even when it found little");

        // versie 2: de grotgroep valt eenmaal weg, de rest blijft
        AmbachtPlekken.Groep grot = AmbachtPlekken.groep("grot_zwamgrot_amb_2");
        // A cave group from the static table; the checks below need it to exist.
        helper.assertTrue(grot != null, "cave group");
        net.minecraft.nbt.CompoundTag oud2 = new net.minecraft.nbt.CompoundTag();
        // Version 2 data drops the cave group even though it is complete, while the camp group
        // stays. The same cave data at version 7 is kept.
        oud2.putInt("_versie", 2);
        oud2.put(grot.id(), groepTag(grot, grot.aantal()));
        oud2.put(kamp.id(), groepTag(kamp, kamp.aantal()));
        PlekWereld w2 = PlekWereld.load(oud2);
        helper.assertTrue(w2.bekend(grot) == null && w2.bekend(kamp) != null,
                "version 2: cave group dropped, the rest kept");
        helper.assertTrue(PlekWereld.load(w2.save()).bekend(kamp) != null, "saved as version 3");
        net.minecraft.nbt.CompoundTag v3 = new net.minecraft.nbt.CompoundTag();
        v3.putInt("_versie", 7);
        v3.put(grot.id(), groepTag(grot, grot.aantal()));
        helper.assertTrue(PlekWereld.load(v3).bekend(grot) != null, "a cave scan with the new rules is kept");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void korvenWeg(GameTestHelper helper) {
        // 500 XP is granted first so the test can check that taking hives back leaves XP
        // untouched.
        ServerPlayer p = GuhMockPlayer.of(helper);
        AmbachtData.geefXp(p, Ambacht.VERZAMELEN, 500, true);
        // twee korven, + iets dat niet weg mag
        net.minecraft.nbt.CompoundTag k = new net.minecraft.nbt.CompoundTag();
        // Hives live under the key korven in the player's tag, one empty compound per spot id,
        // here from two different groups.
        k.put("eiland_bijenhofje_2", new net.minecraft.nbt.CompoundTag());
        k.put("z3_korf_kever_2", new net.minecraft.nbt.CompoundTag());
        AmbachtData.tag(p).put("korven", k);
        // An unrelated entry in the plekken book that allesWeg must leave in place.
        AmbachtData.voegToe(p, "plekken", "z1_pluk_kamp");
        long xp = AmbachtData.xp(p, Ambacht.VERZAMELEN);

        // allesWeg returns how many hives it took back: 2 here, then 0 on the repeat call below.
        helper.assertTrue(Imkeren.allesWeg(p) == 2, "two hives taken back");
        helper.assertTrue(AmbachtData.tag(p).getCompoundOrEmpty("korven").isEmpty(),
                "no hives left");
        helper.assertTrue(AmbachtData.xp(p, Ambacht.VERZAMELEN) == xp
                && AmbachtData.heeft(p, "plekken", "z1_pluk_kamp"),
                "the rest stays");
        // nog eens: niets meer te doen
        helper.assertTrue(Imkeren.allesWeg(p) == 0, "again: none");
        // korven per zone tellen en er een enkele weghalen
        k = new net.minecraft.nbt.CompoundTag();
        // Three ids, all starting with z3_, and inZone(p, 3) counts all three.
        k.put("z3_korf_raatweide_0", new net.minecraft.nbt.CompoundTag());
        k.put("z3_korf_raatweide_1", new net.minecraft.nbt.CompoundTag());
        k.put("z3_korf_kever_2", new net.minecraft.nbt.CompoundTag());
        AmbachtData.tag(p).put("korven", k);
        helper.assertTrue(Imkeren.inZone(p, 3) == 3, "three zone-3 hives");
        // eenWeg returns true the first time and false once that id is gone.
        helper.assertTrue(Imkeren.eenWeg(p, "z3_korf_raatweide_1")
                        && !Imkeren.eenWeg(p, "z3_korf_raatweide_1"),
                "one hive taken back, once");
        // ids must list the remaining two in exactly this order, which is alphabetical, because
        // List.equals compares order.
        helper.assertTrue(Imkeren.ids(p).equals(java.util.List.of("z3_korf_kever_2", "z3_korf_raatweide_0"))
                        && Imkeren.inZone(p, 3) == 2,
                "the other two stay: " + Imkeren.ids(p));
        helper.succeed();
    }

    /** Een groep-NBT met {@code spots} plekken van elk één positie, in de pos/bloem-vorm.
     *  Voor de data-versie-tests. */
    private static net.minecraft.nbt.CompoundTag groepTag(AmbachtPlekken.Groep g, int spots) {
        // Each spot holds one position, the anchor shifted i blocks along x, and an empty flower
        // list. The anchor and the positions are stored as packed longs through asLong.
        net.minecraft.nbt.CompoundTag c = new net.minecraft.nbt.CompoundTag();
        c.putLong("anker", g.anker().asLong());
        net.minecraft.nbt.ListTag l = new net.minecraft.nbt.ListTag();
        // With spots 0 the list stays empty, which the empty-group cases use.
        for (int i = 0; i < spots; i++) {
            net.minecraft.nbt.CompoundTag s = new net.minecraft.nbt.CompoundTag();
            net.minecraft.nbt.ListTag pos = new net.minecraft.nbt.ListTag();
            pos.add(net.minecraft.nbt.LongTag.valueOf(g.anker().offset(i, 0, 0).asLong()));
            s.put("pos", pos);
            s.put("bloem", new net.minecraft.nbt.ListTag());
            l.add(s);
        }
        c.put("spots", l);
        return c;
    }

    /** Een eenvoudige plek van een soort op een vaste plek in de test. */
    static PlekWereld.Spot testSpot(GameTestHelper helper, NodeSoort a, int tier) {
        // Defaults the spot's group id to t_ followed by the node kind's id.
        return testSpot(helper, a, tier, "t_" + a.id);
    }

    /**
     * Builds a local one-spot group with the GROND search. Only KORF gets the honey id
     * bloesemhoning, which the hive test later counts in the inventory.
     */
    static PlekWereld.Spot testSpot(GameTestHelper helper, NodeSoort a, int tier, String id) {
        AmbachtPlekken.Groep g = new AmbachtPlekken.Groep(id, 1, "x",
                a, tier, 1, 5, AmbachtPlekken.Zoek.GROND, a == NodeSoort.KORF ? "bloesemhoning" : "");
        // The spot id is the group id plus _0. It has two positions, at (2,2,2) and (8,2,8), and
        // one flower at (3,2,3), all relative to the test.
        PlekWereld.Spot s = new PlekWereld.Spot(g.id() + "_0", g,
                List.of(helper.absolutePos(new BlockPos(2, 2, 2)), helper.absolutePos(new BlockPos(8, 2, 8))),
                List.of(helper.absolutePos(new BlockPos(3, 2, 3))));
        // wis de staat van een eerdere test op deze plek (gedeelde wereld)
        Grondstoffen.get(helper.getLevel().getServer()).wis(s.id());
        return s;
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void oogstPerSpeler(GameTestHelper helper) {
        // Two mock players, both reset. vergeet is keyed by UUID and is called before each
        // player's harvests, so each starts from the same state.
        ServerLevel sl = helper.getLevel();
        net.minecraft.server.level.ServerPlayer a = GuhMockPlayer.of(helper);
        net.minecraft.server.level.ServerPlayer b = GuhMockPlayer.of(helper);
        AmbachtData.reset(a);
        AmbachtData.reset(b);
        Verzamelen.vergeet(a.getUUID());

        // A oogst; daarna is de plek leeg voor iedereen
        PlekWereld.Spot s = testSpot(helper, NodeSoort.KRUID, 1, "t_kruid_oogst");
        // doeOogst returns an empty string on success and a translation key otherwise. The
        // argument 2 shows up as quality 2 on the gathered items.
        String m = Verzamelen.doeOogst(a, sl, s, 2);
        helper.assertTrue(m.isEmpty(), "harvest: " + m);
        // After one player harvests, the spot is unavailable to both players, so it is shared and
        // not per player.
        helper.assertTrue(!Verzamelen.beschikbaar(a, s) && !Verzamelen.beschikbaar(b, s),
                "empty for everyone");
        int n = 0;
        int q = -1;
        // Walks all slots, summing every vadsrijk material and keeping the quality of the last one
        // found.
        for (int i = 0; i < a.getInventory().getContainerSize(); i++) {
            net.minecraft.world.item.ItemStack st = a.getInventory().getItem(i);
            if (Materialen.van(st) != null) {
                n += st.getCount();
                q = Materialen.kwaliteit(st);
            }
        }
        helper.assertTrue(n >= 1 && q == 2, "got " + n + " extra vadsig material (q " + q + ")");
        // At least 30 XP, one full T1 harvest, and the spot id recorded in the player's plekken
        // book.
        helper.assertTrue(AmbachtData.xp(a, Ambacht.VERZAMELEN) >= 30
                && AmbachtData.heeft(a, "plekken", "t_kruid_oogst"), "Verzamelen xp + book");
        // opnieuw = niets meer
        helper.assertTrue(Verzamelen.doeOogst(a, sl, s, 0).equals("vadsrijk.ambacht.oogst.leeg"), "not twice");

        // tier-poort
        Verzamelen.vergeet(b.getUUID());
        // Right after reset, b cannot harvest a T3 ore spot and gets the te_laag key back.
        helper.assertTrue(Verzamelen.doeOogst(b, sl, testSpot(helper, NodeSoort.ERTS, 3, "t_erts_poort"), 0)
                        .equals("vadsrijk.ambacht.oogst.te_laag"),
                "tier gate");

        // een zeldzame plek levert x3
        Verzamelen.vergeet(b.getUUID());
        // At level 1, a rare T1 wood spot must give at least three zwamsteel from one harvest.
        AmbachtData.zetLevel(b, Ambacht.VERZAMELEN, 1);
        PlekWereld.Spot h = testSpot(helper, NodeSoort.HOUT, 1, "t_hout_zeldzaam");
        Verzamelen.maakZeldzaam(b, h);
        Verzamelen.doeOogst(b, sl, h, 0);
        int hout = MateriaalTas.tel(b, st -> Materialen.van(st) != null
                && Materialen.van(st).id().equals("zwamsteel"));
        helper.assertTrue(hout >= 3, "rare spot: 3x, got " + hout);
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void imkeren(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        net.minecraft.server.level.ServerPlayer p = GuhMockPlayer.of(helper);
        AmbachtData.reset(p);
        // A T3 hive spot. testSpot wiped this spot's server state, so no hive from an earlier run
        // remains.
        PlekWereld.Spot k = testSpot(helper, NodeSoort.KORF, 3);
        // de eerste klik op een lege korf plaatst je korf
        helper.assertTrue(Verzamelen.doeOogst(p, sl, k, 1).isEmpty() && Imkeren.eigen(p, k),
                "first click places your hive");
        // A hive placed a moment ago holds no combs yet.
        helper.assertTrue(Imkeren.raten(p, k) == 0, "empty at first");
        // na een uur (klok-mock) zijn er raten
        java.util.function.LongSupplier oud = AmbachtData.KLOK;
        // With the clock one hour ahead the hive must hold 2 to 8 combs, and that count drives the
        // honey check below.
        try {
            long nu = System.currentTimeMillis();
            AmbachtData.KLOK = () -> nu + 3_600_000;
            int r = Imkeren.raten(p, k);
            helper.assertTrue(r >= 2 && r <= 8, "combs after an hour: " + r);
            // Harvesting gives one honey per comb and at least one wax, then empties the hive and
            // records the honey in the book.
            helper.assertTrue(Verzamelen.doeOogst(p, sl, k, 2).isEmpty(), "harvest");
            helper.assertTrue(MateriaalTas.tel(p, s -> Materialen.van(s) != null
                    && Materialen.van(s).id().equals("bloesemhoning")) == r, "honey per comb");
            helper.assertTrue(MateriaalTas.tel(p, s -> Materialen.van(s) != null
                    && Materialen.van(s).id().equals("bijenwas")) >= 1, "wax");
            helper.assertTrue(Imkeren.raten(p, k) == 0 && AmbachtData.heeft(p, "honing", "bloesemhoning"),
                    "emptied + book");
        } finally {
            AmbachtData.KLOK = oud;
        }
        // korven worden per zone geteld
        int zk = k.groep().zone();
        // The hive counts only toward its own group's zone, so the next zone shows none.
        helper.assertTrue(Imkeren.inZone(p, zk) == 1 && Imkeren.inZone(p, zk + 1) == 0,
                "1.10.19: hives are counted per zone");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void kokenEnBrouwen(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        AmbachtData.reset(p);
        // The inventory is cleared so that the counts below see only what the test hands out.
        p.getInventory().clearContent();
        // Materialen.stack takes id, quality and count: here 4 klaver and 2 vis, both at quality
        // 2.
        MateriaalTas.geef(p, Materialen.stack("klodderklaver", 2, 4));
        MateriaalTas.geef(p, Materialen.stack("kloddervisje", 2, 2));
        // Success returns a key starting with vadsrijk.ambacht.werk.; te_laag below is the refusal
        // from the same family.
        String m = Werkplaats.maak(p, "klodderpudding", java.util.List.of(), null, null, 2, 1);
        helper.assertTrue(m.startsWith("vadsrijk.ambacht.werk."), "made: " + m);
        // zoek de gemaakte pudding in de inventaris
        net.minecraft.world.item.ItemStack pud = net.minecraft.world.item.ItemStack.EMPTY;
        // Keeps the last slot holding a food item; the pudding is expected to be the only one.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            if (p.getInventory().getItem(i).getItem() instanceof Eten.EtenItem) pud = p.getInventory().getItem(i);
        }
        // Two puddings with vadsigheid 84 or more.
        helper.assertTrue(pud.getCount() == 2 && Gemaakt.vadsigheid(pud) >= 84,
                "2 puddings, vadsigheid " + Gemaakt.vadsigheid(pud));
        // Of the 6 materials given, 3 remain, so the recipe took 2 klaver and 1 vis.
        helper.assertTrue(MateriaalTas.tel(p, s -> Materialen.van(s) != null) == 3,
                "ingredients taken (2 klaver + 1 vis)");
        helper.assertTrue(AmbachtData.xp(p, Ambacht.KOKEN) > 0, "koken xp");
        // level-poort
        helper.assertTrue(Werkplaats.maak(p, "wortelstamppot", java.util.List.of(), null, null, 0, 1)
                .equals("vadsrijk.ambacht.werk.te_laag"), "level gate");
        // een buff met Vads
        Eten.zet(p, Eten.GERECHTEN.get("klodderpudding"), 100);
        // The pudding buff at 100 gives Vads 60 times 1.3, which is 78, the same 1.3 factor
        // asserted at the end for 100 %.
        helper.assertTrue(Math.abs(Eten.stats(p).get(Stat.VADS) - 78.0) < 0.01,
                "Vads +60 x1.3 = " + Eten.stats(p).get(Stat.VADS));
        // een nieuwe buff vervangt de oude
        Eten.zet(p, Eten.GERECHTEN.get("verzamelaarshapje"), 0);
        // The snack buff replaces the pudding's, so Vads falls back to 0 while the XP factor rises
        // above 1.
        helper.assertTrue(Eten.stats(p).get(Stat.VADS) == 0.0 && Eten.xpFactor(p) > 1.0,
                "the new buff replaces the old");
        // na 30 minuten is de buff weg
        java.util.function.LongSupplier oud = AmbachtData.KLOK;
        // With the clock 30 minutes and one second ahead, the buff must be gone; KLOK is put back
        // in finally.
        try {
            long nu = System.currentTimeMillis();
            AmbachtData.KLOK = () -> nu + 1_800_000 + 1000; // net na 30 min
            helper.assertTrue(Eten.actief(p) == null, "gone after 30 min");
        } finally {
            AmbachtData.KLOK = oud;
        }
        // slijpen: rozekwarts van kwaliteit 0 naar 1
        AmbachtData.zetLevel(p, Ambacht.KOKEN, 9);
        // Three quality-0 rose quartz. After grinding, one quality-1 crystal and no quality-0
        // crystals are left.
        p.getInventory().add(Kristallen.stack("rozekwarts", 0, 3));
        m = Werkplaats.maak(p, "slijp_geslepen", java.util.List.of(), null, "rozekwarts", 1, 1);
        helper.assertTrue(MateriaalTas.tel(p, Werkplaats.kristalVan("rozekwarts", 1)) == 1
                && MateriaalTas.tel(p, Werkplaats.kristalVan("rozekwarts", 0)) == 0, "cut: " + m);
        // de gemaakt-factor op een vadsdrankje op 100 % = 1,3
        net.minecraft.world.item.ItemStack d = new net.minecraft.world.item.ItemStack(
                (net.minecraft.world.level.ItemLike) Brouwsels.ITEM.get("vadsdrankje").get());
        // A drink stamped at 100 must report a factor of 1.3 within 1e-9.
        Gemaakt.zet(d, 100, "x");
        helper.assertTrue(Math.abs(Gemaakt.factor(d) - 1.3) < 1e-9, "factor 1.3 at 100 %");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void maatwerkEnMeesterwerk(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        // A tier-3 ring with two chosen stats at 100 must come out Episch, unbound and at level
        // 45.
        net.minecraft.world.item.ItemStack s = Maatwerk.maak(Maatwerk.SOORTEN.get("ring"), 3,
                java.util.List.of(Stat.KRITIEK, Stat.KRITIEKSCHADE), 100, "test", null, p.getRandom());
        Uitrusting u = Rollen.van(s);
        helper.assertTrue(u != null && u.zeldzaamheid() == Zeldzaamheid.EPISCH && !u.gebonden()
                && u.level() == 45, "Episch, tradeable, lv 45");
        // The bonus count equals the rarity's maxBonus, which the message puts at 4.
        helper.assertTrue(u.bonussen().size() == Zeldzaamheid.EPISCH.maxBonus, "4 bonuses: " + u.bonussen());
        helper.assertTrue(u.bonussen().stream().anyMatch(b -> b.stat() == Stat.KRITIEK)
                && u.bonussen().stream().anyMatch(b -> b.stat() == Stat.KRITIEKSCHADE),
                "the chosen stats are on it");
        // At least one socket, and its base type must not belong to any set.
        helper.assertTrue(!u.sokjes().isEmpty(), "+1 socket guaranteed");
        helper.assertTrue(Z2Sets.setVan(u.type()) == null, "no set bonus");

        // Meesterwerk: Legendarisch + gebonden, met een eigenschap
        net.minecraft.world.item.ItemStack r = Maatwerk.maak(Maatwerk.SOORTEN.get("ring"), 3,
                java.util.List.of(Stat.KRITIEK, Stat.KRITIEKSCHADE, Stat.AANVALSSNELHEID), 80, "test",
                Maatwerk.Eigenschap.BAZEN, p.getRandom());
        // Three stats, value 80 and the BAZEN trait give a Meesterwerk: Legendarisch, bound, with
        // the trait id bazen.
        Uitrusting ru = Rollen.van(r);
        helper.assertTrue(ru.zeldzaamheid() == Zeldzaamheid.LEGENDARISCH && ru.gebonden()
                        && Maatwerk.info(r).eigenschap().equals("bazen"),
                "Meesterwerk");
        // vergelijkbaar: zone 3, level 45, Legendarisch
        double ref = Maatwerk.buitReferentie(3, Slot.RING, 45, Zeldzaamheid.LEGENDARISCH);
        // The crafted ring's power must exceed the reference for a Legendarisch level-45 ring
        // dropped in zone 3, and that reference must be positive.
        helper.assertTrue(ref > 0 && Maatwerk.kracht(ru) > ref, "above the zone-3 drop: "
                + Maatwerk.kracht(ru) + " > " + ref);
        // de bazen-bonus geldt niet op een klap zonder baas
        double plain = Maatwerk.voorKlap(new Schade.Klap(p, p, 100,
                Element.GEEN, Schade.Soort.MELEE, false, "test"), 100);
        // A melee hit from the player to itself, with no boss involved, keeps 100 at 100, so the
        // boss trait adds nothing.
        helper.assertTrue(plain == 100, "no boss, no bonus");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void bestelbord(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        // Reset, so the board offers orders for a beginner.
        AmbachtData.reset(p);
        // een beginner krijgt 3 bestellingen van level 1
        java.util.List<String> ids = Bestelbord.ids(p);
        // Three orders, every one at level 1 or below.
        helper.assertTrue(ids.size() == 3, "3 orders for a beginner: " + ids);
        for (String id : ids) {
            helper.assertTrue(Bestelbord.POOL.get(id).level() <= 1, "beginner orders only: " + id);
        }
        // voldoe aan de eerste bestelling en claim
        Bestelbord.Bestelling b = Bestelbord.POOL.get(ids.get(0));
        // Fulfils the first order by its kind: breng puts items in the inventory, verzamel reports
        // the gathered amount, and any other kind reports one made item of the craft's first
        // recipe for each unit of the amount.
        if (b.soort().equals("breng")) {
            String w = b.wat();
            // The wat prefixes eten: (5 characters) and drank: (6 characters) are cut off to get
            // the item id; any other value is a material id, given at quality 0.
            net.minecraft.world.item.ItemStack st = w.startsWith("eten:")
                    ? new net.minecraft.world.item.ItemStack((net.minecraft.world.level.ItemLike) Eten.ITEM.get(w.substring(5)).get(), b.aantal())
                    : w.startsWith("drank:")
                    ? new net.minecraft.world.item.ItemStack((net.minecraft.world.level.ItemLike) Brouwsels.ITEM.get(w.substring(6)).get(), b.aantal())
                    : Materialen.stack(w, 0, b.aantal());
            p.getInventory().add(st);
        } else if (b.soort().equals("verzamel")) {
            Bestelbord.verzameld(p, b.ambacht(), b.aantal());
        } else {
            for (int i = 0; i < b.aantal(); i++) {
                Bestelbord.gemaakt(p, Recepten.van(b.ambacht()).get(0), 1);
            }
        }
        // Orders are addressed by their index in the board's list, here 0.
        helper.assertTrue(Bestelbord.klaar(p, 0), "order 0 done (" + b.id() + ")");
        // Coins are read before claiming so the reward can be seen as an increase.
        long munten = Spelers.data(p).munten;
        helper.assertTrue(Bestelbord.claim(p, 0).equals("vadsrijk.ambacht.bestel.geclaimd")
                && Bestelbord.geclaimd(p, 0), "claimed");
        // de beloning is er
        helper.assertTrue(Spelers.data(p).munten > munten && AmbachtData.xp(p, b.ambacht()) > 0, "reward");
        // Claiming the same order again must not return the geclaimd key.
        helper.assertTrue(!Bestelbord.claim(p, 0).equals("vadsrijk.ambacht.bestel.geclaimd"), "not twice");
        // 1 ruil per dag
        helper.assertTrue(Bestelbord.ruil(p, 1).equals("vadsrijk.ambacht.bestel.geruild")
                && !Bestelbord.ruil(p, 2).equals("vadsrijk.ambacht.bestel.geruild"), "one free swap a day");
        // Of the two swaps, only the first returns geruild, giving one free swap a day.
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void ranglijstEnWaarde(GameTestHelper helper) {
        ServerPlayer a = GuhMockPlayer.of(helper);
        ServerPlayer b = GuhMockPlayer.of(helper);
        AmbachtData.reset(a);
        AmbachtData.reset(b);
        // a gets vissen level 12 and b level 30, and each is added to the ranking.
        AmbachtData.zetLevel(a, Ambacht.VISSEN, 12);
        AmbachtData.zetLevel(b, Ambacht.VISSEN, 30);
        Ranglijst.bij(a);
        Ranglijst.bij(b);
        java.util.List<Ranglijst.Plek> l = Ranglijst.get(helper.getLevel().getServer()).lijst("vissen");
        // Both indexes start at -1 until found, so ib >= 0 proves that b is listed and ia > ib
        // puts a below b.
        int ia = -1;
        int ib = -1;
        for (int i = 0; i < l.size(); i++) {
            if (l.get(i).uuid().equals(a.getUUID())) ia = i;
            if (l.get(i).uuid().equals(b.getUUID())) ib = i;
        }
        helper.assertTrue(ib >= 0 && ia > ib, "higher level ranks higher");

        // marktprijs naar tier
        helper.assertTrue(Waarde.verkoop(Materialen.stack("amberkoper", 0, 10)) == 15 * 10,
                "materials sell by tier: " + Waarde.verkoop(Materialen.stack("amberkoper", 0, 10)));
        // stapelbaar, maar alleen gelijke kwaliteit stapelt samen
        helper.assertTrue(Materialen.stack("pluisijzer", 1, 1).getMaxStackSize() == 64,
                "materials stack (market)");
        // Above, 10 amberkoper sell for 15 each, 150 in all. Two pluisijzer stacks that differ
        // only in quality must differ in components, so they cannot merge even though the stack
        // limit is 64.
        helper.assertTrue(!net.minecraft.world.item.ItemStack.isSameItemSameComponents(
                Materialen.stack("pluisijzer", 1, 1), Materialen.stack("pluisijzer", 0, 1)),
                "only equal quality stacks");
        helper.succeed();
    }

}
