/*
 * Game tests for the erfenis decoration feature, run as in-game checks. Most tests build an
 * in-memory Base with ruim(). They then drive the shop (DecoWinkel, DecoActies), path and fence
 * drawing (Paden.trek, Paden.gum), deco placement and the Knusheid score, asserting on the Base's
 * money, stock maps and deco list after each call. Steps inside one test share that Base, so later
 * asserts rely on what earlier calls left behind. Tests that stamp blocks lay grass first, then
 * call stempelTegels and GebouwVormen.klaarNu() before reading the level.
 */
package nl.qualero.guhs.feature.erfenis;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import nl.qualero.guhs.feature.erfenis.koppeling.Dorpsbeloningen;
import nl.qualero.guhs.feature.erfenis.koppeling.ErfhekjeBlock;
import nl.qualero.guhs.feature.erfenis.vorm.GebouwVormen;
import nl.qualero.guhs.gametest.GuhTest;

/** In-game checks. Catalogus (prijzen kloppen met deco.md), kopen (Hoeve-slot, Guhlden, Decobon dekt het
 *  hele prijsje), de opslag (tegels tellen, de gum zet tegels en hekjes terug in de opslag, deco en
 *  gebouwen over een pad ruimen de tegels op), het stempelen (pad-hoekjes, hekjes verbinden vanzelf),
 *  en de Knusheid. */
public class DecoGameTests {
    /**
     * Every test in this class is tagged with this batch, so they run as one group.
     */
    private static final String BATCH = "erfenis_deco";
    /**
     * Fixed timestamp handed to Base.nieuw and Base.plaats, so no assert depends on the real
     * clock.
     */
    private static final long T0 = 1_000_000_000L;

    /**
     * Base with everything unlocked, Hoeve level 10 and 100000 Guhlden, so slot and price checks
     * never block a test. kopen lowers both on purpose to reach those errors.
     */
    private static Base ruim() {
        Base b = Base.nieuw(UUID.randomUUID(), "Decoguh", 0, 0, T0);
        b.allesOpen();
        b.hoeve().level = 10;
        b.guhlden = 100_000;
        return b;
    }

    /**
     * Start cell plus the cells from Paden.stap, which leaves the start out; so rij(70, 80, 79,
     * 80) gives 10 cells, x = 70..79.
     */
    private static List<int[]> rij(int x0, int z0, int x1, int z1) {
        List<int[]> l = new ArrayList<>();
        l.add(new int[]{x0, z0});
        l.addAll(Paden.stap(x0, z0, x1, z1));
        return l;
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void catalogus(GameTestHelper helper) {
        // Counts the PAD entries in the catalogue; the assert further down expects exactly 9.
        int paden = 0;
        for (DecoWinkel.Stuk s : DecoWinkel.alle()) {
            if (s.soort() == DecoWinkel.Soort.PAD) {
                helper.assertTrue(GebouwVormen.padSoorten().contains(s.id()),
                        "path kind " + s.id() + " exists in vormen");
                paden++;
            } else {
                helper.assertTrue(GebouwVormen.decoIds().contains(s.id()), "deco " + s.id() + " has a vormen shape");
                int[] m = GebouwVormen.decoMaat(s.id());
                // m comes from decoMaat and is read as width and depth; only HEK pieces must be 1
                // by 1.
                helper.assertTrue(s.soort() != DecoWinkel.Soort.HEK || (m[0] == 1 && m[1] == 1),
                        s.id() + ": a hekje is 1x1");
                // Fences are exempt from the per-piece Knusheid check; the knusheid test gives
                // them their score as a group count instead.
                helper.assertTrue(s.soort() == DecoWinkel.Soort.HEK || ErfenisDeco.knusheid(s.id()) > 0,
                        s.id() + " gives Knusheid");
            }
            // vanaf must fall in 1..10, the range of Hoeve levels that ruim() tops out at.
            helper.assertTrue(s.prijs() > 0 && s.vanaf() >= 1 && s.vanaf() <= 10, s.id() + ": price and Hoeve level");
        }
        helper.assertTrue(paden == 9, "9 path kinds, got " + paden);
        // en de prijzen uit deco.md
        helper.assertTrue(DecoWinkel.stuk("zandpaadje").prijs() == 1
                        && DecoWinkel.stuk("sterrenpad").vanaf() == 9
                        && DecoWinkel.stuk("kristalfontein").prijs() == 6000
                        && DecoWinkel.stuk("wolkenwilg").vanaf() == 8,
                "deco.md prices");
        // de trekguh en de kaassausfonteintje komen niet uit de winkel
        helper.assertTrue(DecoWinkel.stuk("trekguh") == null && DecoWinkel.stuk("kaassausfonteintje") == null,
                "special pieces are not sold");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void kopen(GameTestHelper helper) {
        // de Hoeve op peil 3: het bloembakje valt te koop, de picknicktafel (Hoeve 4) niet
        Base b = ruim();
        // Level 3 and 100 Guhlden are low enough to trigger both the slot error and the money
        // error below.
        b.hoeve().level = 3;
        b.guhlden = 100;
        // koop returns null on success: 100 - 15 = 85 Guhlden left, and the piece lands in
        // decoOpslag rather than in the world.
        helper.assertTrue(DecoWinkel.koop(b, "bloembakje", false, 0) == null
                        && b.guhlden == 85 && b.decoOpslag.get("bloembakje") == 1,
                "bloembakje: 15 Guhlden, into the schuurtje");
        // A refused purchase returns a Fout whose key names the reason; Guhlden stay at 85.
        Base.Fout f = DecoWinkel.koop(b, "picknicktafel", false, 0);
        helper.assertTrue(f != null && "erfenis.fout.slot".equals(f.key()) && b.guhlden == 85,
                "picknicktafel waits for Hoeve 4");
        // te duur zonder Decobon
        f = DecoWinkel.koop(b, "zonnebloemrij", false, 0);
        // zonnebloemrij costs more than the 85 left, so the key is the money error instead of the
        // slot error.
        helper.assertTrue(f != null && "erfenis.fout.guhlden".equals(f.key()) && b.guhlden == 85,
                "90 Guhlden is too much");
        // trekguh is not in the catalogue (see catalogus), so buying it must fail.
        helper.assertTrue(DecoWinkel.koop(b, "trekguh", false, 0) != null, "a find is not for sale");
        // de Decobon dekt het HELE prijsje, maar niet voor een padtegel
        MinecraftServer server = helper.getLevel().getServer();
        UUID eigenaar = b.eigenaar;
        // Grants one Decobon; passing true to DecoActies.koop asks to pay with it.
        Dorpsbeloningen.geefDecobon(server, eigenaar, 1);
        // A path tile refuses the bon, and the bon count stays at 1.
        f = DecoActies.koop(server, b, "knarspad", true);
        helper.assertTrue(f != null && Dorpsbeloningen.decobonnen(server, eigenaar) == 1,
                "no Decobon for a path tile");
        // With the bon the whole price is covered: Guhlden stay 85 and the bon count drops to 0.
        helper.assertTrue(DecoActies.koop(server, b, "zonnebloemrij", true) == null
                        && b.guhlden == 85 && b.decoOpslag.get("zonnebloemrij") == 1
                        && Dorpsbeloningen.decobonnen(server, eigenaar) == 0,
                "the Decobon buys the zonnebloemrij for free");
        // bloembakje (15) is affordable with 85 Guhlden, so this failure comes from asking for a
        // bon when none is left.
        helper.assertTrue(DecoActies.koop(server, b, "bloembakje", true) != null, "no bon left");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void opslag(GameTestHelper helper) {
        Base b = ruim();
        // Starting money, used to check every charge and non-charge that follows.
        int geld = b.guhlden;
        // knarspad (2 per tegel): 10 tegels en ze zijn betaald
        Paden.Uitkomst u = Paden.trek(b, "knarspad", rij(70, 80, 79, 80));
        // 10 cells at 2 each: 20 Guhlden paid, 10 tiles on the map.
        helper.assertTrue(u.gezet() == 10 && u.betaald() == 20 && b.guhlden == geld - 20
                        && Paden.tegels(b) == 10,
                "10 tiles of knarspad, 2 each");
        // dezelfde streek overnieuw: niets, en gratis
        u = Paden.trek(b, "knarspad", rij(70, 80, 74, 80));
        // All 5 cells already hold knarspad, so none are set, none are skipped and nothing is
        // charged.
        helper.assertTrue(u.gezet() == 0 && u.overgeslagen() == 0 && b.guhlden == geld - 20,
                "drawing over the same path: nothing, free");
        // de gum haalt 4 tegels op: ze belanden in de opslag
        u = Paden.gum(b, rij(70, 80, 73, 80));
        // x = 70..73 erased: 10 - 4 = 6 tiles left, 4 knarspad in padVoorraad and no refund.
        helper.assertTrue(u.gezet() == 4 && Paden.tegels(b) == 6
                        && b.padVoorraad.get("knarspad") == 4 && b.guhlden == geld - 20,
                "the gum: 4 tiles into the stock, no money back");
        // een nieuwe streek: 4 uit de opslag (gratis) en 2 vers
        u = Paden.trek(b, "knarspad", rij(70, 82, 75, 82));
        // 6 cells: the 4 stocked tiles are used first, then 2 paid at 2 = 4. The emptied stock
        // entry is removed, not kept at 0.
        helper.assertTrue(u.gezet() == 6 && u.uitVoorraad() == 4 && u.betaald() == 4
                        && !b.padVoorraad.containsKey("knarspad"),
                "drawing again: 4 from the stock for free, 2 paid");
        // een ander pad over een bestaand pad = wisselen, de oude tegel komt terug in de opslag
        u = Paden.trek(b, "zandpaadje", rij(75, 82, 75, 82));
        // Swapping kinds on (75, 82) puts the replaced knarspad back into stock, so it goes from 0
        // to 1.
        helper.assertTrue(u.gezet() == 1 && "zandpaadje".equals(Paden.padOp(b, 75, 82))
                        && b.padVoorraad.get("knarspad") == 1,
                "swap kinds");
        // wilgenhekje (3 per stuk), in een streek: 5 hekjes, 15 gulden
        u = Paden.trek(b, "wilgenhekje", rij(70, 90, 74, 90));
        // Fences count as deco entries: 5 cells add 5 to b.deco, at 3 each = 15.
        helper.assertTrue(u.gezet() == 5 && b.deco.size() == 5 && u.betaald() == 15,
                "5 wilgenhekjes, 3 each");
        // een hekje komt nooit op een pad
        helper.assertTrue(Paden.trek(b, "wilgenhekje", rij(76, 82, 76, 82)).gezet() == 1
                        && Paden.trek(b, "wilgenhekje", rij(75, 82, 75, 82)).gezet() == 0,
                "a hekje never on a path");
        // gummend gaan de hekjes in het schuurtje
        u = Paden.gum(b, rij(70, 90, 72, 90));
        // Erasing x = 70..72 moves 3 fences to decoOpslag, leaving 6 - 3 = 3 deco entries.
        helper.assertTrue(u.gezet() == 3 && b.decoOpslag.get("wilgenhekje") == 3
                        && b.deco.size() == 3,
                "gum: hekjes into the schuurtje");
        // deco over een pad: de tegels gaan in de opslag terug
        b.decoOpslag.put("picknicktafel", 1);
        // Stock held 1 knarspad before this, so >= 3 means at least two path tiles under the table
        // went back.
        helper.assertTrue(b.plaatsDeco("picknicktafel", 76, 79, 0) == null
                        && Paden.padOp(b, 76, 80) == null
                        && b.padVoorraad.getOrDefault("knarspad", 0) >= 3,
                "deco over a path: the tiles go into the stock");
        // een gebouw over een pad: tegels terug, deco opgeraapt
        int voor = Paden.tegels(b);
        // The loop below takes x = 70..77, z = 76..85 as the kippenhok's footprint at rotation 0.
        helper.assertTrue(b.plaats(GebouwType.KIPPENHOK, 70, 76, 0, T0, 0L) == null,
                "a kippenhok over it all");
        // The picknicktafel under the building is picked up and returns to decoOpslag.
        helper.assertTrue(Paden.tegels(b) < voor && b.decoOp(76, 79) == null
                        && b.decoOpslag.get("picknicktafel") == 1,
                "the building: paths into the stock, the picknicktafel back into the schuurtje");
        for (int x = 70; x < 78; x++)
            for (int z = 76; z < 86; z++)
                helper.assertTrue(Paden.padOp(b, x, z) == null, "no path left under the kippenhok");
        // het guhbankje verplaatsen en draaien: daarna 1x2
        b.decoOpslag.put("guhbankje_hout", 1);
        helper.assertTrue(b.plaatsDeco("guhbankje_hout", 90, 90, 0) == null, "bankje placed");
        Base.Deco d = b.decoOp(90, 90);
        // Moving with rotation 1 lays the bench along z (92,94 and 92,95, not 93,94) and frees
        // (90, 90).
        helper.assertTrue(b.verplaatsDeco(d, 92, 94, 1) == null
                        && b.decoOp(92, 94) != null && b.decoOp(92, 95) != null
                        && b.decoOp(93, 94) == null && b.decoOp(90, 90) == null,
                "moved and turned: 1x2 now");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void padHoekjes(GameTestHelper helper) {
        Base b = ruim();
        // een kruispunt op (2, 3) en een hoek op (6, 3); verbindingen als bits N=1, O=2, Z=4, W=8
        Paden.trek(b, "zandpaadje", rij(2, 1, 2, 5)); // N-Z
        // Crosses the N-S line at (2, 3), giving that cell all four links.
        Paden.trek(b, "zandpaadje", rij(0, 3, 4, 3)); // O-W door (2,3)
        // Ends at (6, 3), so that cell gets only its N link from this stroke.
        Paden.trek(b, "zandpaadje", rij(6, 1, 6, 3)); // N-Z tot (6,3)
        // Adds the E link to (6, 3), turning it into a corner.
        Paden.trek(b, "zandpaadje", rij(6, 3, 8, 3)); // O-W (6,3) naar het oosten
        // (2, 3) has neighbours on all four sides: 1|2|4|8 = 15.
        helper.assertTrue(Paden.verbindingen(b, 2, 3) == (1 | 2 | 4 | 8), "crossing: N E S W");
        helper.assertTrue(Paden.verbindingen(b, 2, 2) == (1 | 4), "straight N-S");
        // (2, 1) has only (2, 2) below it in z, so only S = 4.
        helper.assertTrue(Paden.verbindingen(b, 2, 1) == 4, "end: only S");
        // (6, 3) links to (6, 2) north and (7, 3) east: 1|2 = 3.
        helper.assertTrue(Paden.verbindingen(b, 6, 3) == (1 | 2), "corner N-E");
        helper.assertTrue(Paden.verbindingen(b, 1, 3) == (2 | 8), "straight E-W");
        // stempelen op een platte vlakte: kruispunt coarse dirt, eind rooted dirt, geen pad = gras
        ServerLevel level = helper.getLevel();
        // o is the structure's origin in world coordinates; stamping works on offsets from it.
        BlockPos o = helper.absolutePos(new BlockPos(0, 0, 0));
        for (int x = 0; x < 10; x++)
            for (int z = 0; z < 7; z++)
                level.setBlockAndUpdate(o.offset(x, 0, z), Blocks.GRASS_BLOCK.defaultBlockState());
        List<int[]> alles = new ArrayList<>();
        for (int x = 0; x < 10; x++)
            for (int z = 0; z < 7; z++)
                alles.add(new int[]{x, z});
        // Every cell of the 10x7 area is passed, including empty ones, which are expected to stay
        // grass.
        DecoActies.stempelTegels(level, o, b, alles);
        GebouwVormen.klaarNu();
        helper.assertTrue(level.getBlockState(o.offset(2, 0, 3)).is(Blocks.COARSE_DIRT),
                "crossing = coarse dirt, got " + level.getBlockState(o.offset(2, 0, 3)));
        helper.assertTrue(level.getBlockState(o.offset(2, 0, 2)).is(Blocks.DIRT_PATH), "straight = dirt path");
        helper.assertTrue(level.getBlockState(o.offset(2, 0, 1)).is(Blocks.ROOTED_DIRT), "end = rooted dirt");
        helper.assertTrue(level.getBlockState(o.offset(5, 0, 5)).is(Blocks.GRASS_BLOCK), "no path = grass");
        // gum het zuidelijke stuk van de N-Z-lijn: het kruispunt is dan een T
        Paden.Uitkomst u = Paden.gum(b, rij(2, 4, 2, 5));
        DecoActies.stempelTegels(level, o, b, u.veranderd());
        GebouwVormen.klaarNu();
        // With the south arm gone, (2, 3) keeps N|E|W = 1|2|8 = 11.
        helper.assertTrue(Paden.verbindingen(b, 2, 3) == (1 | 2 | 8), "a T now");
        helper.assertTrue(level.getBlockState(o.offset(2, 0, 4)).is(Blocks.GRASS_BLOCK),
                "the erased tile is grass again");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void hekjesVerbinden(GameTestHelper helper) {
        Base b = ruim();
        // een rij hekjes in één streek
        Paden.trek(b, "wilgenhekje", rij(1, 2, 4, 2));
        ServerLevel level = helper.getLevel();
        BlockPos o = helper.absolutePos(new BlockPos(0, 0, 0));
        for (int x = 0; x < 6; x++)
            for (int z = 0; z < 5; z++)
                level.setBlockAndUpdate(o.offset(x, 0, z), Blocks.GRASS_BLOCK.defaultBlockState());
        DecoActies.stempelTegels(level, o, b, rij(1, 2, 4, 2));
        GebouwVormen.klaarNu();
        // The middle fence at (2, 2) has neighbours on both sides.
        BlockState s = level.getBlockState(o.offset(2, 1, 2));
        helper.assertTrue(s.is(Blocks.BAMBOO_FENCE)
                        && s.getValue(FenceBlock.EAST)
                        && s.getValue(FenceBlock.WEST),
                "middle hekje connects both ways: " + s);
        // en de buur op (3, 2) weg
        Paden.Uitkomst u = Paden.gum(b, rij(3, 2, 3, 2));
        DecoActies.stempelTegels(level, o, b, u.veranderd());
        GebouwVormen.klaarNu();
        s = level.getBlockState(o.offset(2, 1, 2));
        helper.assertTrue(s.is(Blocks.BAMBOO_FENCE)
                        && !s.getValue(FenceBlock.EAST)
                        && s.getValue(FenceBlock.WEST),
                "its neighbour is gone: " + s);
        helper.assertTrue(level.getBlockState(o.offset(3, 1, 2)).isAir(), "the erased hekje is gone");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void knusheid(GameTestHelper helper) {
        Base b = ruim();
        // Score before any paths or deco, from the fully unlocked Base.
        int basis = b.knusheid();
        // 10 padtegels geven één punt
        Paden.trek(b, "zandpaadje", rij(70, 80, 78, 80)); // 9 tegels
        helper.assertTrue(b.knusheid() == basis, "9 tiles: nothing yet");
        Paden.trek(b, "zandpaadje", rij(79, 80, 79, 80)); // 10
        helper.assertTrue(b.knusheid() == basis + 1 && Knusheid.paden(b) == 1, "10 tiles: +1");
        // 5 wilgenhekjes: +1
        Paden.trek(b, "wilgenhekje", rij(70, 90, 73, 90)); // 4
        helper.assertTrue(b.knusheid() == basis + 1, "4 hekjes: nothing yet");
        Paden.trek(b, "wilgenhekje", rij(74, 90, 74, 90)); // 5
        helper.assertTrue(b.knusheid() == basis + 2, "5 hekjes: +1");
        // 4 knuffelhagen: +1
        Paden.trek(b, "knuffelhaag", rij(70, 92, 73, 92)); // 4 stuks gezet
        helper.assertTrue(b.knusheid() == basis + 3, "4 knuffelhagen: +1");
        // een kristalfontein is +40 knus
        b.decoOpslag.put("kristalfontein", 1);
        helper.assertTrue(b.plaatsDeco("kristalfontein", 90, 90, 0) == null
                        && b.knusheid() == basis + 3 + 40,
                "kristalfontein: +40");
        // gebouwen, paden en deco tellen op, en het record wordt gevolgd
        helper.assertTrue(b.knusheid() == Knusheid.gebouwen(b) + Knusheid.paden(b) + b.knusDeco,
                "the parts add up");
        // Resetting record and reported level makes meldKnus treat every milestone up to the
        // current score as new.
        b.knusRecord = 0;
        b.knusGemeld = 0;
        Erfenis.meldKnus(b);
        helper.assertTrue(b.knusRecord == b.knusheid()
                        && b.momenten.contains("knusheid:" + b.knusheid()),
                "the moment and the record");
        // één melding per mijlpaal die is geraakt
        int mijlpalen = 0;
        // Counts milestones at or below the current score, the number of messages expected.
        for (int m : Knusheid.MIJLPALEN) mijlpalen += m <= b.knusheid() ? 1 : 0;
        helper.assertTrue(b.meldingen.size() == mijlpalen,
                "one message per milestone reached: " + b.meldingen.size() + " vs " + mijlpalen);
        // Cleared so the next meldKnus call can be checked for new messages only.
        b.meldingen.clear();
        // de fontein opbergen: de score zakt, het record niet
        int record = b.knusRecord;
        // Putting the fountain away drops the score by its 40, but the record keeps the peak and
        // no message follows.
        b.bergDecoOp(b.decoOp(90, 90));
        Erfenis.meldKnus(b);
        helper.assertTrue(b.knusRecord == record && b.meldingen.isEmpty()
                        && b.knusheid() == record - 40,
                "put away: Knusheid down, record stays");
        // volgende gives the next milestone above the score, or -1 once the last one is passed.
        helper.assertTrue(Knusheid.volgende(0) == 50 && Knusheid.volgende(250) == 500
                        && Knusheid.volgende(99999) == -1,
                "next milestone");
        // en de opslag en het record overleven het opslaan
        b.padVoorraad.put("knarspad", 7);
        // Round trip through save(false) and load must keep padVoorraad, the record and the 10
        // zandpaadje tiles.
        Base terug = Base.load(b.save(false));
        helper.assertTrue(terug.padVoorraad.get("knarspad") == 7 && terug.knusRecord == record
                        && Paden.tegels(terug) == 10,
                "saved and loaded");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void streek(GameTestHelper helper) {
        // van (0,0) naar (5,3): alleen tegels die zij aan zij liggen
        List<int[]> l = Paden.stap(0, 0, 5, 3);
        int[] vorig = new int[]{0, 0};
        for (int[] t : l) {
            // Each step must move exactly one cell along x or z, never diagonally.
            helper.assertTrue(Math.abs(t[0] - vorig[0]) + Math.abs(t[1] - vorig[1]) == 1, "side by side");
            vorig = t;
        }
        helper.assertTrue(vorig[0] == 5 && vorig[1] == 3 && l.size() == 8, "ends there in 8 steps");
        // codeer en decodeer
        List<int[]> terug = Paden.decodeer(Paden.codeer(l));
        helper.assertTrue(terug.size() == 8 && terug.get(7)[0] == 5, "code and decode");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void terughekje(GameTestHelper helper) {
        // het Terughekje staat vanaf H1 in de winkel
        ServerLevel lvl = helper.getLevel();
        helper.assertTrue(DecoWinkel.stuk("terughekje") != null
                        && DecoWinkel.stuk("terughekje").vanaf() == 1,
                "the Terughekje is in the shop from H1");
        BlockPos o = helper.absolutePos(new BlockPos(1, 1, 1));
        // Rotation 0: the middle hekje sits at offset (1, 1, 0) from o, its upper half one block
        // higher.
        GebouwVormen.stempelDeco(lvl, "terughekje", o, 0);
        BlockState onder = lvl.getBlockState(o.offset(1, 1, 0));
        BlockState boven = lvl.getBlockState(o.offset(1, 2, 0));
        helper.assertTrue(onder.getBlock() instanceof ErfhekjeBlock
                        && onder.getValue(ErfhekjeBlock.HALF) == DoubleBlockHalf.LOWER,
                "the lower half of the hekje in the middle: " + onder);
        // en z'n bovenkant, één blok omhoog
        helper.assertTrue(boven.getBlock() instanceof ErfhekjeBlock
                        && boven.getValue(ErfhekjeBlock.HALF) == DoubleBlockHalf.UPPER,
                "and its upper half: " + boven);
        // een kwart gedraaid: het hekje draait mee naar de X-as
        BlockPos o2 = helper.absolutePos(new BlockPos(1, 1, 3));
        // Rotation 1 moves the middle to offset (0, 1, 1) and turns the hekje's facing onto the X
        // axis.
        GebouwVormen.stempelDeco(lvl, "terughekje", o2, 1);
        BlockState gedraaid = lvl.getBlockState(o2.offset(0, 1, 1));
        helper.assertTrue(gedraaid.getBlock() instanceof ErfhekjeBlock
                        && gedraaid.getValue(ErfhekjeBlock.FACING).getAxis() == Direction.Axis.X,
                "turned a quarter: the hekje turns along: " + gedraaid);
        helper.succeed();
    }
}
