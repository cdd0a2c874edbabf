/*
 * Game tests that run Grondstoffen.bijwerk on a flat test field and then check both the world
 * blocks and the stored node state. Most tests follow the same order: build the field with veld,
 * create a spot with spot (which also wipes any stored state for that id), call bijwerk with a
 * fresh budget, then read the world with getBlockState and the stored node with node. Harvest
 * tests go through Verzamelen, using mock players whose AmbachtData is reset first. The reload
 * test runs the state through Grondstoffen.rondje while the group is temporarily in
 * AmbachtPlekken.GROEPEN. The last three tests check blocks, states and chances only, with no
 * field built.
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * GameTests voor de wereldgrondstofblokken: plaatsen, hun staat en oorspronkelijke blok
 * opslaan en herstellen, leeg-en-terug-groeien, de gedeelde-oogst-wereldkant, level-poort,
 * herlaadgedrag (de staat overleeft een terugkeer, een onbekende groep wordt een wees),
 * de nooit-bouwsels-wet, verplaatsen-herstelt-het-oude-blok en de vangstkansen.
 */
public class VadsrijkGrondstofGameTests {

    private static final String BATCH = "vadsrijk_grondstof";

    /** Maakt een veld van 12x12: steen op y0, de gevraagde vloer op y1, lucht daarboven. */
    private static void veld(GameTestHelper helper, Block vloer) {
        // Covers relative x and z from 0 to 11. Repeated calls within one test rebuild the whole
        // field, so a node block left in the floor from an earlier section is overwritten.
        for (int x = 0; x < 12; x++) {
            for (int z = 0; z < 12; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE.defaultBlockState());
                helper.setBlock(new BlockPos(x, 1, z), vloer.defaultBlockState());
                // Layers y2 to y4 are cleared to air, which also removes bushes, chests or plants
                // that an earlier section of the same test placed at y2.
                for (int y = 2; y <= 4; y++) helper.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState());
            }
        }
    }

    /**
     * Een spot op de gegeven relatieve posities, met een eigen groep. De opgeslagen staat
     * van de spot wordt eerst gewist.
     */
    private static PlekWereld.Spot spot(GameTestHelper helper, String id, NodeSoort s, int tier,
                                        BlockPos... rel) {
        // Each spot gets its own group named by the id, with the requested kind and tier and that
        // kind's s.zoek value; the other arguments are the same for every test spot.
        AmbachtPlekken.Groep g = new AmbachtPlekken.Groep(id, 1, "x", s, tier, 1, 5, s.zoek, "");
        List<BlockPos> pos = new ArrayList<>();
        // Callers pass positions relative to the test structure; the spot holds absolute world
        // positions, because bijwerk and the world lookups work with those.
        for (BlockPos r : rel) pos.add(helper.absolutePos(r));
        // The spot id is the group id plus "_0", and the asserts later look the node up by this
        // id.
        PlekWereld.Spot spot = new PlekWereld.Spot(id + "_0", g, List.copyOf(pos), List.of());
        // Verse staat: wist wat eerder voor dit id is opgeslagen.
        Grondstoffen.get(helper.getLevel().getServer()).wis(spot.id());
        return spot;
    }

    /**
     * Returns the per-server Grondstoffen instance, which is the same object that spot wipes.
     */
    private static Grondstoffen gs(GameTestHelper helper) {
        return Grondstoffen.get(helper.getLevel().getServer());
    }

    /** Het standaard-budget voor aanleg in tests. */
    private static int[] budget() {
        // A new one-element array is made on every call, so whatever bijwerk does to one array
        // never changes the budget of a later call.
        return new int[]{48};
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void plaatsen(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        Grondstoffen g = gs(helper);
        veld(helper, Blocks.STONE);
        PlekWereld.Spot erts = spot(helper, "t_gs_erts", NodeSoort.ERTS, 2, new BlockPos(2, 2, 2));
        // The ore vein goes into the floor one block below the spot position (2,2,2), which is why
        // the check below reads (2,1,2) and expects the stone floor as the stored original.
        g.bijwerk(sl, erts, budget());
        BlockPos e = helper.absolutePos(new BlockPos(2, 1, 2));
        BlockState st = sl.getBlockState(e);
        helper.assertTrue(Grondstoffen.isNode(st, NodeSoort.ERTS)
                        && st.getValue(GrondstofBlok.VOL) && st.getValue(GrondstofBlok.TIER) == 2,
                "ore vein in the floor, full, tier 2: " + st);
        helper.assertTrue(e.equals(g.node(erts).pos()) && g.node(erts).oud().is(Blocks.STONE),
                "position + original stone stored");

        // Kruid op gras: struik erop, gras vervangen, kruidstaat + oorspronkelijk kortgras opgeslagen.
        veld(helper, Blocks.GRASS_BLOCK);
        // Short grass is placed at the spot itself, so the bush replaces it and the stored
        // original must be short grass rather than the grass floor.
        helper.setBlock(new BlockPos(5, 2, 5), Blocks.SHORT_GRASS.defaultBlockState());
        PlekWereld.Spot kruid = spot(helper, "t_gs_kruid", NodeSoort.KRUID, 1, new BlockPos(5, 2, 5));
        g.bijwerk(sl, kruid, budget());
        helper.assertTrue(Grondstoffen.isNode(sl.getBlockState(helper.absolutePos(new BlockPos(5, 2, 5))),
                NodeSoort.KRUID), "a bush on the grass");
        helper.assertTrue(g.node(kruid).oud().is(Blocks.SHORT_GRASS),
                "original short grass stored: " + g.node(kruid).oud());

        // Vissen: de plek in de vijver staat waterlogged in het water.
        for (int x = 3; x < 9; x++) for (int z = 3; z < 9; z++)
            helper.setBlock(new BlockPos(x, 1, z), Blocks.WATER.defaultBlockState());
        // The fishing spot sits at y1, inside the 6x6 pond, rather than on top of it. The assert
        // therefore also checks that a water source remains at that position.
        PlekWereld.Spot vis = spot(helper, "t_gs_vis", NodeSoort.VIS, 1, new BlockPos(6, 1, 6));
        g.bijwerk(sl, vis, budget());
        BlockState v = sl.getBlockState(helper.absolutePos(new BlockPos(6, 1, 6)));
        helper.assertTrue(Grondstoffen.isNode(v, NodeSoort.VIS) && v.getValue(GrondstofBlok.WATERLOGGED)
                        && sl.getFluidState(helper.absolutePos(new BlockPos(6, 1, 6))).isSource(),
                "fishing spot waterlogged in the pond");
        helper.assertTrue(g.node(vis).oud().is(Blocks.WATER), "original water stored");

        // Geen budget: de spot wacht (geen blok, geen positie).
        PlekWereld.Spot later = spot(helper, "t_gs_later", NodeSoort.KRUID, 1, new BlockPos(1, 2, 10));
        // A zero budget must leave the node without a position and the world untouched, so the
        // spot is retried on a later call.
        g.bijwerk(sl, later, new int[]{0});
        helper.assertTrue(g.node(later).pos() == null
                        && sl.getBlockState(helper.absolutePos(new BlockPos(1, 2, 10))).isAir(),
                "no budget: waits");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void oogstLeegEnTerug(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        Grondstoffen g = gs(helper);
        veld(helper, Blocks.STONE);
        // Two candidate positions, so that a regrowing node can move to the other one.
        PlekWereld.Spot s = spot(helper, "t_gs_ronde", NodeSoort.ERTS, 1,
                new BlockPos(2, 2, 2), new BlockPos(8, 2, 8));
        g.bijwerk(sl, s, budget());
        BlockPos waar = g.node(s).pos();
        helper.assertTrue(waar != null, "placed");

        ServerPlayer a = GuhMockPlayer.of(helper);
        AmbachtData.reset(a);
        // Game time is read before the harvest; subtracting it from the node's klaar gives the
        // length of the empty period.
        long nu = sl.getGameTime();
        // doeOogst returns an empty string on success. Failures return a translation key, as the
        // shared and level tests show.
        helper.assertTrue(Verzamelen.doeOogst(a, sl, s, 1).isEmpty(), "harvest");
        helper.assertTrue(!sl.getBlockState(waar).getValue(GrondstofBlok.VOL) && !g.vol(sl, s),
                "empty block after the harvest");
        long klaar = g.node(s).klaar() - nu;
        // In ticks, at 20 ticks per second: 1200 to 2400 ticks is 60 to 120 seconds.
        helper.assertTrue(klaar >= 1200 && klaar <= 2400, "empty 60-120 s: " + klaar);

        // Nog even leeg: de aanleg verzet niets.
        g.bijwerk(sl, s, budget());
        helper.assertTrue(waar.equals(g.node(s).pos()) && !sl.getBlockState(waar).getValue(GrondstofBlok.VOL),
                "still empty before its time");

        // De tijd is om: het knooppunt verhuist naar het andere vaste en wordt weer gevuld.
        g.zetKlaar(s, nu - 1);
        g.bijwerk(sl, s, budget());
        BlockPos nieuw = g.node(s).pos();
        helper.assertTrue(nieuw != null && !nieuw.equals(waar), "moved to its other position: " + nieuw);
        helper.assertTrue(sl.getBlockState(nieuw).getValue(GrondstofBlok.VOL), "full again");
        // Moving away restores the stored original at the old position; here that is the stone
        // floor.
        helper.assertTrue(sl.getBlockState(waar).is(Blocks.STONE),
                "the old position got its stone back: " + sl.getBlockState(waar));
        helper.assertTrue(g.node(s).oud().is(Blocks.STONE), "the new original is stored");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void gedeeld(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        Grondstoffen g = gs(helper);
        veld(helper, Blocks.GRASS_BLOCK);
        PlekWereld.Spot s = spot(helper, "t_gs_samen", NodeSoort.KRUID, 1, new BlockPos(3, 2, 3));
        g.bijwerk(sl, s, budget());

        ServerPlayer a = GuhMockPlayer.of(helper);
        ServerPlayer b = GuhMockPlayer.of(helper);
        AmbachtData.reset(a);
        AmbachtData.reset(b);
        helper.assertTrue(Verzamelen.beschikbaar(a, s) && Verzamelen.beschikbaar(b, s),
                "full for both");
        // Both players must be given the same world position, because the node is one shared
        // block.
        helper.assertTrue(Verzamelen.positie(a, s).equals(Verzamelen.positie(b, s)),
                "the same block for both");

        // A's harvest empties the node for everyone, so B's attempt below fails with the empty
        // key.
        helper.assertTrue(Verzamelen.doeOogst(a, sl, s, 0).isEmpty(), "A harvests");
        helper.assertTrue(!Verzamelen.beschikbaar(b, s), "B sees it empty");
        helper.assertTrue(Verzamelen.doeOogst(b, sl, s, 0).equals("vadsrijk.ambacht.oogst.leeg"),
                "B cannot harvest it");
        // De wereldkant: het blok is voor iedereen leeg.
        helper.assertTrue(!sl.getBlockState(g.node(s).pos()).getValue(GrondstofBlok.VOL),
                "the world block is empty for everyone");

        // Zeldzaam maken door A geldt ook voor B.
        Verzamelen.maakZeldzaam(a, s);
        helper.assertTrue(Verzamelen.zeldzaam(b, s) && Verzamelen.beschikbaar(b, s),
                "rare + full for B too");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void levelPoort(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        Grondstoffen g = gs(helper);
        veld(helper, Blocks.STONE);
        PlekWereld.Spot s = spot(helper, "t_gs_poort", NodeSoort.ERTS, 3, new BlockPos(4, 2, 4));
        g.bijwerk(sl, s, budget());

        ServerPlayer p = GuhMockPlayer.of(helper);
        AmbachtData.reset(p);
        // After reset the player is at the level the message calls level 1, below the tier 3
        // requirement. The refusal must not empty the node.
        helper.assertTrue(Verzamelen.doeOogst(p, sl, s, 0).equals("vadsrijk.ambacht.oogst.te_laag"),
                "level 1 at a T3 vein: too low");
        helper.assertTrue(g.vol(sl, s) && sl.getBlockState(g.node(s).pos()).getValue(GrondstofBlok.VOL),
                "still full");

        // Raising the level to exactly what AmbachtXp.tierLevel(3) returns must be enough to
        // harvest.
        AmbachtData.zetLevel(p, Ambacht.VERZAMELEN, AmbachtXp.tierLevel(3));
        helper.assertTrue(Verzamelen.doeOogst(p, sl, s, 0).isEmpty(), "at the T3 level: harvested");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void herladen(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        Grondstoffen g = gs(helper);
        veld(helper, Blocks.STONE);
        PlekWereld.Spot s = spot(helper, "t_gs_herlaad", NodeSoort.ERTS, 1, new BlockPos(5, 2, 5));
        g.bijwerk(sl, s, budget());
        ServerPlayer p = GuhMockPlayer.of(helper);
        AmbachtData.reset(p);
        helper.assertTrue(Verzamelen.doeOogst(p, sl, s, 0).isEmpty(), "harvest");

        // Herladen met de groep in de lijst: staat en positie overleven, het blok blijft leeg.
        AmbachtPlekken.GROEPEN.add(s.groep());
        Grondstoffen r;
        try {
            r = Grondstoffen.rondje(g);
        } finally {
            AmbachtPlekken.GROEPEN.remove(s.groep());
        }
        // bekend looks a node up by spot id in the reloaded instance; the asserts compare
        // position, original, timer and rare flag with the node from before the reload.
        Grondstoffen.Node n = r.bekend(s.id());
        Grondstoffen.Node o = g.node(s);
        helper.assertTrue(n != null && o.pos().equals(n.pos()) && n.oud().is(Blocks.STONE)
                        && n.klaar() == o.klaar() && n.zeldzaam() == o.zeldzaam(),
                "the state survives a save/load");
        helper.assertTrue(Grondstoffen.isNode(sl.getBlockState(n.pos()), NodeSoort.ERTS)
                        && !sl.getBlockState(n.pos()).getValue(GrondstofBlok.VOL),
                "the empty block is still there");
        // Nog even leeg: er gebeurt niets.
        r.bijwerk(sl, s, budget());
        helper.assertTrue(!sl.getBlockState(n.pos()).getValue(GrondstofBlok.VOL),
                "loaded again before its time: still empty");
        // The timer is changed on r, the reloaded instance, so regrowth happens from the state
        // that was carried over.
        r.zetKlaar(s, sl.getGameTime() - 1);
        r.bijwerk(sl, s, budget());
        helper.assertTrue(sl.getBlockState(n.pos()).getValue(GrondstofBlok.VOL),
                "loaded again after its time: full from the saved timer");

        // Een groep die niet meer in de lijst staat, wordt bewaard als wees.
        Grondstoffen w = Grondstoffen.rondje(r);
        helper.assertTrue(w.bekend(s.id()) == null && w.wezen() == r.wezen() + 1,
                "unknown group: an orphan to restore");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void nooitBouwsels(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        Grondstoffen g = gs(helper);
        veld(helper, Blocks.GRASS_BLOCK);
        // Een bouwsel op de eerste positie en planken onder de tweede: de aanleg slaat beide
        // over en kiest het vrije gras.
        helper.setBlock(new BlockPos(2, 2, 2), Blocks.CHEST.defaultBlockState());
        helper.setBlock(new BlockPos(6, 1, 6), Blocks.OAK_PLANKS.defaultBlockState());
        PlekWereld.Spot s = spot(helper, "t_gs_bouw", NodeSoort.KRUID, 1,
                new BlockPos(2, 2, 2), new BlockPos(6, 2, 6), new BlockPos(9, 2, 9));
        g.bijwerk(sl, s, budget());
        helper.assertTrue(sl.getBlockState(helper.absolutePos(new BlockPos(2, 2, 2))).is(Blocks.CHEST),
                "the chest is untouched");
        helper.assertTrue(sl.getBlockState(helper.absolutePos(new BlockPos(6, 2, 6))).isAir(),
                "nothing on the planks");
        helper.assertTrue(helper.absolutePos(new BlockPos(9, 2, 9)).equals(g.node(s).pos()),
                "placed on the free grass: " + g.node(s).pos());

        // Erts op de plek van een oven: geen aanleg, de spot wacht.
        veld(helper, Blocks.STONE);
        // The furnace takes the floor block that the ore would replace. With only one position the
        // spot cannot be placed and keeps waiting.
        helper.setBlock(new BlockPos(3, 1, 3), Blocks.FURNACE.defaultBlockState());
        PlekWereld.Spot e = spot(helper, "t_gs_oven", NodeSoort.ERTS, 1, new BlockPos(3, 2, 3));
        g.bijwerk(sl, e, budget());
        helper.assertTrue(g.node(e).pos() == null
                        && sl.getBlockState(helper.absolutePos(new BlockPos(3, 1, 3))).is(Blocks.FURNACE),
                "no vein in a furnace, waits");

        // Een stomp met twee mogelijke posities.
        veld(helper, Blocks.GRASS_BLOCK);
        PlekWereld.Spot b = spot(helper, "t_gs_over", NodeSoort.HOUT, 1,
                new BlockPos(4, 2, 4), new BlockPos(8, 2, 4));
        g.bijwerk(sl, b, budget());
        BlockPos eerst = g.node(b).pos();
        helper.assertTrue(eerst != null && Grondstoffen.isNode(sl.getBlockState(eerst), NodeSoort.HOUT),
                "stump placed");
        // De speler bouwt op de plek van de stomp en de aanleg draait opnieuw: het bouwsel
        // blijft, de stomp verhuist.
        sl.setBlock(eerst, Blocks.OAK_PLANKS.defaultBlockState(), 3);
        // bijwerk must notice that its block has been replaced by planks and move the stump to the
        // second position rather than overwrite the build.
        g.bijwerk(sl, b, budget());
        BlockPos daarna = g.node(b).pos();
        helper.assertTrue(sl.getBlockState(eerst).is(Blocks.OAK_PLANKS), "the build stays");
        helper.assertTrue(daarna != null && !daarna.equals(eerst)
                        && Grondstoffen.isNode(sl.getBlockState(daarna), NodeSoort.HOUT),
                "the stump moved: " + daarna);
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void verplaatsenHerstelt(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        Grondstoffen g = gs(helper);
        veld(helper, Blocks.GRASS_BLOCK);
        helper.setBlock(new BlockPos(3, 2, 3), Blocks.FERN.defaultBlockState());
        PlekWereld.Spot s = spot(helper, "t_gs_weg", NodeSoort.KRUID, 2, new BlockPos(3, 2, 3));
        g.bijwerk(sl, s, budget());
        BlockPos oud = helper.absolutePos(new BlockPos(3, 2, 3));
        helper.assertTrue(oud.equals(g.node(s).pos()) && g.node(s).oud().is(Blocks.FERN),
                "placed over the fern");

        // De groep krijgt een nieuw vast punt: de struik verhuist, de oude plek krijgt haar
        // varen terug.
        PlekWereld.Spot opnieuw = new PlekWereld.Spot(s.id(), s.groep(),
                List.of(helper.absolutePos(new BlockPos(8, 2, 8))), List.of());
        // Same spot id and group, but a new list of positions. bijwerk must put the stored fern
        // back at the old position before placing the bush at the new one.
        g.bijwerk(sl, opnieuw, budget());
        helper.assertTrue(sl.getBlockState(oud).is(Blocks.FERN),
                "the fern is back: " + sl.getBlockState(oud));
        helper.assertTrue(helper.absolutePos(new BlockPos(8, 2, 8)).equals(g.node(opnieuw).pos())
                        && Grondstoffen.isNode(sl.getBlockState(helper.absolutePos(new BlockPos(8, 2, 8))),
                        NodeSoort.KRUID),
                "and the bush stands at its new place");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void blokkenBestaan(GameTestHelper helper) {
        for (NodeSoort s : NodeSoort.values()) {
            GrondstofBlok b = Grondstoffen.blok(s);
            // Every kind except KORF must map to a block whose soort field matches that kind; for
            // KORF, blok returns null.
            helper.assertTrue(s == NodeSoort.KORF ? b == null : (b != null && b.soort == s),
                    "a block per kind but hives: " + s);
            if (b != null) {
                // A negative destroy speed means the block cannot be mined. The resistance bound
                // keeps explosions from removing it.
                helper.assertTrue(b.defaultBlockState().getDestroySpeed(helper.getLevel(), BlockPos.ZERO) < 0 &&
                                b.getExplosionResistance() >= 3_600_000f,
                        s + ": unbreakable, explosion proof");
            }
        }
        // staat takes the kind, tier and full flag; DUIK must come out waterlogged and HOUT must
        // not.
        helper.assertTrue(Grondstoffen.staat(NodeSoort.DUIK, 4, true).getValue(GrondstofBlok.WATERLOGGED)
                        && !Grondstoffen.staat(NodeSoort.HOUT, 1, true).getValue(GrondstofBlok.WATERLOGGED),
                "only water spots are waterlogged");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void gruisKansen(GameTestHelper helper) {
        // The chances are compared with ==, so zeldzaamMateriaalKans has to return exactly these
        // values, with no computation that could add rounding.
        helper.assertTrue(Verzamelen.zeldzaamMateriaalKans(NodeSoort.ERTS, true) == 1.0,
                "glittering ore: always");
        helper.assertTrue(Verzamelen.zeldzaamMateriaalKans(NodeSoort.ERTS, false) == 0.20,
                "plain ore: 1 in 5");
        // Every kind other than ERTS must have a chance of zero on a plain spot and 0.35 on a rare
        // one.
        for (NodeSoort n : NodeSoort.values()) {
            if (n == NodeSoort.ERTS) continue;
            helper.assertTrue(Verzamelen.zeldzaamMateriaalKans(n, false) == 0.0
                            && Verzamelen.zeldzaamMateriaalKans(n, true) == 0.35,
                    n + ": only on a glittering spot");
        }
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void kernEnSplinterKansen(GameTestHelper helper) {
        // The core item is taken from Materialen.KERN by its key; the splinter is a single item
        // for all cores.
        Item kern = Materialen.KERN.get("lampionkern").get();
        Item splinter = Materialen.KERNSPLINTER.get();
        helper.assertTrue(true, "the chances");
        // Bazen, nooit gezien: de kern altijd.
        helper.assertTrue(AmbachtRegistry.buit(true, true, "lampionkern", 0.99).is(kern),
                "first kill of a boss: the core for sure");
        // Bazen: onder 25% de kern, daarboven een splinter.
        helper.assertTrue(AmbachtRegistry.buit(true, false, "lampionkern", 0.24).is(kern), "boss, lucky roll: the core");
        // Rolls of 0.24 and 0.25 sit on each side of the 25% threshold: a roll equal to 0.25
        // already gives the splinter, so the core needs a roll strictly below 0.25.
        helper.assertTrue(AmbachtRegistry.buit(true, false, "lampionkern", 0.25).is(splinter), "boss, no core: one splinter");
        // Elite: 10% kans op een splinter, anders niets.
        helper.assertTrue(AmbachtRegistry.buit(false, false, "lampionkern", 0.09).is(splinter), "elite, lucky roll: a splinter");
        // The elite threshold is also strict: 0.09 gives a splinter, while 0.10 gives an empty
        // stack.
        helper.assertTrue(AmbachtRegistry.buit(false, false, "lampionkern", 0.10).isEmpty(), "elite, no luck: nothing");
        // Een splinter komt als precies één stuk.
        helper.assertTrue(AmbachtRegistry.buit(true, false, "lampionkern", 0.90).getCount() == 1, "one splinter");
        helper.succeed();
    }
}
