package nl.qualero.guhs.feature.vadsrijk.kern;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;

import nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.indeling.Continent;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.rijdier.PluimTraining;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.ZoneBoeken;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Tests voor het vastland: waar het ligt, de rijdieren, de knuffelsprong,
 * de sprongles, de level-kloof en de zone-poort.
 */
public class ContinentGameTests {
    private static final String BATCH = "vadsrijk_continent";

    /** De delen tellen mee en zijn geen eiland; de snelheden matchen de afspraak. */
    @GuhTest(template = "empty", batch = BATCH + "_waar")
    public static void waarEnRijdieren(GameTestHelper helper) {
        // These points are in zone 6, zone 7 and the no-man's-land between them; all three must
        // count as continent.
        helper.assertTrue(Continent.op(3800, 70, -800) && Continent.op(3840, 70, -1920)
                        && Continent.op(3700, 66, -1235),
                "zone 6, zone 7 and the no-man's-land are the continent");
        // The sky island at height 200 and the camp must stay outside the continent, even though
        // they are elsewhere on the same map.
        helper.assertTrue(!Continent.op(0, 64, 0) && !Continent.op(2000, 64, -500)
                        && !Continent.op(2800, 200, -500) && !Continent.op(-370, 64, 990),
                "zone 1, zone 4, the zone-5 sky island and the camp are not");

        double wolf = RijdierSoort.GUHWOLF.snelheid(1);
        helper.assertTrue(RijdierSoort.VADSFIETS.snelheidOp(1, true) > wolf * 1.4,
                "the Vadsfiets on a road: very fast (540 %)");
        // off the road the bike is slower than every normal rider
        double gras = RijdierSoort.VADSFIETS.snelheidOp(1, false);
        for (RijdierSoort s : RijdierSoort.values()) {
            // The bike itself, Slakkie, water riders and slow (traag) riders are left out: off the
            // road the bike only has to lose to the normal land riders.
            if (s != RijdierSoort.VADSFIETS && s != RijdierSoort.SLAKKIE && !s.water() && !s.traag()) {
                helper.assertTrue(gras < s.snelheidOp(1, false),
                        "off the road slower than " + s.id());
            }
        }
        // Slakkie stays the slowest, and the others ride the same everywhere
        helper.assertTrue(gras > RijdierSoort.SLAKKIE.snelheid(1)
                        && RijdierSoort.GUHWOLF.snelheidOp(1, false) == wolf,
                "Slakkie still the slowest; others the same everywhere");
        // Slakkie groeit niet op het vastland
        helper.assertTrue(RijdierSoort.SLAKKIE.snelheidOp(1, false, true)
                        == RijdierSoort.SLAKKIE.snelheidOp(1, false, false),
                "Slakkie gets no continent bonus (slow on purpose)");

        // de testwereld is geen vastland, dus +0
        BlockPos c = helper.absolutePos(new BlockPos(1, 2, 1));
        // The wolf is only created and placed inside the test structure, which is not continent,
        // so continentBonus must be 0.
        RijdierEntity e = EcoSpul.type(RijdierSoort.GUHWOLF).create(helper.getLevel(), EntitySpawnReason.COMMAND);
        e.snapTo(c.getX() + 0.5, c.getY(), c.getZ() + 0.5, 0, 0);
        helper.assertTrue(e.continentBonus() == 0 && Math.abs(0 - 0.0) < 1e-9,
                "the test world is no continent: +0 (+100 points there)");
        // op het vastland groeien ze mee
        helper.assertTrue(Math.round(RijdierSoort.GUHWOLF.snelheidOp(1, false, true) * 1000) == 470
                        && Math.round(RijdierSoort.PLUIMGUH.snelheidOp(1, false, true) * 1000) == 450,
                "Guhwolf 470 %, Pluimguh 450 % on the continent");

        // op het vastland: op de weg blijft de fiets de snelste, ernaast trager
        double fietsWegC = RijdierSoort.VADSFIETS.snelheidOp(1, true, true);
        double fietsGrasC = RijdierSoort.VADSFIETS.snelheidOp(1, false, true);
        for (RijdierSoort s : RijdierSoort.values()) {
            // On a road the bike must beat every land rider, including Slakkie and the slow ones.
            // Off the road it only has to lose to the normal ones.
            if (s != RijdierSoort.VADSFIETS && !s.water()) {
                helper.assertTrue(fietsWegC > s.snelheidOp(1, false, true),
                        "continent, on a road: the Vadsfiets beats " + s.id());
                if (s != RijdierSoort.SLAKKIE && !s.traag()) {
                    helper.assertTrue(fietsGrasC < s.snelheidOp(1, false, true),
                            "continent, off the road: slower than " + s.id());
                }
            }
        }
        helper.succeed();
    }

    /** De Pluimguh-training geeft alleen de Pluimguh een snelheidsbonus. */
    @GuhTest(template = "empty", batch = BATCH + "_pluim")
    public static void pluimTraining(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        // ongetrainde speler rijdt zoals altijd
        helper.assertTrue(PluimTraining.bonus(p, RijdierSoort.PLUIMGUH) == 0,
                "untrained: no bonus");
        // de quest-actie die de training geeft
        BiConsumer<ServerPlayer, String> actie = QuestMotor.ACTIES
                .get("nl_pluimguh");
        helper.assertTrue(actie != null && PluimTraining.class != null,
                "quest action nl_pluimguh registered");
        actie.accept(p, "training");
        double b = PluimTraining.bonus(p, RijdierSoort.PLUIMGUH);
        // The exact 0.05 matters for the sums below: 0.35 + 0.05 = 0.40 (400) anywhere, 0.45 +
        // 0.05 = 0.50 (500) on the continent.
        helper.assertTrue(b == 0.05
                        && PluimTraining.bonus(p, RijdierSoort.GUHWOLF) == 0,
                "trained: only the Pluimguh");
        // basis 350/450 -> getraind 400/500, en die stand rijdt de opgeroepen guh
        helper.assertTrue(Math.round((RijdierSoort.PLUIMGUH.snelheid(1) + b) * 1000) == 400
                        && Math.round((RijdierSoort.PLUIMGUH.snelheidOp(1, false, true) + b) * 1000) == 500,
                "350 % becomes 400 % everywhere, 500 % on the continent");
        BlockPos c = helper.absolutePos(new BlockPos(1, 2, 1));
        RijdierEntity e = EcoSpul.type(RijdierSoort.PLUIMGUH).create(helper.getLevel(), EntitySpawnReason.COMMAND);
        e.snapTo(c.getX() + 0.5, c.getY(), c.getZ() + 0.5, 0, 0);
        // The training bonus is handed to the entity separately; in the non-continent test world
        // rijSnelheid should then be 0.35 + 0.05 = 0.40.
        e.zetExtraSnelheid(b);
        helper.assertTrue(Math.round(e.rijSnelheid() * 1000) == 400,
                "the summoned trained Pluimguh rides at 400 % on the islands, got " + e.rijSnelheid());
        // de dev-schakelaar zet de training weer uit
        PluimTraining.zet(p, false);
        helper.assertTrue(PluimTraining.bonus(p, RijdierSoort.PLUIMGUH) == 0,
                "dev: off again");
        helper.succeed();
    }

    /** Knuffelsprong-ladingen: elke sprong kost er een, ze laden een voor een weer op. */
    @GuhTest(template = "empty", batch = BATCH + "_ladingen")
    public static void ladingen(GameTestHelper helper) {
        // These checks assume one charge takes a cooldown of 100, so c stands for one full
        // cooldown.
        int c = 100;
        // geen (of negatieve) wachttijd: vol
        helper.assertTrue(Knuffelsprong.ladingen(0, 2) == 2 && Knuffelsprong.ladingen(-50, 2) == 2,
                "full: 2");
        helper.assertTrue(Knuffelsprong.ladingen(c, 2) == 1 && Knuffelsprong.volgende(c, 2) == c,
                "one leap: 1 left, the next back in one cooldown");
        helper.assertTrue(Knuffelsprong.ladingen(2 * c, 2) == 0, "two leaps: empty");
        // A wait of 150 with two charges leaves 0 charges, with the next back in 50: charges
        // refill one at a time, not together.
        helper.assertTrue(Knuffelsprong.ladingen(c + c / 2, 2) == 0
                        && Knuffelsprong.volgende(c + c / 2, 2) == c / 2,
                "refilling one by one");
        // op de eilanden: één lading
        helper.assertTrue(Knuffelsprong.ladingen(0, 1) == 1 && Knuffelsprong.ladingen(c, 1) == 0,
                "islands: one charge as before");
        // With a single charge, a leftover wait of 200 is capped at 100, so returning to the
        // islands never costs more than one cooldown.
        helper.assertTrue(Knuffelsprong.rest(2 * c, 1) == c
                        && Knuffelsprong.volgende(2 * c, 1) == c,
                "back on the islands: never more than one cooldown");
        // de testwereld is geen vastland: één lading
        ServerPlayer p = GuhMockPlayer.of(helper);
        helper.assertTrue(Knuffelsprong.maxLadingen(p) == 1, "the test world: 1 charge");
        helper.succeed();
    }

    /** De sprongles: alleen op het vastland, klaar na twee sprongen kort na elkaar. */
    @GuhTest(template = "empty", batch = BATCH + "_les")
    public static void les(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        long nu = helper.getLevel().getGameTime();
        // de testwereld is geen vastland: geen les
        SprongLes.tick(p, nu);
        helper.assertTrue(!SprongLes.bezig(p)
                        && !Spelers.data(p).gezien.contains("sprongles:uitleg"),
                "not on the continent: no lesson");
        // gestart onthoudt ze dat de uitleg gezien is
        SprongLes.start(p, nu);
        helper.assertTrue(SprongLes.bezig(p)
                        && Spelers.data(p).gezien.contains("sprongles:uitleg"),
                "the lesson runs");
        // één sprong is niet genoeg, twee kort na elkaar: klaar
        SprongLes.gesprongen(p, nu + 5);
        helper.assertTrue(SprongLes.bezig(p), "one leap: not yet");
        // The second leap comes 60 ticks after the first and must still count as "close together".
        SprongLes.gesprongen(p, nu + 5 + 60);
        helper.assertTrue(!SprongLes.bezig(p)
                        && Spelers.data(p).gezien.contains("sprongles:gedaan"),
                "two leaps close together: done");
        // Clears the per-UUID lesson state so it does not carry over to other tests.
        SprongLes.vergeet(p.getUUID());
        helper.succeed();
    }

    /**
     * Een vastgehouden sprong-toets geeft één sprong; toetsherhaling en
     * gedender vlak na het loslaten tellen niet mee.
     */
    @GuhTest(template = "empty", batch = BATCH + "_waar")
    public static void sprongToetsEenDruk(GameTestHelper helper) {
        SprongToets t = new SprongToets();
        int n = 0;
        // twaalf ticks vasthouden, met toetsherhaling vanaf tick 5: één sprong
        for (int i = 0; i < 12; i++) n += t.tik(true, i == 0 || i >= 5 ? 1 : 0, i) ? 1 : 0;
        helper.assertTrue(n == 1, "a held press with key repeats: one jump, got " + n);
        // los, en een nieuwe druk is de tweede sprong
        n += t.tik(false, 0, 12) ? 1 : 0;
        // Released at tick 12 and pressed at 16: a four-tick gap is a real new press.
        n += t.tik(true, 1, 16) ? 1 : 0;
        helper.assertTrue(n == 2, "a second tap: the second jump");
        // gedender kort na het loslaten springt niet
        t.tik(false, 0, 17);
        // Released at 17 and pressed at 18: a one-tick gap counts as chatter and is ignored.
        helper.assertTrue(!t.tik(true, 1, 18), "chatter 2 ticks later does not jump");
        // heel lang vasthouden geeft precies één extra sprong
        SprongToets u = new SprongToets();
        n = 0;
        // A press on each of 60 held ticks gives exactly two jumps: the first press and one extra
        // for the long hold.
        for (int i = 0; i < 60; i++) n += u.tik(true, 1, i) ? 1 : 0;
        helper.assertTrue(n == 2, "a really long hold: the second jump, and only that: " + n);
        // een druk die binnen één tick weer loslaat telt wel
        SprongToets w = new SprongToets();
        // Not held but one press in the tick means a tap that was released within the tick, and it
        // still jumps.
        helper.assertTrue(w.tik(false, 1, 5) && !w.tik(false, 0, 6), "a tap within one tick counts");
        // een toets die over een scherm vastgehouden wordt is geen druk
        w.los(true);
        helper.assertTrue(!w.tik(true, 1, 20), "a key held over a screen is not a press");
        helper.succeed();
    }

    /**
     * De level-kloof-schade: tot drie levels onder het doel is gewoon vol,
     * daarna telt elk level minder, maar nooit nul.
     */
    @GuhTest(template = "empty", batch = BATCH + "_waar")
    public static void levelKloofSchade(GameTestHelper helper) {
        // Up to 3 levels under the target the factor is exactly 1; 67 against 70 is the last
        // full-damage case.
        helper.assertTrue(LevelKloof.factor(70, 60) == 1 && LevelKloof.factor(70, 70) == 1
                        && LevelKloof.factor(67, 70) == 1,
                "3 levels under it: normal damage");
        // Each level past the third multiplies by 0.9: 4 under gives 0.9, 5 under gives 0.81.
        helper.assertTrue(Math.abs(LevelKloof.factor(66, 70) - 0.90) < 1e-9
                        && Math.abs(LevelKloof.factor(65, 70) - 0.81) < 1e-9,
                "4 and 5 levels under it");
        // 10 under gives 0.9^7, about 0.48. A gap of 99 must still stay above zero.
        helper.assertTrue(Math.abs(LevelKloof.factor(60, 70) - Math.pow(0.9, 7)) < 1e-9
                        && LevelKloof.factor(1, 100) > 0,
                "10 under it 48 %, never zero");
        // de kleur van de level-aanduiding
        helper.assertTrue(LevelKloof.kleur(70, 73) == ChatFormatting.YELLOW
                        && LevelKloof.kleur(70, 74) == ChatFormatting.GOLD
                        && LevelKloof.kleur(70, 78) == ChatFormatting.RED,
                "yellow, orange from 4, red from 8");
        helper.succeed();
    }

    /** Het vastland is voor ieder: geen level-eisen, geen quests die op een andere continentzone wachten. */
    @GuhTest(template = "empty", batch = BATCH + "_waar")
    public static void continentVrijVoorIedereen(GameTestHelper helper) {
        List<String> fout = new ArrayList<>();
        int n = 0;
        for (Quest q : Quests.alle().values()) {
            int zone = ZoneBoeken.zoneVan(q.id());
            // Zones below 6 are the islands; their quests must keep level requirements.
            if (zone < 6) {
                helper.assertTrue(!Questlog.levelVrij(q), q.id() + ": the islands keep their levels");
                continue;
            }
            n++;
            if (!Questlog.levelVrij(q)) fout.add(q.id() + " asks for a level");
            for (String na : q.na()) {
                // A prerequisite that Quests does not know is treated as the same zone, so it
                // never counts as a cross-zone wait.
                int z = Quests.van(na) == null ? zone : ZoneBoeken.zoneVan(na);
                if (z >= 6 && z != zone) fout.add(q.id() + " waits for " + na + " of another continent zone");
            }
        }
        // The n > 60 check makes sure the loop really covered the continent quests and did not
        // pass on an almost empty set.
        helper.assertTrue(n > 60 && fout.isEmpty(), n + " continent quests: " + fout);

        // de zone-poort: pas na zone 5 open, daarna alle continentzones
        ServerPlayer p = GuhMockPlayer.of(helper);
        // TEST_STRENG is global state. It is restored and the player reset to zone 1 in finally,
        // even when an assertion throws.
        boolean was = ZonePoort.TEST_STRENG;
        ZonePoort.TEST_STRENG = true;
        try {
            ZonePoort.zetHoogste(p, 5);
            helper.assertTrue(!ZonePoort.toegang(p, 7),
                    "Hoogvads not done: the continent is closed");
            // Highest zone 6 opens zone 7 too: continent zones do not unlock one by one.
            ZonePoort.zetHoogste(p, 6);
            helper.assertTrue(ZonePoort.toegang(p, 6) && ZonePoort.toegang(p, 7),
                    "on the continent: Vadswatt is open without the Zijdeland's story");
        } finally {
            ZonePoort.TEST_STRENG = was;
            ZonePoort.zetHoogste(p, 1);
        }
        helper.succeed();
    }
}
