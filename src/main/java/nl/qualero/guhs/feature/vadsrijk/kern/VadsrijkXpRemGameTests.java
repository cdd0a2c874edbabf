/*
 * Tests the experience brake: formula tests call Spelers.xpRem (quest and general curve) and
 * Spelers.xpRemVijand (enemy curve) with fixed numbers, and live tests create mock players, set
 * their level, give xp directly or through a Klodder spawned by klodder, and measure the change in
 * generic and class xp. Every test that changes a player's level sets it back to 1 in a finally
 * block, so the rest of the batch starts at level 1. xpTelling attaches the Vanger appender to the
 * root logger for its own run and removes it afterwards. verwachtLevel and VERWACHT give
 * questXpPlafond the level against which each quest's xp reward is measured.
 */
package nl.qualero.guhs.feature.vadsrijk.kern;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;

import nl.qualero.guhs.feature.vadsrijk.npc.Beloningen;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.ZoneBoeken;
import nl.qualero.guhs.feature.vadsrijk.wezens.WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.wezens.mob.Klodders;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/** De xp-rem: een klasse boven het level van wat je doodt, krijgt minder xp. */
public class VadsrijkXpRemGameTests {

    private static final String BATCH = "vadsrijk_xprem";

    /** De formule op vaste voorbeelden. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void formule(GameTestHelper helper) {
        // 39 against 28 is 11 levels above; the first 3 are free, so 8 steps of 0.15 give 1 - 1.2,
        // below zero, and the floor of 0.10 applies. The 1e-9 tolerance absorbs floating-point
        // error.
        helper.assertTrue(Math.abs(Spelers.xpRem(39, 28) - 0.10) < 1e-9,
                "39 vs 28: max(0.1, 1 - 0.15 x 8) = 0.1, got " + Spelers.xpRem(39, 28));
        // A gap of 3 or less, or a target above the player, must give exactly 1.0, so == is used
        // here.
        helper.assertTrue(Spelers.xpRem(31, 28) == 1.0 && Spelers.xpRem(20, 28) == 1.0,
                "3 below or higher targets: full");
        // Gaps of 4 and 6 are 1 and 3 steps past the free 3: 1 - 0.15 = 0.85 and 1 - 0.45 = 0.55.
        helper.assertTrue(Math.abs(Spelers.xpRem(32, 28) - 0.85) < 1e-9
                        && Math.abs(Spelers.xpRem(34, 28) - 0.55) < 1e-9,
                "4 below 85 %, 6 below 55 %");
        helper.assertTrue(Math.abs(Spelers.xpRem(70, 1) - 0.10) < 1e-9, "never below 10 %");

        // De zonetoppen: 1-20, 2-30, 3-50
        helper.assertTrue(ZonePoort.zoneTop(1) == 20 && ZonePoort.zoneTop(2) == 30 && ZonePoort.zoneTop(3) == 50
                        && ZonePoort.zoneTop(0) == 20, "zone tops 20 / 30 / 50 (0 = zone 1)");

        // Een zone-2-opdracht telt als level 30
        Quest z2 = null, klasse = null;
        // Keeps the first zone-2 side quest and the first class quest met; which ones depends on
        // the iteration order of Quests.alle().
        for (Quest q : Quests.alle().values()) {
            if (z2 == null && q.soort() == Quest.Soort.ZIJ && ZoneBoeken.zoneVan(q.id()) == 2) z2 = q;
            if (klasse == null && q.soort() == Quest.Soort.KLASSE) klasse = q;
        }
        // A zone-2 side quest must brake as if it were level 30, which is zoneTop(2).
        helper.assertTrue(z2 != null && Beloningen.remLevel(z2) == 30, "a zone-2 side quest counts as level 30");
        // 39 against 30 is 9 above, 6 steps past the free 3, and 1 - 0.9 gives 0.10.
        helper.assertTrue(Math.abs(Spelers.xpRem(39, Beloningen.remLevel(z2)) - 0.10) < 1e-9,
                "a zone-2 quest for a class-39 player: 10 %");
        // A class quest reports remLevel 0, and the message treats that as no brake.
        helper.assertTrue(klasse != null && Beloningen.remLevel(klasse) == 0, "a job advancement never brakes");
        helper.succeed();
    }

    /** De harde rem op een mobdood. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void vijandRem(GameTestHelper helper) {
        // 'lv meer dan dat ene': +0..+1 vol, +2 vol, +3 70 %, +4 45 %, +5 25 %, +6 15 %, +7 8 %, +8+ 5 %
        double[] v = {1.0, 1.0, 1.0, 0.70, 0.45, 0.25, 0.15, 0.08, 0.05, 0.05};
        // Player level 48 + i against a level-48 target, so v[i] is the expected factor at
        // distance i. The last two entries are both 0.05, which shows the floor from +8 on.
        for (int i = 0; i < v.length; i++) {
            helper.assertTrue(Math.abs(Spelers.xpRemVijand(48 + i, 48) - v[i]) < 1e-9,
                    "+" + i + ": " + v[i] + ", got " + Spelers.xpRemVijand(48 + i, 48));
        }
        // 100 against 1 is far beyond +8, so it still gives only the 5 % floor.
        helper.assertTrue(Spelers.xpRemVijand(40, 48) == 1.0 && Spelers.xpRemVijand(100, 1) == 0.05,
                "higher targets full, never below 5 %");

        // De keten op die curve: klasse 53 vs een lv-48-mob (+5) = een kwart van de volle xp,
        // de generieke spiegelt dat. Een quest op dezelfde afstand houdt z'n eigen rem.
        ServerPlayer p = GuhMockPlayer.of(helper);
        // d is read again after each call, so the test relies on Spelers.data returning the live
        // object that the xp calls change.
        SpelerData d = Spelers.data(p);
        try {
            Spelers.zetLevel(p, 53);
            long g = d.generiekXp;
            // 53 - 48 = 5 is the +5 band of 25 %, so 1000 becomes 250.
            Spelers.geefXpVijand(p, 1000, "test", 48);
            helper.assertTrue(d.generiekXp - g == 250, "class 53 vs lv 48: a quarter, got " + (d.generiekXp - g));
            g = d.generiekXp;
            // The quest curve at the same gap is 2 steps past the free 3: 1 - 0.30 = 0.70, so 1000
            // becomes 700.
            Spelers.geefXpDoel(p, 1000, "test", 48);
            helper.assertTrue(d.generiekXp - g == 700, "a quest at the same distance keeps its own brake (70 %), got "
                    + (d.generiekXp - g));
            helper.succeed();
        } finally {
            // Runs even when an assertion fails, so level 53 never leaks into later tests.
            Spelers.zetLevel(p, 1);
        }
    }

    /** Zet een klodder van dat level in het testvlak. */
    static Klodders.Klodder klodder(GameTestHelper helper, int lv) {
        ServerLevel sl = helper.getLevel();
        // Converts the test-relative position (1, 1, 1) into world coordinates.
        BlockPos b = helper.absolutePos(new BlockPos(1, 1, 1));
        Klodders.Klodder k = WezensRegistry.KLODDER.get().create(sl, EntitySpawnReason.COMMAND);
        // The +0.5 offsets place the mob in the middle of the block.
        k.snapTo(b.getX() + 0.5, b.getY(), b.getZ() + 0.5, 0f, 0f);
        k.stelIn(lv, Element.WATER, false, Set.of());
        // The mob must be in the world before a caller calls verslagen on the returned Klodder.
        sl.addFreshEntity(k);
        return k;
    }

    /** Klasse 39 doodt een lv-28-klodder: rem 5 % op het generieke én op de klasse, één popup. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void klasse39TegenMob28(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        // q is a control player whose level is below the mob, so its gain is the unbraked amount.
        ServerPlayer q = GuhMockPlayer.of(helper);
        try {
            Spelers.zetLevel(p, 39);
            Spelers.zetLevel(q, 25); // de controle: een klasse onder de mob, geen rem
            // Clears the brake-popup pause so that the coming kill is the one that shows the
            // popup.
            Spelers.vergeetRemMelding(p);
            // Writing the tally empties it, so the later tally line holds only this test's xp.
            Spelers.schrijfXpTelling(p); // reset
            SpelerData dp = Spelers.data(p);
            SpelerData dq = Spelers.data(q);
            // Snapshots taken before the kills; the deltas after them isolate what each kill gave.
            long gp = dp.generiekXp, kp = dp.xp(dp.klasse), gq = dq.generiekXp;
            klodder(helper, 28).verslagen(p);
            klodder(helper, 28).verslagen(q);
            long dP = dp.generiekXp - gp, dK = dp.xp(dp.klasse) - kp, dQ = dq.generiekXp - gq;

            // The control gain must exceed 20 so that 5 % of it is a measurable amount.
            helper.assertTrue(dQ > 20, "class 25 vs lv 28: full xp " + dQ);
            // 39 - 28 = 11 falls in the +8-and-over band of 5 %; with dQ = 400 the expected gain
            // is 20. The result is at least 1, and a tolerance of 1 allows for rounding.
            helper.assertTrue(Math.abs(dP - Math.max(1, Math.round(dQ * 0.05))) <= 1,
                    "class 39 vs lv 28: 5 % of " + dQ + ", got " + dP);
            // The class xp must receive the same braked amount as the generic xp, not the full
            // amount.
            helper.assertTrue(Math.abs(dK - dP) <= 1, "the class gets the same braked amount: " + dK);

            // Eén popup: de kill meldde al, direct erna zwijgt hij
            helper.assertFalse(Spelers.meldRem(p, 5), "the kill already showed the popup: paused now");
            // Clearing the pause by hand stands in for waiting it out.
            Spelers.vergeetRemMelding(p);
            helper.assertTrue(Spelers.meldRem(p, 5), "after the pause it shows again");

            // De xp-telling: telt de mob-xp én de rem
            String regel = Spelers.schrijfXpTelling(p);
            // The tally must list the braked mob gain exactly and also report the amount the brake
            // removed.
            helper.assertTrue(regel != null && regel.contains(" mob " + dP) && regel.contains("brake -"),
                    "the tally counts the mob xp and the brake: " + regel);
            helper.succeed();
        } finally {
            Spelers.zetLevel(p, 1);
            Spelers.zetLevel(q, 1);
        }
    }

    /** Generiek 39 maar klasse 10: een lage mob geeft de volle xp, en de catch-up zet de
     *  klasse-xp nooit lager dan de generieke. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void lageKlasseVolleXp(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        SpelerData d = Spelers.data(p);
        try {
            Spelers.zetLevel(p, 39); // generiek 39
            // Overrides only the class xp, so the generic level stays 39 while the class level
            // drops to 10.
            d.xp.put(d.klasse, Levels.totaalVoor(10)); // maar klasse 10
            helper.assertTrue(d.level() == 39 && d.klasseLevel() == 10,
                    "generic 39, class 10: " + d.level() + " / " + d.klasseLevel());
            // The per-player brake uses the class level: 10 - 8 = 2 is within the free 3, so there
            // is no brake.
            helper.assertTrue(Spelers.xpRem(p, 8) == 1.0, "class 10 vs a zone-1 lv-8 mob: no brake");
            // The same mob checked against the generic level, 31 above, would drop to the 10 %
            // floor.
            helper.assertTrue(Spelers.xpRem(39, 8) == 0.10, "(the generic level would have braked to 10 %)");

            Klodders.Klodder k = klodder(helper, 8);
            // The mob's own unbraked xp is the amount the kill should give in full.
            long verwacht = k.xp(); // volle xp voor die mob
            long g0 = d.generiekXp, k0 = d.xp(d.klasse);
            k.verslagen(p);
            long dg = d.generiekXp - g0, dk = d.xp(d.klasse) - k0;
            helper.assertTrue(Math.abs(dg - verwacht) <= 1, "full generic xp " + verwacht + ", got " + dg);
            // Class xp may exceed the generic gain through catch-up, but it must never fall below
            // it.
            helper.assertTrue(dk >= dg, "full class xp (catch-up never lowers it): " + dk);
            helper.succeed();
        } finally {
            Spelers.zetLevel(p, 1);
        }
    }

    /** De grens: klasse 31 en 32 tegen een lv-28-doel. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void grensPlus3(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        SpelerData d = Spelers.data(p);
        try {
            // 31 - 28 = 3 is the last gap that gives full xp.
            Spelers.zetLevel(p, 31);
            long g0 = d.generiekXp;
            Spelers.geefXpDoel(p, 1000, "test", 28);
            helper.assertTrue(d.generiekXp - g0 == 1000, "class 31 vs lv 28 (3 below): full, got " + (d.generiekXp - g0));

            // 32 - 28 = 4 is the first braked gap, 1 step of 0.15, so 1000 becomes 850.
            Spelers.zetLevel(p, 32);
            g0 = d.generiekXp;
            Spelers.geefXpDoel(p, 1000, "test", 28);
            helper.assertTrue(d.generiekXp - g0 == 850, "class 32 vs lv 28 (4 below): 85 %, got " + (d.generiekXp - g0));
            helper.succeed();
        } finally {
            Spelers.zetLevel(p, 1);
        }
    }

    /** In een party remt elk lid op z'n eigen klasse: de hoge krijgt de geremde xp, de lage de volle. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void partyLagereKlasse(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        ServerPlayer q = GuhMockPlayer.of(helper);
        try {
            Spelers.zetLevel(p, 39);
            Spelers.zetLevel(q, 20);
            // Inviting and then accepting is the order that forms the party.
            nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen.nodigUit(p, q);
            nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen.accepteer(q);
            helper.assertTrue(nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen.zelfdeParty(p, q),
                    "p and q are a party");

            long gp = Spelers.data(p).generiekXp;
            long gq = Spelers.data(q).generiekXp;
            // The returned set holds each player who received xp; a size of 2 with both members
            // means neither is left out.
            java.util.Set<ServerPlayer> ontvangers = Spelers.geefXpGroep(List.of(p, q), 1000, "mob", 18);
            helper.assertTrue(ontvangers.size() == 2, "both got the kill once: " + ontvangers.size());
            long dp = Spelers.data(p).generiekXp - gp;
            long dq = Spelers.data(q).generiekXp - gq;
            // 50 is 5 % of 1000, the enemy-curve floor (the quest curve's floor would give 100),
            // so group xp brakes each member on the enemy curve.
            helper.assertTrue(dp == 50, "class 39 vs lv 18: 5 %, got " + dp);
            // 20 - 18 = 2 is within the free 3, so the lower member gets the full 1000.
            helper.assertTrue(dq == 1000, "class 20 vs lv 18 (party mate at a lower class): full, got " + dq);
            helper.succeed();
        } finally {
            // Both members leave the party so that no party outlives the test.
            nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen.verlaat(q.getUUID());
            nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen.verlaat(p.getUUID());
            Spelers.zetLevel(p, 1);
            Spelers.zetLevel(q, 1);
        }
    }

    /** Vangt de xp-tally-regels die log4j bereiken, met logger en level. */
    static final class Vanger extends AbstractAppender {
        /**
         * Appenders can be called from other threads, so every access to this list, here and in
         * xpTelling, is synchronized on the list itself.
         */
        final List<String> regels = new ArrayList<>();

        Vanger() {
            // Named appender with no filter and no layout; true lets log4j ignore exceptions
            // raised while appending.
            super("GuhsXpTellingTest", null, null, true, Property.EMPTY_ARRAY);
        }

        @Override
        public void append(LogEvent event) {
            // An event with no message is handled as an empty string rather than failing.
            String m = event.getMessage() == null ? "" : event.getMessage().getFormattedMessage();
            // Only tally lines are kept, so other logging during the test does not affect the
            // count.
            if (m.contains("xp tally")) {
                synchronized (regels) {
                    // The level is recorded so that the final check can require " INFO " on every
                    // line.
                    regels.add(event.getLoggerName() + " " + event.getLevel() + " " + m);
                }
            }
        }
    }

    /**
     * De xp-telling: de regel telt per bron en wordt geschreven op verzoek, na 30 minuten, door
     * de minuutcontrole en bij uitloggen. Een appender op de root-logger controleert dat elke
     * regel log4j op INFO bereikt.
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 100)
    public static void xpTelling(GameTestHelper helper) {
        // Cast to the core LoggerContext, which is needed to reach and change the live
        // configuration.
        org.apache.logging.log4j.core.LoggerContext ctx = (org.apache.logging.log4j.core.LoggerContext) LogManager.getContext(false);
        Vanger v = new Vanger();
        // Started before it is attached, so that it accepts events as soon as loggers route to it.
        v.start();
        ctx.getConfiguration().getRootLogger().addAppender(v, Level.ALL, null);
        // Loggers take up the new root appender only after this update.
        ctx.updateLoggers();
        ServerPlayer p = GuhMockPlayer.of(helper);
        try {
            Spelers.zetLevel(p, 39);
            Spelers.schrijfXpTelling(p); // reset

            // Een mengsel: mob (met rem), quest en test
            klodder(helper, 28).verslagen(p);
            // 500 at the zone-2 level of 30 for a level-39 player: 9 above gives 10 %, which is
            // the " quest 50 " checked below.
            Spelers.geefXpDoel(p, 500, "quest", ZonePoort.zoneTop(2));
            Spelers.geefXp(p, 40, "test");

            String regel = Spelers.schrijfXpTelling(p);
            // The line begins with the prefix, the player's name and the player's level, followed
            // by one entry per source.
            helper.assertTrue(regel != null && regel.startsWith("[Vadsrijk] xp tally test-mock-player lv 39")
                            && regel.contains(" mob ") && regel.contains(" quest 50 ")
                            && regel.contains(" test 40 ") && regel.contains("brake -"),
                    "the line on demand: " + regel);
            // After a write the tally is empty, so a second write returns null and logs nothing.
            helper.assertTrue(Spelers.schrijfXpTelling(p) == null, "written: the tally starts over");

            // Het 30-minutenvenster: een telling ouder dan 30 minuten wordt bij de volgende xp geschreven
            Spelers.geefXp(p, 10, "test");
            // Moves the tally's start back 1 second past the 30-minute window, so the next xp
            // triggers the write.
            Spelers.zetXpTellingSinds(p, 30 * 60_000L + 1000);
            // Cleared so that the assertion can only see a line written by the next call.
            Spelers.laatsteXpTelling = null;
            // 10 + 10 from two unbraked grants appears as " test 20 (100%, 2x)".
            Spelers.geefXp(p, 10, "test");
            helper.assertTrue(Spelers.laatsteXpTelling != null
                            && Spelers.laatsteXpTelling.contains(" test 20 (100%, 2x)")
                            && Spelers.laatsteXpTelling.contains(" over 30 min"),
                    "the 30-minute line: " + Spelers.laatsteXpTelling);

            // Hetzelfde via de minuutcontrole
            Spelers.geefXp(p, 5, "test");
            Spelers.zetXpTellingSinds(p, 30 * 60_000L + 1000);
            Spelers.laatsteXpTelling = null;
            // Writes expired tallies for the server without any new xp arriving.
            Spelers.schrijfVerlopenTellingen(helper.getLevel().getServer());
            helper.assertTrue(Spelers.laatsteXpTelling != null
                            && Spelers.laatsteXpTelling.contains(" test 5 "),
                    "the minute check: " + Spelers.laatsteXpTelling);

            // In Het Vadsrijk telt de mob-xp ook
            ServerLevel vr = Vadsrijk.level(helper.getLevel().getServer());
            // When that level does not exist, this step is skipped and one fewer log line is
            // expected at the end.
            if (vr != null) {
                p.teleportTo(vr, 0.5, 120, 0.5, Set.of(), 0f, 0f, false);
                Spelers.geefXp(p, 9, "mob");
                String inRijk = Spelers.schrijfXpTelling(p);
                helper.assertTrue(Vadsrijk.in(p) && inRijk != null && inRijk.contains(" mob 9 "),
                        "in Het Vadsrijk: " + inRijk);
            }

            // Uitloggen schrijft de laatste telling
            Spelers.geefXp(p, 7, "test");
            Spelers.laatsteXpTelling = null;
            // Removing the player from the player list is the logout path, which writes the
            // remaining tally.
            helper.getLevel().getServer().getPlayerList().remove(p);
            helper.assertTrue(Spelers.laatsteXpTelling != null
                            && Spelers.laatsteXpTelling.contains(" test 7 "),
                    "the logout line: " + Spelers.laatsteXpTelling);

            // Alle regels bereikten log4j op INFO
            synchronized (v.regels) {
                // Lines come from the on-demand write, the 30-minute write, the minute check and
                // the logout write: 4, plus 1 if the Het Vadsrijk step ran.
                helper.assertTrue(v.regels.size() >= (vr != null ? 5 : 4)
                                && v.regels.stream().allMatch(r -> r.contains(" INFO ")),
                        "every line reached log4j at INFO (no filter): " + v.regels);
            }
            helper.succeed();
        } finally {
            // Detaches the appender, refreshes the loggers, then stops the appender, so that no
            // logger keeps routing to a stopped appender.
            ctx.getConfiguration().getRootLogger().removeAppender(v.getName());
            ctx.updateLoggers();
            v.stop();
            Spelers.zetLevel(p, 1);
        }
    }

    /** Vaste verwachte levels voor quests waarvan het level niet uit de keten volgt. */
    static final Map<String, Integer> VERWACHT = Map.ofEntries(
            Map.entry("hq01_welkom", 1), Map.entry("hq02_pad", 2), Map.entry("hq03_poppen", 2),
            Map.entry("hq03b_elementen", 3), Map.entry("hq03c_opruimen", 3), Map.entry("hq04_kampvuur", 4),
            Map.entry("hq05_klodderreus", 4), Map.entry("hq06_zwamzoet", 5), Map.entry("hq07_littekens", 6),
            Map.entry("hq08_sporenwoud", 8), Map.entry("hq12_schaduw", 19),
            Map.entry("k01_dobber", 2), Map.entry("k02_uitzicht", 2),
            Map.entry("geheim_spion", 12));

    /** Het verwachte level van een quest: uit VERWACHT, anders het hoogste van haar eigen lv en
     *  dat van de quests in na(), tot diepte 40. */
    static int verwachtLevel(Quest q, Map<String, Quest> alle, int diepte) {
        // A fixed entry wins outright and skips the walk through na().
        Integer v = VERWACHT.get(q.id());
        if (v != null) return v;
        // Any level below 1 counts as 1.
        int lv = Math.max(1, q.lv());
        // The depth limit of 40 ends the walk even if na() references form a cycle.
        if (diepte < 40) {
            for (String na : q.na()) {
                Quest n = alle.get(na);
                // Ids in na() that no loaded quest has are skipped. A lv-5 quest whose na() holds
                // a lv-7 quest resolves to 7.
                if (n != null) lv = Math.max(lv, verwachtLevel(n, alle, diepte + 1));
            }
        }
        return lv;
    }

    /** Geen quest geeft meer dan 1.5 level aan xp voor haar level; geheime quests geven rond 0.75. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void questXpPlafond(GameTestHelper helper) {
        final double PLAFOND = 1.5;
        Map<String, Quest> alle = Quests.alle();
        // More than 150 quests shows that the quest files loaded, so the checks below do not pass
        // on an empty map.
        helper.assertTrue(alle.size() > 150, "all quest files loaded: " + alle.size());
        List<String> te = new ArrayList<>();
        int geheim = 0;
        for (Quest q : alle.values()) {
            // Reward xp times the quest's xp factor, rounded and clamped at 0: the amount the
            // quest actually pays.
            long xp = Math.max(0L, Math.round(q.beloning().xp() * Beloningen.xpFactor(q)));
            int lv = verwachtLevel(q, alle, 0);
            // The reward as a fraction of one level at the expected level: 3000 xp where the level
            // needs 2000 gives 1.5, which is exactly at the limit and not over it.
            double deel = (double) xp / Levels.xpVoor(lv);
            // Locale.ROOT keeps the decimal point fixed in the report whatever the server's
            // locale.
            if (deel > PLAFOND) te.add(String.format(Locale.ROOT, "%s %d xp at lv %d = %.2f level",
                    q.id(), xp, lv, deel));
            if (q.soort() == Quest.Soort.GEHEIM) {
                geheim++;
                // Each secret quest must pay between 0.60 and 0.90 of a level.
                helper.assertTrue(deel > 0.60 && deel < 0.90,
                        "secret quest " + q.id() + ": ~0.75 level, got " + deel);
            }
        }
        helper.assertTrue(te.isEmpty(), "quests above 1.5 level: " + te);
        // Requiring at least 3 secret quests ensures the range check above actually ran.
        helper.assertTrue(geheim >= 3, "the secret quests were checked: " + geheim);

        // De Boormeester-geheime quest gaf live 2.9 level aan xp.
        helper.assertTrue(Quests.van("z2_geheim_boormeester").beloning().xp() < 4_000,
                "live: the Boormeester secret quest gave 15,000 xp (2.9 levels)");
        helper.succeed();
    }
}
