/*
 * GameTests for the caravan route, its ride and attacks, the reward split and delivery, the wave
 * timing and the cart entities. Each is a static method marked with @GuhTest in the same batch on
 * an empty template. The route, ride, reward-split and wave tests build KaravaanRoute,
 * KaravaanStaat, KaravaanBeloning and GolfBaan values directly and tick or call them by hand,
 * using seeded RandomSource values. The delivery test credits a mock player, and the last test
 * spawns the cart and the trader in the test level. Each test ends with helper.succeed() after its
 * assertions, and any false assertTrue stops the test with its message.
 */
package nl.qualero.guhs.feature.vadsrijk.momenten;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.economie.Cosmetica;
import nl.qualero.guhs.feature.vadsrijk.economie.Winkels;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/** GameTests voor de momenten: karavaan, beloning en golf. */
public class VadsrijkMomentenGameTests {

    /**
     * Batch name that puts these tests in one GameTest batch.
     */
    private static final String BATCH = "vadsrijk_momenten";

    /** De vaste route: haven → kustpad → Zwamzoet → Sporenwoud. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void routeVanHavenNaarSporenwoud(GameTestHelper helper) {
        // op(s) is sampled from 0 up to lengte() below, so s is read as a distance along this
        // route.
        KaravaanRoute r = KaravaanRoute.ZONE1;
        BlockPos haven = WereldPlekken.plek("haven_plein");
        BlockPos vuur = WereldPlekken.plek("kampvuur_sporenwoud_1");
        BlockPos plein = WereldPlekken.plek("plein");

        // Both ends may lie up to 8 blocks from the named places, measured from the bottom centre
        // of each block.
        helper.assertTrue(r.op(0).distanceTo(Vec3.atBottomCenterOf(haven)) < 8,
                "the road starts at the haven plein: " + r.op(0));
        helper.assertTrue(r.op(r.lengte()).distanceTo(Vec3.atBottomCenterOf(vuur)) < 8,
                "the road ends at the Sporenwoud campfire: " + r.op(r.lengte()));
        // The length must fall strictly between 600 and 1000 blocks.
        helper.assertTrue(r.lengte() > 600 && r.lengte() < 1000, "road length " + r.lengte());

        // stoppen in volgorde: haven → kustpad → zwamzoet → sporenwoud
        List<String> ids = new ArrayList<>();
        // Starts below 0 so a first stop at distance 0 still passes the strictly increasing check.
        double vorige = -1;
        for (KaravaanRoute.Stop s : r.stops()) {
            helper.assertTrue(r.afstandVan(s.index()) > vorige, "stops out of order at " + s.id());
            vorige = r.afstandVan(s.index());
            ids.add(s.id());
        }
        // List.equals checks names and order together, so an extra, missing or repeated stop
        // fails.
        helper.assertTrue(ids.equals(List.of("haven", "kustpad", "zwamzoet", "sporenwoud")),
                "stops " + ids);
        // Zwamzoet ligt aan het plein
        Vec3 zz = r.punten().get(r.stops().get(2).index());
        // stops().get(2) is the third stop, zwamzoet, per the order asserted above, and its corner
        // must lie within 20 blocks of the plein.
        helper.assertTrue(zz.distanceTo(Vec3.atBottomCenterOf(plein)) < 20,
                "the Zwamzoet stop is by the plein: " + zz);

        // korte stukken tussen de hoekpunten: geen sprongen in de rij
        for (int i = 1; i < r.punten().size(); i++) {
            Vec3 a = r.punten().get(i - 1);
            Vec3 b = r.punten().get(i);
            // Neighbouring corners must be under 90 blocks apart and differ at most 3 blocks in
            // height.
            helper.assertTrue(a.distanceTo(b) < 90 && Math.abs(a.y - b.y) <= 3,
                    "corner " + i + " jumps: " + a + " -> " + b);
        }
        // de rijder springt niet: 0,1 blok verder op de rij is ~0,1 blok verder
        for (double s = 0; s < r.lengte(); s += 7.3) {
            // Sampled every 7.3 blocks: a step of 0.1 along the route may move at most 0.1
            // horizontally, with a tiny tolerance for rounding, and under 0.2 vertically.
            Vec3 a = r.op(s);
            Vec3 b = r.op(s + 0.1);
            helper.assertTrue(Math.hypot(b.x - a.x, b.z - a.z) <= 0.100001 && Math.abs(b.y - a.y) < 0.2,
                    "jump at s=" + s);
            // dichtstbij must invert op, so the x and z of the point at s map back to within half
            // a block of s.
            helper.assertTrue(Math.abs(r.dichtstbij(r.op(s).x, r.op(s).z) - s) < 0.5,
                    "nearest point at s=" + s);
        }
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = "vadsrijk_momenten")
    public static void karavaanRijdtStoptEnKeert(GameTestHelper helper) {
        // Seed 4 fixes the state's own random choices so the stop order and the tick count repeat.
        KaravaanStaat st = new KaravaanStaat(KaravaanRoute.ZONE1, RandomSource.create(4));
        st.aanvalPauze = Integer.MAX_VALUE; // buiten beeld: we testen de rit, niet de aanval
        List<String> stops = new ArrayList<>();
        stops.add(st.stop());
        double vorige = st.s();
        int ticks = 0;
        // Seven entries are the starting stop plus six arrivals, one full round trip, and the
        // 200,000-tick cap ends the loop if the cart never gets there.
        while (stops.size() < 7 && ticks < 200_000) {
            // Both flags are true here, as in the attack test where that pair starts an attack,
            // and each tick gets a fresh source seeded with the tick count.
            KaravaanStaat.Gebeurtenis g = st.tick(true, true, RandomSource.create(ticks));
            ticks++;
            // The departure tick is left out, and on every other driving tick s must move in the
            // sign of richting().
            if (st.fase() == KaravaanStaat.Fase.RIJDEN && g != KaravaanStaat.Gebeurtenis.VERTROKKEN) {
                helper.assertTrue((st.s() - vorige) * st.richting() > 0,
                        "the cart drives the wrong way at tick " + ticks);
            } else {
                // While stopped, s must stay equal, except on the arrival and departure ticks
                // where it may still change.
                helper.assertTrue(st.s() == vorige || g == KaravaanStaat.Gebeurtenis.AANGEKOMEN
                        || g == KaravaanStaat.Gebeurtenis.VERTROKKEN, "the cart moves while stopped");
            }
            vorige = st.s();
            if (g == KaravaanStaat.Gebeurtenis.AANGEKOMEN) stops.add(st.stop());
        }
        helper.assertTrue(stops.equals(List.of("haven", "kustpad", "zwamzoet", "sporenwoud",
                        "zwamzoet", "kustpad", "haven")), "stops " + stops);
        // heen en terug: rijtijd over de hele route plus de tijd op de stops
        int verwacht = (int) Math.round(2 * KaravaanRoute.ZONE1.lengte() / 0.1) + 6600;
        helper.assertTrue(Math.abs(ticks - verwacht) < 40,
                "a round trip took " + ticks + " ticks, expected ~" + verwacht);
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = "vadsrijk_momenten")
    public static void aanvalAlleenDichtbijEnGeeftOp(GameTestHelper helper) {
        // One RandomSource feeds the constructor and every tick below, so the pause values depend
        // on this seed and the call order.
        RandomSource r = RandomSource.create(9);
        KaravaanStaat st = new KaravaanStaat(KaravaanRoute.ZONE1, r);
        // The first pause must fall in [12000, 36000).
        helper.assertTrue(st.aanvalPauze() >= 12000 && st.aanvalPauze() < 36000,
                "first pause " + st.aanvalPauze());

        // With the pause at zero, the next three ticks show that the two tick flags decide whether
        // an attack begins.
        st.zet(150, 1);       // ergens op de weg
        st.aanvalPauze = 0;
        // zónder spelers dichtbij: wachten, ook al mag het
        helper.assertTrue(st.tick(false, true, r) != KaravaanStaat.Gebeurtenis.AANVAL_BEGINT,
                "attack without players near");
        // mét spelers maar in de stad of op een stop: ook wachten
        helper.assertTrue(st.tick(true, false, r) != KaravaanStaat.Gebeurtenis.AANVAL_BEGINT,
                "attack where it may not (town/stop)");
        // op weg, spelers dichtbij: dan begint hij
        helper.assertTrue(st.tick(true, true, r) == KaravaanStaat.Gebeurtenis.AANVAL_BEGINT,
                "no attack with players near out of town");
        // tijdens de aanval staat de kar stil, ± 2 min geduld
        double s = st.s();
        // 2399 quiet ticks plus the giving-up tick below make 2400 ticks, two minutes at 20 ticks
        // per second.
        for (int i = 0; i < 2399; i++) {
            helper.assertTrue(st.tick(true, true, r) == KaravaanStaat.Gebeurtenis.GEEN
                    && st.fase() == KaravaanStaat.Fase.AANVAL, "attack ended early at " + i);
        }
        helper.assertTrue(st.s() == s, "the cart moved during the attack");
        // geen hulp: ze geven op en de kar rijdt door
        helper.assertTrue(st.tick(true, true, r) == KaravaanStaat.Gebeurtenis.AANVAL_OPGEGEVEN,
                "the attackers don't give up after 2 min");
        // After giving up, the new pause lies between 23999 and 36000, one below the 24000 lower
        // bound checked after a win.
        helper.assertTrue(st.fase() == KaravaanStaat.Fase.RIJDEN
                        && st.aanvalPauze() >= 23999
                        && st.aanvalPauze() <= 36000,
                "after giving up: drive on, pause " + st.aanvalPauze());

        // opnieuw, en deze keer gewonnen
        st.aanvalPauze = 0;
        helper.assertTrue(st.tick(true, true, r) == KaravaanStaat.Gebeurtenis.AANVAL_BEGINT, "second attack");
        // aanvalGewonnen is called directly instead of ticking through the attack, and driving
        // must resume.
        st.aanvalGewonnen(r);
        helper.assertTrue(st.fase() == KaravaanStaat.Fase.RIJDEN
                        && st.aanvalPauze() >= 24000,
                "after winning");

        // in Zwamzoet en op stops: nooit aanval; op de kustweg wel
        KaravaanRoute route = KaravaanRoute.ZONE1;
        // magAanval is checked on three route corners: the zwamzoet stop, the kustpad stop and
        // corner 12 on the shore road.
        helper.assertTrue(!Karavaan.magAanval(st, route.punten().get(route.stops().get(2).index())),
                "attack allowed in Zwamzoet");
        helper.assertTrue(!Karavaan.magAanval(st, route.punten().get(route.stops().get(1).index())),
                "attack allowed at a stop");
        helper.assertTrue(Karavaan.magAanval(st, route.punten().get(12)),
                "no attack on the shore road " + route.punten().get(12));
        helper.succeed();
    }

    /** De beloning: aandeel per meegeholpen aanval, zeldzaam alleen bij een heel gelukt moment. */
    @GuhTest(template = "empty", batch = "vadsrijk_momenten")
    public static void beloningVerdeling(GameTestHelper helper) {
        // Fresh random ids keep the three helpers distinct.
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        UUID c = UUID.randomUUID();
        // LinkedHashMap keeps insertion order, and c is put in with 0 helped attacks to check that
        // it is left out.
        Map<UUID, Integer> geholpen = new LinkedHashMap<>();
        geholpen.put(a, 3);
        geholpen.put(b, 1);
        geholpen.put(c, 0);    // was erbij, hielp niet: niets

        // 5/5 gelukt
        Map<UUID, KaravaanBeloning.Beloning> alles =
                KaravaanBeloning.verdeel(geholpen, 5, 5, RandomSource.create(1));
        // Full-success base of 135 coins, 90 plus 9 for each of the 5 parts, with 5 added per
        // helped attack, so a gets 150 and b gets 140.
        long basis = 90 + 5 * 9;
        helper.assertTrue(alles.size() == 2 && !alles.containsKey(c),
                "only real helpers: " + alles.keySet());
        helper.assertTrue(alles.get(a).munten() == basis + 3 * 5, "a got " + alles.get(a));
        helper.assertTrue(alles.get(b).munten() == basis + 5, "b got " + alles.get(b));

        // 2/5 gelukt: flink minder, en géén zeldzaam
        Map<UUID, KaravaanBeloning.Beloning> deels =
                KaravaanBeloning.verdeel(geholpen, 5, 2, RandomSource.create(1));
        // With 2 of 5 parts done the base is scaled by 0.4: round(135 * 0.4) = 54, so a gets 54 +
        // 15 = 69, and neither gets a rare item.
        helper.assertTrue(deels.get(a).munten() == Math.round(basis * 0.4) + 3 * 5
                        && deels.get(a).zeldzaam() == null && deels.get(b).zeldzaam() == null,
                "half done: less and no rare items " + deels);

        // niemand geholpen of 0/5 gelukt: helemaal geen beloning
        helper.assertTrue(KaravaanBeloning.verdeel(Map.of(), 5, 5, RandomSource.create(1)).isEmpty(),
                "nobody helped: nothing");
        // 0 of 5 parts done gives an empty map, even though a and b helped.
        helper.assertTrue(KaravaanBeloning.verdeel(geholpen, 5, 0, RandomSource.create(1)).isEmpty(),
                "none cheered up: nothing");

        // zeldzame drop: zo'n 25 %
        int zeldzaam = 0;
        RandomSource r = RandomSource.create(77);
        // 2000 draws from one seeded source; a chance of about 25 % means near 500 rare drops, and
        // the window of 400 to 600 allows for chance.
        for (int i = 0; i < 2000; i++) {
            zeldzaam += KaravaanBeloning.verdeel(Map.of(a, 1), 4, 4, r).get(a).zeldzaam() != null ? 1 : 0;
        }
        helper.assertTrue(zeldzaam > 400 && zeldzaam < 600, "rare chance ~25 %: " + zeldzaam + "/2000");

        // alle loot-ids bestaan echt
        for (String id : KaravaanBeloning.ZELDZAAM) {
            // Every id in ZELDZAAM must turn into a non-empty ItemStack through Karavaan.zeldzaam.
            helper.assertTrue(!Karavaan.zeldzaam(id).isEmpty(), "rare item " + id + " has no stack");
        }
        helper.succeed();
    }

    /** De beloning komt écht aan: munten op de rekening, zeldzame loot in de rugzak. */
    @GuhTest(template = "empty", batch = "vadsrijk_momenten")
    public static void beloningKomtAanEnTitel(GameTestHelper helper) {
        // Mock server player, so Karavaan.geef has coins to credit and an inventory to fill.
        ServerPlayer p = GuhMockPlayer.of(helper);
        // The balance is read first, so the check holds whatever the starting balance.
        long voor = Spelers.data(p).munten;
        Karavaan.geef(p, new KaravaanBeloning.Beloning(120, "regenboogdrankje"));
        helper.assertTrue(Spelers.data(p).munten == voor + 120, "coins " + Spelers.data(p).munten);
        helper.assertTrue(p.getInventory().contains(new ItemStack(
                MomentenRegistry.REGENBOOGDRANKJE.get())), "the rare potion did not arrive");

        // de titel komt pas na drie beloningen
        helper.assertTrue(!Cosmetica.heeftTitel(p, "vr_karavaanvriend"), "title too early");
        // The first geef above counts as one, and these two make three, after which the title must
        // be present.
        Karavaan.geef(p, new KaravaanBeloning.Beloning(10, null));
        Karavaan.geef(p, new KaravaanBeloning.Beloning(10, null));
        helper.assertTrue(Cosmetica.heeftTitel(p, "vr_karavaanvriend"),
                "no title Karavaanvriend after 3 helped attacks");

        // de handelaar: vijf waren, met zelfde rotatie dezelfde voorraad
        Winkels.Winkel w = Karavaan.maakWinkel(3);
        helper.assertTrue(w.waar("regenboogdrankje") != null && w.waar("herrolknabbel") != null
                && w.waren().size() == 5, "stock " + w.waren());
        helper.assertTrue(Karavaan.maakWinkel(3).waren().stream().map(Winkels.Waar::id).toList()
                .equals(w.waren().stream().map(Winkels.Waar::id).toList()),
                "the same rotation gives another stock");
        boolean anders = false;
        // Rotations 4 to 11 are compared with rotation 3, and at least one must differ.
        for (int i = 4; i < 12; i++) {
            anders |= !Karavaan.maakWinkel(i).waren().stream().map(Winkels.Waar::id).toList()
                    .equals(w.waren().stream().map(Winkels.Waar::id).toList());
        }
        helper.assertTrue(anders, "the stock never rotates");
        helper.assertTrue(Winkels.winkel("karavaan") != null, "shop karavaan not registered");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = "vadsrijk_momenten")
    public static void golfTiming(GameTestHelper helper) {
        // The tests treat the third argument as the player's distance and 1450 as the zone edge
        // the wave must reach by tick 400.
        GolfBaan b = new GolfBaan(330, -398, 500, 1450);
        // de golf start in de tempel en groeit zonder sprongen
        helper.assertTrue(b.straal(0) == 0, "starts at the temple");
        // Ticks 60 and 200 are later pinned to radii 380 and 620, 240 blocks over 140 ticks; the
        // point (0, -44) lies about 484 blocks from (330, -398), between those two radii.
        double vorige = 0;
        // Over 410 ticks the radius may never shrink, with a 1e-9 tolerance for rounding, and must
        // grow by less than 25 blocks per tick.
        for (int t = 1; t <= 410; t++) {
            double r = b.straal(t);
            helper.assertTrue(r >= vorige - 1e-9, "the wave shrinks at " + t);
            helper.assertTrue(r - vorige < 25, "the wave jumps at " + t + ": " + (r - vorige));
            vorige = r;
        }
        // trage fase rond de speler
        helper.assertTrue(Math.abs(b.straal(60) - 380) < 1e-6 && Math.abs(b.straal(200) - 620) < 1e-6,
                "slow phase around the player");
        // na 400 is de hele zone bereikt
        helper.assertTrue(b.straal(400) >= 1449.999999, "does not reach the zone edge");
        // de plek van de speler heelt pas in de trage fase
        helper.assertTrue(!b.heel(0, -44, 60) && b.heel(0, -44, 200), "the player's spot heals during the slow phase");
        // speler dicht bij de tempel
        GolfBaan dichtbij = new GolfBaan(330, -398, 20, 1450);
        // With the third argument at 20, the radius must still be 0 at tick 60 yet past 100 at
        // tick 200.
        helper.assertTrue(dichtbij.straal(60) == 0 && dichtbij.straal(200) > 100,
                "near the temple " + dichtbij.straal(200));
        helper.succeed();
    }

    /** De kar en de handelaar kunnen niet kapot en worden niet opgeslagen. */
    @GuhTest(template = "empty", batch = "vadsrijk_momenten")
    public static void karKanNietKapot(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        // Both entities come from the registered types with the EVENT spawn reason; create may
        // return null, which the next assertion checks.
        KaravaanSlak slak = MomentenRegistry.KARAVAAN.get().create(sl, EntitySpawnReason.EVENT);
        HandelGuh guh = MomentenRegistry.HANDELAAR.get().create(sl, EntitySpawnReason.EVENT);
        helper.assertTrue(slak != null && guh != null, "entities not created");

        Vec3 pos = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2, 1, 2)));
        slak.snapTo(pos.x, pos.y, pos.z, 0, 0);
        // kleed is called before the trader is placed and added to the level.
        guh.kleed();
        guh.snapTo(pos.x, pos.y + 1, pos.z, 0, 0);
        sl.addFreshEntity(slak);
        sl.addFreshEntity(guh);
        // Both are added to the level first, and the trader must then report the cart as its
        // vehicle.
        helper.assertTrue(guh.startRiding(slak, true, false) && guh.getVehicle() == slak,
                "the trader does not sit on the cart");

        // The mock player is the source of a 50-damage player attack on each entity.
        ServerPlayer p = GuhMockPlayer.of(helper);
        // de kar wordt niet geraakt
        helper.assertTrue(!slak.hurtServer(sl, sl.damageSources().playerAttack(p), 50),
                "the cart can be hurt");
        // de handelaar raakt geen leven kwijt
        guh.hurtServer(sl, sl.damageSources().playerAttack(p), 50);
        // The trader's hurtServer result is ignored; it must only stay alive at full health after
        // the hit.
        helper.assertTrue(guh.isAlive() && guh.getHealth() == guh.getMaxHealth(),
                "the trader guh got hurt");
        // geen van beiden wordt opgeslagen
        helper.assertTrue(!slak.shouldBeSaved() && !guh.shouldBeSaved(), "caravan entities are saved");
        // Both are discarded by hand before succeeding so they leave the test level.
        slak.discard();
        guh.discard();
        helper.succeed();
    }
}
