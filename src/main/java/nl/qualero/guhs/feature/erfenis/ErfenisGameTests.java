/*
 * Checks the village rules of the erfenis feature as Minecraft GameTests. Each test is a static
 * method tagged GuhTest, runs in one batch on the empty template and needs no player. Most tests
 * build a Base in memory with start() or ruim() and set its public fields directly. They move time
 * forward by calling bijwerken with absolute timestamps (T0 plus hours and minutes), then read
 * buffers, stock and refusal keys back. The checking methods used here answer null when an action
 * is allowed, or an object whose key() is compared with an erfenis.fout string. Only the Leverkist
 * and stamping tests use the server or the world.
 */
package nl.qualero.guhs.feature.erfenis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;

import nl.qualero.guhs.feature.erfenis.kaart.Handje;
import nl.qualero.guhs.feature.erfenis.sherlock.Zaken;
import nl.qualero.guhs.feature.erfenis.vorm.GebouwVormen;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * GameTests van de dorpsregels.
 * Alles draait direct op de Base-regels, zonder speler.
 */
public class ErfenisGameTests {

    /**
     * Every test names this batch, so the GameTest runner groups and runs them together.
     */
    private static final String BATCH = "erfenis";
    /**
     * Fixed start time in milliseconds. Every moment in these tests is T0 plus an offset, so an
     * elapsed time can be read straight from the sum.
     */
    private static final long T0 = 1_000_000_000L;
    /**
     * One hour in milliseconds (60 × MIN). Build timers, intake times and Leverkist allowances are
     * all compared in these units.
     */
    private static final long UUR = 3_600_000L;
    private static final long MIN = 60_000L;

    /**
     * A freshly created base for a random owner id, made at T0. It keeps whatever goods Base.nieuw
     * hands out unless a test clears them.
     */
    private static Base start() {
        return Base.nieuw(UUID.randomUUID(), "Testguh", 0, 0, T0);
    }

    /**
     * A base with the usual limits lifted, so a test can place and upgrade freely: all land open,
     * Hoeve at level 10, a million Guhlden. Goods are cleared so stock checks start from zero.
     */
    private static Base ruim() {
        Base b = start();
        b.allesOpen();
        b.hoeve().level = 10;
        b.guhlden = 1_000_000;
        b.goederen.clear();
        return b;
    }

    /**
     * Floating-point comparison with a relative tolerance of one millionth of the expected value,
     * and never below 1e-6 absolute. For an expected 120 the allowed error is 1.2e-4; for an
     * expected 0.25 it falls back to 1e-6.
     */
    private static boolean ongeveer(double a, double b) {
        return Math.abs(a - b) < Math.max(1e-6, Math.abs(b) * 1e-6);
    }

    /** Productietabellen, kosten en bouwtijden per level. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void tienLevels(GameTestHelper helper) {
        // The first recipe of the Kippenhok is taken as the egg recipe. The asserted rates show
        // the level curve: L1 is 70% of 20 (14), L2 is 20, L3 sits halfway between 20 and 30 (25),
        // and L10 reaches 90.
        Recept ei = Productie.recepten(GebouwType.KIPPENHOK).get(0);
        helper.assertTrue(ongeveer(Productie.perUur(GebouwType.KIPPENHOK, ei, 1), 14), "kippenhok L1 = 70% of 20");
        helper.assertTrue(ongeveer(Productie.perUur(GebouwType.KIPPENHOK, ei, 2), 20), "kippenhok L2 = balans L1");
        helper.assertTrue(ongeveer(Productie.perUur(GebouwType.KIPPENHOK, ei, 3), 25), "kippenhok L3 = halfway 20..30");
        helper.assertTrue(ongeveer(Productie.perUur(GebouwType.KIPPENHOK, ei, 10), 90), "kippenhok L10 = balans L5");
        Recept wol = Productie.recepten(GebouwType.MAMMOETWEI).get(0);
        // The Mammoetwei is checked only at L3, where 12 per hour is expected for the first
        // recipe.
        helper.assertTrue(ongeveer(Productie.perUur(GebouwType.MAMMOETWEI, wol, 3), 12), "mammoetwei L3 = 12 (3 levels)");

        // Kosten en tijden
        helper.assertTrue(Prijzen.gebouw(GebouwType.KIPPENHOK, 1).guhlden() == 15
                && Prijzen.gebouw(GebouwType.KIPPENHOK, 2).guhlden() == 30, "class A: L1 half of 30, L2 30");
        // Besides Guhlden, a price can carry village goods (goederen) and items from the main
        // world (hoofdwereld). Both maps are keyed differently: goods by Goed, world items by item
        // id string.
        helper.assertTrue(Prijzen.gebouw(GebouwType.KIPPENHOK, 10).guhlden() == 4000, "class A L10 = 4000");
        helper.assertTrue(Prijzen.gebouw(GebouwType.TIMMERSCHUUR, 7).hoofdwereld()
                .containsKey("guhs:vahoege_vads_ingot"), "3rd builder asks vads ingots");
        // A Koeienstal L2 asks 30 planks, which the message reads as one and a half times the
        // amount a normal building pays.
        helper.assertTrue(Prijzen.gebouw(GebouwType.KOEIENSTAL, 2).goederen().get(Goed.PLANK) == 30,
                "large building: x1.5 goods");
        // Build times are in milliseconds, so 20 minutes is 1,200,000.
        helper.assertTrue(Prijzen.gebouw(GebouwType.LOKET, 1).tijdMs() == 20 * MIN, "loket L1 20 min");
        // Walks every building type and every level up to its topLevel. The Hoeve starts at level
        // 2 because its first level is never bought. Each timer must be positive and at most four
        // hours (14,400,000 ms).
        for (GebouwType t : GebouwType.values()) {
            for (int l = (t == GebouwType.HOEVE ? 2 : 1); l <= t.topLevel(); l++) {
                long tijd = Prijzen.gebouw(t, l).tijdMs();
                helper.assertTrue(tijd > 0 && tijd <= 4 * UUR, t.id + " L" + l + ": timer between 1 min and 4 hours");
            }
        }
        // The Vadsmast cap grows from 40 at L1 to 140 at L10. The vadskracht test relies on the
        // value 40 through vkInDorp.
        helper.assertTrue(Productie.vadsmastCap(1) == 40 && Productie.vadsmastCap(10) == 140, "vadsmast 40 -> 140");
        // The café bonus steps: 5% at level 4, 10% from level 5, 15% at level 9.
        helper.assertTrue(Productie.bonusProcent(4) == 5 && Productie.bonusProcent(5) == 10
                && Productie.bonusProcent(9) == 15, "café 5/10/15");
        // Builder count depends on the Timmerschuur level: 1 without one (level 0), 2 from L1
        // through L6, 3 from L7.
        helper.assertTrue(Productie.bouwers(0) == 1 && Productie.bouwers(1) == 2 && Productie.bouwers(6) == 2
                && Productie.bouwers(7) == 3, "builders 1 / 2 (L1) / 3 (L7)");
        helper.succeed();
    }

    /** Offline bijwerken: de gewenste voorbeeldwaarden, zonder speler. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void offlineProductie(GameTestHelper helper) {
        // A rich base with one Kippenhok at L2 and one resident. bijgewerkt is set to T0 so the
        // first update counts exactly one hour.
        Base b = ruim();
        Gebouw hok = b.nieuwGebouw(GebouwType.KIPPENHOK, 2, 53, 41, 0, T0);
        b.bewoners = 1;
        b.bijgewerkt = T0;
        // One hour at L2: 20 eggs plus 10 feathers land in the building's own buffer, not in
        // village storage.
        b.bijwerken(T0 + 1 * UUR);
        helper.assertTrue(ongeveer(hok.inBuffer(Goed.EI), 20) && ongeveer(hok.inBuffer(Goed.VEER), 10),
                "1 hour: 20 eggs + 10 feathers, got " + hok.inBuffer(Goed.EI));
        // Ten hours would give 200 eggs, but the buffer stops at 120, which is six hours of L2
        // output. vol() then reports the basket as full.
        b.bijwerken(T0 + 10 * UUR); // L2: vol bij 120 eieren
        helper.assertTrue(ongeveer(hok.inBuffer(Goed.EI), 120),
                "full after 6 hours (L2): 120 eggs, got " + hok.inBuffer(Goed.EI));
        helper.assertTrue(hok.vol(), "the basket is full");
        // Raising the level and emptying the buffer by hand, then jumping 20 more hours, shows the
        // L7 basket holds eight hours of L7 output. The 20 hours are more than enough to fill it.
        hok.level = 7;
        hok.buffer.clear();
        b.bijwerken(T0 + 30 * UUR);
        helper.assertTrue(ongeveer(hok.inBuffer(Goed.EI),
                8 * Productie.perUur(GebouwType.KIPPENHOK, Productie.recept(hok), 7)), "L7: 8 hours");

        // Geen bewoners -> gebouw gaat -25 %
        Base c = ruim();
        // Same setup with no residents. One hour gives 15 eggs instead of 20, i.e. 75% speed.
        Gebouw h2 = c.nieuwGebouw(GebouwType.KIPPENHOK, 2, 53, 41, 0, T0);
        c.bewoners = 0;
        c.bijgewerkt = T0;
        c.bijwerken(T0 + 1 * UUR);
        helper.assertTrue(ongeveer(h2.inBuffer(Goed.EI), 15), "no staff: 75%, got " + h2.inBuffer(Goed.EI));
        // werkFactor(places, staff) drops 25% per empty workplace with a floor of 25%. With 3
        // places and 0 staff that is 1 − 0.75 = 0.25; with 1 of 3 staffed it is 0.5. With 5 empty
        // places the −25% result is clamped to 0.25.
        helper.assertTrue(ongeveer(Productie.werkFactor(3, 0), 0.25) && ongeveer(Productie.werkFactor(3, 1), 0.5)
                && ongeveer(Productie.werkFactor(5, 0), 0.25), "-25% per empty workplace, never under 25%");
        helper.succeed();
    }

    /**
     * Verwerken: een Molen haalt zijn grondstof uit de dorpsopslag en wacht als die op is.
     * Een Kaasmakerij maakt pas vanaf L3 kaasknabbels.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void verwerkingGebruiktOpslag(GameTestHelper helper) {
        // The mill draws graan from village storage, so the grain must be stocked before the
        // update runs.
        Base b = ruim();
        Gebouw molen = b.nieuwGebouw(GebouwType.MOLEN, 2, 53, 41, 0, T0);
        b.bewoners = 1;
        b.geefGoed(Goed.GRAAN, 100); // eerst de grondstof
        b.bijgewerkt = T0;
        // At L2 the mill makes 20 meel per hour using 2 graan each: after one hour 40 of the 100
        // graan are used and 60 remain.
        b.bijwerken(T0 + 1 * UUR); // L2 = balans L1 -> 20 meel/u
        helper.assertTrue(ongeveer(molen.inBuffer(Goed.MEEL), 20) && ongeveer(b.goed(Goed.GRAAN), 60),
                "1 hour at L2 (= balans L1): 20 meel from 40 graan");
        // Two more hours could make 40 meel, but only 60 graan are left. They make 30 meel, for 50
        // in total, after which the mill sits idle with empty storage.
        b.bijwerken(T0 + 3 * UUR); // graan op: 50 meel, dan wacht de molen
        helper.assertTrue(ongeveer(molen.inBuffer(Goed.MEEL), 50) && b.goed(Goed.GRAAN) < 1e-6,
                "graan gone: 50 meel, then it waits");

        // Kaasknabbels pas vanaf L3
        Gebouw kaas = b.nieuwGebouw(GebouwType.KAASMAKERIJ, 2, 53, 51, 0, T0);
        // kies picks a recipe by index for a building. Index 1 (kaasknabbels) is refused at L2 and
        // accepted once the level is set to 3, after which recipe() reports KAASKNABBEL as the
        // output.
        helper.assertTrue(b.kies(kaas.id, 1) != null, "kaasknabbels only from L3");
        kaas.level = 3;
        helper.assertTrue(b.kies(kaas.id, 1) == null && Productie.recept(kaas).uit() == Goed.KAASKNABBEL,
                "L3: kaasknabbels");
        helper.succeed();
    }

    /** Opslag en caps per goed, de Opslagschuur en het Guhlden-maximum. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void opslagEnCaps(GameTestHelper helper) {
        // Uses start() rather than ruim(), so the Hoeve keeps its starting level and storage stays
        // at 450.
        Base b = start();
        b.goederen.clear();
        Gebouw hok = b.nieuwGebouw(GebouwType.KIPPENHOK, 1, 53, 41, 0, T0);
        // The buffer is filled directly with 500 eggs, far above what storage can take, to test
        // the per-good cap during collection.
        hok.buffer.put(Goed.EI, 500d);
        helper.assertTrue(b.opslag() == 450, "start: only the Hoeve's room (1.9.5: 450)");
        // Eieren mogen ¼ van de opslag innemen
        int capEi = b.opslagCap(Goed.EI);
        // The egg cap is a quarter of storage, rounded: 450 / 4 = 112.5, and Math.round gives 113.
        helper.assertTrue(capEi == Math.round(450 / 4.0), "eggs may take a quarter of the storage, not " + capEi);
        // ophalen returns a map of what moved into storage. Only the 113 eggs under the cap move,
        // leaving 387 in the basket. The seeded Random keeps any random part of collection the
        // same on every run.
        Object r = b.ophalen(hok.id, new Random(1));
        helper.assertTrue(r instanceof Map<?, ?> m && (int) m.get(Goed.EI) == capEi, "only what fits under the egg cap");
        helper.assertTrue(ongeveer(hok.inBuffer(Goed.EI), 500 - capEi), "the rest stays in the basket");
        // ruimte is the room left for one good. Eggs are at their cap while graan still has room,
        // so caps are per good and not one shared limit.
        helper.assertTrue(b.ruimte(Goed.EI) == 0 && b.ruimte(Goed.GRAAN) > 0, "eggs full, the storage still has room for other goods");
        // Beloningen zitten ook in de caps: lukt er maar een deel, dan alleen dat deel
        helper.assertTrue(b.geefGoed(Goed.EI, 10) == 0 && b.geefGoed(Goed.GRAAN, 10) == 10,
                "rewards respect the cap per good too");
        // Bouwstof mag het meest innemen, dure goederen het minst
        helper.assertTrue(b.opslagCap(Goed.STAM) > b.opslagCap(Goed.GRAAN)
                && b.opslagCap(Goed.GRAAN) > b.opslagCap(Goed.KAAS),
                "building stuff may take the most, dear things the least");

        // Planken hebben een eigen cap
        Gebouw zaag = b.nieuwGebouw(GebouwType.HOUTZAGERIJ, 1, 41, 41, 0, T0);
        // 2000 planks are more than the plank cap. After collection, stock equals opslagCap(PLANK)
        // exactly. Planks may not go home, so kanOphalen then refuses with the full key, unlike
        // eggs in the Leverkist test.
        zaag.buffer.put(Goed.PLANK, 2000d);
        b.ophalen(zaag.id, new Random(1));
        helper.assertTrue(b.heeft(Goed.PLANK) == b.opslagCap(Goed.PLANK), "planks stop at their own cap");
        helper.assertTrue("erfenis.fout.vol".equals(b.kanOphalen(zaag.id).key()), "planks may not go home: the sawmill waits");

        // Een Opslagschuur geeft extra ruimte
        b.nieuwGebouw(GebouwType.OPSLAGSCHUUR, 2, 41, 53, 0, T0);
        // Storage grows by exactly Productie.opslagschuur(2) over the Hoeve's 450.
        helper.assertTrue(b.opslag() == 450 + Productie.opslagschuur(2), "an Opslagschuur adds room");

        // H1 houdt 500 Guhlden
        b.guhlden = 0;
        // geefGuhlden returns the amount accepted. From 0, an offer of 10,000 is cut to the 500 a
        // level-1 Hoeve holds.
        helper.assertTrue(b.geefGuhlden(10_000) == 500 && b.guhlden == 500, "H1 holds 500 Guhlden");
        helper.succeed();
    }

    /**
     * Overloop naar de Leverkist: staat een goed op zijn cap, dan kan het gebouw toch worden
     * opgehaald en gaat wat niet meer past naar de Leverkist.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void overloopNaarLeverkist(GameTestHelper helper) {
        Base b = start();
        // The base gets an owner id before haalOp, which is the path that sends overflow to the
        // Leverkist.
        b.eigenaar = UUID.randomUUID();
        b.goederen.clear();
        Gebouw hok = b.nieuwGebouw(GebouwType.KIPPENHOK, 1, 53, 41, 0, T0);
        // Offering 10,000 eggs fills egg stock to its cap, which the next assertion confirms.
        b.geefGoed(Goed.EI, 10_000);
        int cap = b.opslagCap(Goed.EI);
        helper.assertTrue(b.heeft(Goed.EI) == cap, "eggs at their cap");
        hok.buffer.put(Goed.EI, 30d);
        // Eggs may go home, so a full egg stock does not block collection; kanOphalen answers
        // null.
        helper.assertTrue(b.kanOphalen(hok.id) == null,
                "a full good that may go home can still be collected");
        // haalOp returns an Object array whose second element is a raw map of what went to the
        // Leverkist. castGoed turns that map into Goed counts, and here all 30 eggs are expected
        // there.
        Object r = Erfenis.haalOp(helper.getLevel().getServer(), b, hok.id, T0);
        helper.assertTrue(r instanceof Object[] uit
                        && Erfenis.castGoed((Map) uit[1]).getOrDefault(Goed.EI, 0) == 30,
                "the 30 eggs went to the Leverkist");
        // Storage is left at its cap and the basket is emptied, so no egg is lost or counted
        // twice.
        helper.assertTrue(b.heeft(Goed.EI) == cap && hok.inBuffer(Goed.EI) < 1e-6,
                "the storage stays at its cap, the basket is empty");
        helper.succeed();
    }

    /** Upgraderegels: hoeveslot, bouwers, doelen, overgroei. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void upgradeRegels(GameTestHelper helper) {
        // A start base with 500 Guhlden, so money is not what blocks the first checks.
        Base b = start();
        b.guhlden = 500;
        helper.assertTrue("erfenis.fout.slot".equals(b.kanKopen(GebouwType.KONIJNENREN).key()),
                "konijnenren waits for Hoeve 3");
        // The first Kippenhok is free; once it is placed, a second one is locked behind a higher
        // Hoeve.
        helper.assertTrue(b.kanKopen(GebouwType.KIPPENHOK) == null
                && b.prijsNieuw(GebouwType.KIPPENHOK).guhlden() == 0, "first kippenhok free");
        helper.assertTrue(b.plaats(GebouwType.KIPPENHOK, 53, 41, 0, T0, 0) == null, "placed in the open middle");
        helper.assertTrue("erfenis.fout.slot".equals(b.kanKopen(GebouwType.KIPPENHOK).key()),
                "a 2nd kippenhok waits for Hoeve 4");
        // After this update the land at 5,5 is still overgrown and refuses a Guhhutje. The
        // Kippenhok at 53,41 stands at level 1.
        b.bijwerken(T0 + 1);
        helper.assertTrue("erfenis.fout.overwoekerd".equals(b.kanPlaatsen(GebouwType.GUHHUTJE, 5, 5, 0).key()),
                "not on overgrown land");

        Gebouw hok = b.op(53, 41);
        helper.assertTrue(hok != null && hok.level == 1, "built");
        // Een gebouw mag niet hoger dan de Hoeve reikt
        helper.assertTrue("erfenis.fout.hoeve_level".equals(b.kanVerbeteren(hok.id).key()), "L2 needs Hoeve 2");
        Gebouw h = b.hoeve();
        // Doelen: 1 bewoner, 1 bestelling, 1 opgeruimd plukje
        b.goederen.put(Goed.PLANK, 100d);
        b.goederen.put(Goed.EI, 50d);
        helper.assertTrue("erfenis.fout.doel".equals(b.kanVerbeteren(h.id).key()), "goals first (1 resident, 1 order, 1 plukje)");
        b.bewoners = 1;
        b.bestellingen = 1;
        b.opgeruimd[0] = true;
        helper.assertTrue(b.kanVerbeteren(h.id) == null, "goals reached: the Hoeve may go up");
        // Starting the upgrade takes the only builder. Buying an Akker is then refused with the
        // builder key rather than a price or lock key.
        helper.assertTrue(b.verbeter(h.id, T0 + 10, -1) == null, "Hoeve 2 starts");
        // Eén bouwer: die werkt aan Hoeve 2
        helper.assertTrue("erfenis.fout.bouwer".equals(b.kanKopen(GebouwType.AKKER).key()), "one builder: busy");
        // The update runs until the Hoeve 2 timer (T0 + 10 + its build time) has passed. That
        // finishes the upgrade and lifts the Kippenhok's level limit.
        b.bijwerken(T0 + 10 + Prijzen.hoeve(2).tijdMs());
        helper.assertTrue(b.hoeveLevel() == 2 && b.kanVerbeteren(hok.id) == null, "Hoeve 2: kippenhok L2 allowed");

        // Hoeve 7 vraagt een Loket
        helper.assertTrue(Prijzen.doelen(7).stream().anyMatch(d -> d.soort().equals("loket")),
                "Hoeve 7 needs a Loket");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void bouwers(GameTestHelper helper) {
        // Even at Hoeve 10, ruim() gives one builder, because the count follows the Timmerschuur
        // (0 gives 1). 5000 planks remove goods as a limit.
        Base b = ruim();
        b.goederen.put(Goed.PLANK, 5000d);
        helper.assertTrue(b.bouwers() == 1, "one builder");
        helper.assertTrue(b.plaats(GebouwType.AKKER, 53, 41, 0, T0, -1) == null, "job 1");
        helper.assertTrue("erfenis.fout.bouwer".equals(b.kanKopen(GebouwType.BOSJE).key()), "no second job");
        // Timmerschuur L1 -> 2 bouwers
        b.nieuwGebouw(GebouwType.TIMMERSCHUUR, 1, 41, 56, 0, T0);
        helper.assertTrue(b.bouwers() == 2 && b.vrijeBouwers() == 1, "Timmerschuur: 2 builders");
        helper.assertTrue(b.plaats(GebouwType.BOSJE, 70, 20, 0, T0, -1) == null, "job 2 with the second builder");
        helper.assertTrue("erfenis.fout.bouwer".equals(b.kanKopen(GebouwType.GUHHUTJE).key()), "no third job");
        helper.succeed();
    }

    /** Bewoners trekken geleidelijk in: Guhhutjes geven ruimte, een Speeltuin versnelt. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void bewonersTrekkenIn(GameTestHelper helper) {
        // One Guhhutje L1 gives room for two residents, and nobody lives there yet.
        Base b = ruim();
        b.nieuwGebouw(GebouwType.GUHHUTJE, 1, 53, 41, 0, T0);
        b.bijgewerkt = T0;
        // The first update at T0 schedules the first move-in 15 minutes later (volgendeIntrek = T0
        // + 900,000).
        b.bijwerken(T0);
        helper.assertTrue(b.maxBewoners() == 2 && b.bewoners == 0
                && b.volgendeIntrek == T0 + 15 * MIN, "room for 2, first in 15 min");
        // At 16 minutes the first resident has moved in. By five hours both places are filled,
        // volgendeIntrek is back to 0 as nothing is pending, and the moment bewoners:2 has been
        // recorded.
        b.bijwerken(T0 + 16 * MIN);
        helper.assertTrue(b.bewoners == 1, "one after 15 min");
        b.bijwerken(T0 + 5 * UUR);
        helper.assertTrue(b.bewoners == 2 && b.volgendeIntrek == 0, "full: 2");
        helper.assertTrue(b.momenten.contains("bewoners:2"), "moment bewoners:2");
        // Een Speeltuin versnelt: de volgende komt na 7,5 min
        b.nieuwGebouw(GebouwType.SPEELTUIN, 1, 60, 41, 0, T0);
        b.bijwerken(T0 + 5 * UUR + 1);
        helper.assertTrue(b.volgendeIntrek == T0 + 5 * UUR + 450_000L,
                "a Speeltuin: 7.5 min, got " + (b.volgendeIntrek - T0));
        helper.succeed();
    }

    /** Vadskracht: de Vadsmast bepaalt hoeveel VK het dorp bereikt, en VK bepaalt wat er werkt. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void vadskracht(GameTestHelper helper) {
        // A Glasblazerij L8 and a Mammoetwei L2, with far more residents than needed so staffing
        // does not slow them. Zand is stocked as input for the glassworks.
        Base b = ruim();
        Gebouw glas = b.nieuwGebouw(GebouwType.GLASBLAZERIJ, 8, 53, 41, 0, T0);
        Gebouw mam = b.nieuwGebouw(GebouwType.MAMMOETWEI, 2, 20, 20, 0, T0);
        b.bewoners = 100;
        b.geefGoed(Goed.ZAND, 140);
        // Zonder VK: de glasblazerij op L6-snelheid, de mammoeten slapen
        Recept r = Productie.recept(glas);
        // nuPerUur is the current rate with Vadskracht taken into account. Without any VK the L8
        // glassworks runs at the L6 rate, and the mammoths produce nothing.
        helper.assertTrue(ongeveer(Productie.nuPerUur(b, glas), Productie.perUur(GebouwType.GLASBLAZERIJ, r, 6)),
                "no VK: L6 speed");
        helper.assertTrue(Productie.nuPerUur(b, mam) == 0, "no VK: the mammoths sleep");

        // vk holds 500, but nothing reaches the village without a Vadsmast. With a Vadsmast L1,
        // vkInDorp is 40, the vadsmastCap(1) value.
        b.vk = 500;
        helper.assertTrue(b.vkInDorp() == 0, "no Vadsmast: nothing arrives");
        b.nieuwGebouw(GebouwType.VADSMAST, 1, 70, 41, 0, T0);
        helper.assertTrue(b.vkInDorp() == 40, "Vadsmast L1 takes 40");
        // With 40 VK available the glassworks needs 8 and returns to its full L8 rate. The
        // mammoths need 20 more, 28 in total, which still fits within 40.
        helper.assertTrue(ongeveer(Productie.nuPerUur(b, glas), Productie.perUur(GebouwType.GLASBLAZERIJ, r, 8)),
                "8 VK: full speed");
        // 8 + mammoet 20 = 28 <= 40: mammoet mag draaien
        helper.assertTrue(Productie.nuPerUur(b, mam) > 0, "glas 8 + mammoet 20 = 28 <= 40: the mammoths work");
        helper.succeed();
    }

    /** Opruimen van plukjes, kopen van kavels en de indeling van het land. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void opruimenEnKavels(GameTestHelper helper) {
        Base b = start();
        b.guhlden = 500;

        // Het eerste plukje van ring 1 en van ring 2
        int ring1 = -1, ring2 = -1;
        for (int i = 0; i < 72; i++) {
            if (Plot.ring(i) == 1 && ring1 < 0) ring1 = i;
            if (Plot.ring(i) == 2 && ring2 < 0) ring2 = i;
        }
        helper.assertTrue("erfenis.fout.slot".equals(b.kanOpruimen(ring2).key()), "ring 2 waits for Hoeve 3");
        // Clearing a ring-1 plot costs 25 Guhlden (500 → 475) and starts a job. Ring 2 is locked
        // until Hoeve 3.
        helper.assertTrue(b.opruimen(ring1, T0, -1) == null && b.guhlden == 475, "ring 1 costs 25");
        int voor = b.opslagGebruikt();
        // Two minutes later the job is done: the plot counts as cleared, storage use has grown by
        // at least 10, and the moment plukje_opgeruimd:1 is recorded.
        b.bijwerken(T0 + 2 * MIN);
        helper.assertTrue(b.opgeruimd[ring1] && b.opslagGebruikt() >= voor + 10, "cleared: 10-20 wood or stone");
        helper.assertTrue(b.momenten.contains("plukje_opgeruimd:1"), "moment plukje_opgeruimd:1");
        // Opgeruimd land is open
        int[] hoek = Plot.plukjeHoek(ring1);
        helper.assertTrue(b.open(hoek[0], hoek[1]), "the land is open now");
        // Kavels: pas na alle plukjes open, dan 600/1200 Guhlden
        helper.assertTrue("erfenis.fout.eerst_opruimen".equals(b.kanKavel(0).key()), "kavels after all plukjes");
        b.allesOpen();
        b.kavels = 0;
        b.hoeve().level = 6; // 2 kavels
        b.guhlden = 5000;
        b.goederen.put(Goed.PLANK, 100d);
        // Kavel prices rise: the first costs 600 (5000 → 4400), the second 1200 (4400 → 3200). A
        // third is refused at Hoeve 6.
        helper.assertTrue(b.kavelKopen(3) == null && b.guhlden == 4400, "kavel 1: 600");
        helper.assertTrue(b.kavelKopen(5) == null && b.guhlden == 3200, "kavel 2: 1200");
        helper.assertTrue("erfenis.fout.slot".equals(b.kanKavel(7).key()), "H6: 2 kavels");

        // De indeling zelf
        int[] ringen = new int[4];
        // For each plot the rings are counted, and a tile 3 and 5 steps in from its corner must
        // map back to that plot. The rings hold 16, 24 and 32 plots, which adds up to all 72.
        for (int i = 0; i < 72; i++) {
            ringen[Plot.ring(i)]++;
            int[] c = Plot.plukjeHoek(i);
            helper.assertTrue(Plot.plukjeOp(c[0] + 3, c[1] + 5) == i, "plukje " + i + " round trip");
        }
        helper.assertTrue(ringen[1] == 16 && ringen[2] == 24 && ringen[3] == 32, "rings 16/24/32");
        // Elke tegel van het 104x104-vlak hoort in precies één deel
        for (int x = 0; x < 104; x++) {
            for (int z = 0; z < 104; z++) {
                int delen = (Plot.inMidden(x, z) ? 1 : 0) + (Plot.plukjeOp(x, z) >= 0 ? 1 : 0)
                        + (Plot.kavelOp(x, z) >= 0 ? 1 : 0);
                helper.assertTrue(delen == 1, "tile " + x + "," + z + " in " + delen + " parts");
            }
        }
        for (int k = 0; k < 16; k++) {
            // kavelVak gives x, z, width and depth. The last tile (x + width − 1, z + depth − 1)
            // must map back to the same kavel, for all 16 kavels.
            int[] v = Plot.kavelVak(k);
            helper.assertTrue(Plot.kavelOp(v[0] + v[2] - 1, v[1] + v[3] - 1) == k, "kavel " + k + " round trip");
        }
        helper.succeed();
    }

    /** Leverkist: stammen mogen met 150 per uur naar huis, tot 8 uur opgespaard; wol heeft geen cap. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void leverkistCaps(GameTestHelper helper) {
        Base b = ruim();
        // Two Opslagschuren at L10 give room for the 3000 logs and 3000 wool stocked next.
        b.nieuwGebouw(GebouwType.OPSLAGSCHUUR, 10, 41, 56, 0, T0);
        b.nieuwGebouw(GebouwType.OPSLAGSCHUUR, 10, 53, 41, 0, T0);
        b.geefGoed(Goed.STAM, 3000);
        b.geefGoed(Goed.WOL, 3000);
        b.geefGoed(Goed.PLANK, 100);
        // 150/u x 8 u = 1200 stammen, dan is de cap op
        helper.assertTrue(b.magNaarHuis(Goed.STAM, T0) == 1200, "8 hours of 150 logs saved up");
        helper.assertTrue(b.naarHuis(Goed.STAM, 1200, T0) instanceof Map, "1200 logs go home");
        helper.assertTrue(b.kanNaarHuis(Goed.STAM, 1, T0) != null, "then the cap is used up");
        helper.assertTrue(b.magNaarHuis(Goed.STAM, T0 + UUR) == 150, "an hour later: 150 more");
        // Wol heeft geen cap
        helper.assertTrue(b.magNaarHuis(Goed.WOL, T0) == b.heeft(Goed.WOL), "wool: no cap");
        // Planken blijven in het dorp (half-producten)
        helper.assertTrue(!Goed.PLANK.naarHuis()
                && "erfenis.fout.niet_naar_huis".equals(b.kanNaarHuis(Goed.PLANK, 1, T0).key()),
                "planks stay in the village (half-products)");
        // 70 wol gaat als 70 witte wol naar huis
        Object r = b.naarHuis(Goed.WOL, 70, T0);
        // naarHuis returns a map from Minecraft item ids to counts: 70 wool becomes 70
        // minecraft:white_wool.
        helper.assertTrue(r instanceof Map<?, ?> m && Integer.valueOf(70).equals(m.get("minecraft:white_wool")),
                "white wool goes home finished");
        helper.succeed();
    }

    /** Wat opgeslagen is, is na het laden nog precies zo. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void opslaanEnLaden(GameTestHelper helper) {
        Base b = ruim();
        // The fifth argument of nieuwGebouw is the rotation, checked after loading as rot == 1.
        // The fields set below cover the recipe choice, buffer contents, palette, block selection,
        // paths, Loket items, finds, kavels and orders.
        Gebouw a = b.nieuwGebouw(GebouwType.AKKER, 3, 53, 41, 1, T0);
        a.keuze = 2;
        a.buffer.put(Goed.WORTEL, 12.5);
        a.palet = 3;
        a.paletGekozen = true;
        Gebouw w = b.nieuwGebouw(GebouwType.BOUWBLOKKENWERKPLAATS, 2, 41, 56, 0, T0);
        w.selectie.add("guhs:pastelbaksteen_aqua");
        b.paden[527] = 1;
        b.padSoorten.add("zandpaadje");
        b.loket.put("guhs:guh_kristal", 5);
        b.vondsten.add("roestig_sleuteltje");
        // Plot 10 is marked uncleared before opruimen, so the base carries exactly one unfinished
        // clearing job into the save.
        b.opgeruimd[10] = false;
        b.opruimen(10, T0, -1);
        b.kavels = 5;
        b.bestellingen = 7;

        // A full round trip through save and load. Each assertion compares the loaded copy with
        // the original or with the set values.
        Base t = Base.load(b.save());
        Gebouw ta = t.gebouw(a.id);
        helper.assertTrue(ta != null && ta.keuze == 2 && ongeveer(ta.inBuffer(Goed.WORTEL), 12.5)
                && ta.palet == 3 && ta.paletGekozen && ta.rot == 1, "building kept");
        helper.assertTrue(t.gebouw(w.id).selectie.contains("guhs:pastelbaksteen_aqua"), "Bouwkeet choice kept");
        helper.assertTrue(t.paden[527] == 1 && t.padSoorten.equals(b.padSoorten),
                "paths kept");
        helper.assertTrue(t.loket.equals(b.loket) && t.vondsten.equals(b.vondsten)
                && t.kavels == b.kavels && t.bestellingen == 7, "rest kept");
        // The only job is the clearing job, stored with soort 1.
        helper.assertTrue(t.bouwen.size() == 1 && t.bouwen.get(0).soort() == 1, "the clearing job kept");
        helper.assertTrue(Arrays.equals(t.opgeruimd, b.opgeruimd) && t.guhlden == b.guhlden, "land and money kept");

        // De spiraal geeft 400 verschillende plekken
        Set<Long> gezien = new HashSet<>();
        // The first 400 cells of Plot.spiraal are each turned into a long key by Plot.sleutel; a
        // repeated key fails the test.
        for (int i = 0; i < 400; i++) {
            int[] c = Plot.spiraal(i);
            helper.assertTrue(gezien.add(Plot.sleutel(c[0], c[1])), "spiral cell " + i + " given twice");
        }
        helper.succeed();
    }

    /** Momenten na een Hoeve-upgrade, paletten en Knabbeldorpen. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void momentenEnVerven(GameTestHelper helper) {
        // Hoeve 3 with 99 residents and 99 orders so its goals are met. The goods and the three
        // animal buildings are added before the upgrade.
        Base b = ruim();
        b.hoeve().level = 3;
        b.bewoners = 99;
        b.bestellingen = 99;
        b.goederen.put(Goed.PLANK, 200d);
        b.goederen.put(Goed.BAKSTEEN, 100d);
        b.goederen.put(Goed.MEEL, 50d);
        b.goederen.put(Goed.STOF, 50d);
        b.nieuwGebouw(GebouwType.KIPPENHOK, 1, 53, 41, 0, T0);
        b.nieuwGebouw(GebouwType.SCHAAPSKOOI, 1, 20, 20, 0, T0);
        b.nieuwGebouw(GebouwType.KOEIENSTAL, 1, 70, 20, 0, T0);
        // Verbeteren en wachten; momenten vuren als de tijd om is
        helper.assertTrue(b.verbeter(b.hoeve().id, T0, 0) == null, "Hoeve 4 starts");
        // One millisecond later the upgrade has finished, and both moments hoeve_level:4 and
        // gebouw_level:hoeve:4 are recorded.
        b.bijwerken(T0 + 1);
        helper.assertTrue(b.momenten.contains("hoeve_level:4") && b.momenten.contains("gebouw_level:hoeve:4"),
                "moments fired");
        helper.assertTrue(b.maxPalet() == 2, "Hoeve 4: palettes T1-T2");
        // Hoeve 4 allows palettes up to 2. verf with id −1 paints every building, so all of them
        // end up with palet 2, and palette 3 is refused.
        helper.assertTrue(b.verf(-1, 2) == null && b.gebouwen.stream().allMatch(g -> g.palet == 2),
                "the whole village in T2");
        helper.assertTrue("erfenis.fout.palet".equals(b.kanVerven(b.hoeve().id, 3).key()), "T3 not yet");

        // Knabbeldorpen schalen op, en blijven altijd binnen de grenzen
        for (int h = 1; h <= 10; h++) {
            // NPC villages are built for Hoeve levels 1 to 10 with seed 42 + level, so each run
            // makes the same villages.
            Base npc = Base.npc(UUID.randomUUID(), "Knabbeldorp", 3, 4, h, 42L + h, T0);
            helper.assertTrue(npc.hoeveLevel() == h, "npc hoeve level");
            for (GebouwType t : GebouwType.values()) {
                // The count per type may not exceed the type's limit at that level, but at least
                // one is always allowed.
                helper.assertTrue(npc.aantal(t) <= Math.max(1, t.maxAantal(h)),
                        "npc " + t.id + " over its limit at " + h);
            }
            for (Gebouw g : npc.gebouwen) {
                // vrij checks the building's footprint against the others while skipping its own
                // id. Any overlap or part outside the land fails.
                helper.assertTrue(npc.vrij(g.x, g.z, g.b(), g.d(), g.id),
                        "npc building overlaps or sticks out");
            }
        }
        helper.succeed();
    }

    /** Bouwkeet-blokkenwerkplaats: set 1 op L1, een mix van twee soorten. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void bouwkeetSets(GameTestHelper helper) {
        // Five block sets exist; the first has at least 16 blocks and includes a pastel brick.
        // grootte() only feeds the failure messages.
        List<List<String>> sets = Bouwkeet.sets();
        helper.assertTrue(sets.size() == 5 && sets.get(0).size() >= 16
                        && sets.get(0).contains("guhs:pastelbaksteen_roze"),
                "set 1: pastel bricks + wood, got " + Bouwkeet.grootte());
        for (List<String> s : sets) {
            helper.assertTrue(!s.isEmpty(), "every set has blocks: " + Bouwkeet.grootte());
        }
        Base b = ruim();
        Gebouw w = b.nieuwGebouw(GebouwType.BOUWBLOKKENWERKPLAATS, 1, 53, 41, 0, T0);
        // L1 kent alleen set 1: stuc wordt geweigerd
        helper.assertTrue(b.selectie(w.id, List.of(sets.get(1).get(0))) != null, "L1: no plaster yet");
        // Een mix van twee soorten, en wat eruit komt is van die soorten
        helper.assertTrue(b.selectie(w.id, List.of(sets.get(0).get(0), sets.get(0).get(1))) == null
                && w.selectie.size() == 2, "a mix of two");
        // Collecting 10 blocks with a seeded Random must add kinds to bouwblokSoorten totalling
        // 10, all taken from the chosen selection.
        w.buffer.put(Goed.BOUWBLOK, 10d);
        b.ophalen(w.id, new Random(3));
        int som = b.bouwblokSoorten.values().stream().mapToInt(Integer::intValue).sum();
        helper.assertTrue(som == 10 && b.bouwblokSoorten.keySet().stream().allMatch(w.selectie::contains),
                "10 blocks of the chosen kinds");
        helper.succeed();
    }

    /** Stempel zet een gebouw in de echte wereld: de voetafdruk van de Vadsmast heeft blokken. */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void stempelGebouw(GameTestHelper helper) {
        // This is the only test that writes to the world, so it gets a longer timeout of 200
        // ticks.
        ServerLevel level = helper.getLevel();
        Base b = ruim();
        Gebouw m = b.nieuwGebouw(GebouwType.VADSMAST, 1, 1, 1, 0, T0);
        // The origin is shifted by −1 on x and z, so the Vadsmast placed at 1,1 starts exactly at
        // the test structure's corner.
        BlockPos o = helper.absolutePos(new BlockPos(0, 0, 0)).offset(-1, 0, -1);
        Stempel.gebouw(level, o, b, m);
        boolean iets = false;
        // Scans the building's width × depth footprint one block above the origin. Any non-air
        // block counts as the building having been stamped.
        for (int x = 0; x < m.b(); x++) {
            for (int z = 0; z < m.d(); z++) {
                iets |= !level.getBlockState(o.offset(m.x + x, 1, m.z + z)).isAir();
            }
        }
        helper.assertTrue(iets, "the vadsmast's footprint has blocks");
        helper.succeed();
    }

    /** Deco: elke deco heeft een vorm, en plaatsen gaat via het schuurtje. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void integratieDeco(GameTestHelper helper) {
        // Elke deco heeft een vorm in de vormentabel
        Set<String> vormen = new HashSet<>(GebouwVormen.decoIds());
        List<String> ids = new ArrayList<>(List.of(
                "mika_schrik", "knabbelbessenstruik", "de_eerste_knabbel", "kaassausfonteintje",
                "mammoetje_van_heg", "weerhaan", "strooguh", "melkkar", "knabbeltrommel",
                "trekguh", "kaartjesbord"));
        ids.addAll(List.of(Handje.BURENSTUKKEN));
        ids.addAll(Zaken.DECO);
        for (String id : ids) {
            helper.assertTrue(vormen.contains(ErfenisDeco.vorm(id)), "deco " + id + " has a vormen shape");
        }
        // Het plaatsen zelf
        Base b = ruim();
        // A deco waits in decoOpslag until placed. Placing the hartjesnest at 30,30 empties the
        // store and raises knusheid by 10.
        b.decoOpslag.put("hartjesnest", 1);
        int knus = b.knusheid();
        helper.assertTrue(b.plaatsDeco("hartjesnest", 30, 30, 0) == null
                && b.decoOpslag.isEmpty() && b.knusheid() == knus + 10, "placed: out of the schuurtje, +10 Knusheid");
        b.decoOpslag.put("uilenhuisje", 1);
        // An uilenhuisje at 31,31 would overlap the hartjesnest and is refused.
        helper.assertTrue(b.plaatsDeco("uilenhuisje", 31, 31, 0) != null, "not on top of another piece");
        // Een gebouw gaat boven een deco staan -> de deco gaat terug het schuurtje in
        helper.assertTrue(b.plaats(GebouwType.KIPPENHOK, 28, 28, 0, T0, 0) == null
                && b.deco.isEmpty() && b.decoOpslag.getOrDefault("hartjesnest", 0) == 1,
                "a building over it: the piece goes back into the schuurtje");
        helper.succeed();
    }

    /**
     * Goederen weggeven om ruimte te maken: ook goederen die niet naar huis mogen, en bij
     * Bouwkeet-blokken gaan hun soorten mee.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void weggeven(GameTestHelper helper) {
        // A start base with empty goods, so stock counts start at 0.
        Base b = start();
        b.goederen.clear();

        // (1) Planken mogen niet naar huis; niets of te veel weggeven wordt geweigerd.
        b.geefGoed(Goed.PLANK, 100);
        helper.assertTrue(!Goed.PLANK.naarHuis() && b.heeft(Goed.PLANK) == 100,
                "planks: may not go home");
        // Giving away 0, or 101 of 100, is refused and the stock stays at 100.
        helper.assertTrue(b.weggeven(Goed.PLANK, 0) != null
                        && b.weggeven(Goed.PLANK, 101) != null
                        && b.heeft(Goed.PLANK) == 100,
                "nothing, or more than there is: nothing goes");
        // (2) Een deel weggeven: die 60 gaan, de rest blijft.
        helper.assertTrue(b.weggeven(Goed.PLANK, 60) == null && b.heeft(Goed.PLANK) == 40,
                "60 planks given away, 40 stay");

        // (3) Bouwkeet-blokken: hun soorten gaan mee.
        b.bouwblokSoorten.clear();
        b.geefGoed(Goed.BOUWBLOK, 30);
        helper.assertTrue(b.weggeven(Goed.BOUWBLOK, 30) == null && b.heeft(Goed.BOUWBLOK) == 0
                        && b.bouwblokSoorten.isEmpty(),
                "Bouwkeet blocks: their kinds go too");
        helper.succeed();
    }
}
