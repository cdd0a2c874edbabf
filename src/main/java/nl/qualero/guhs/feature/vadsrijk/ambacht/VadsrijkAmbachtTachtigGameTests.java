/*
 * Game tests for crafting from level 40 to 80. They check spot levels per zone, gaps between
 * unlocks, the xp curve, the level cap while zones are closed, master challenges, level-up
 * messages and the xp boost. Tests that call AmbachtXp.zones change a shared zone setting, so each
 * such test resets it in a finally block through herstel, keeping later tests in the batch on
 * ZonePoort.open(). Each test runs its assertions and then calls helper.succeed().
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import nl.qualero.guhs.feature.titels.Titels;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.scheiding.ThuisWaren;
import nl.qualero.guhs.feature.vadsrijk.zone2.systemen.Kristallen;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.loot.Z6Loot;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.loot.Z7Loot;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

public class VadsrijkAmbachtTachtigGameTests {
    private static final String BATCH = "vadsrijk_ambacht_tachtig";

    /**
     * Builds a survival mock player with an empty quest log, reset craft data and an empty
     * inventory, so the material counts made by tel start from zero.
     */
    private static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        Questlog.wisAlles(p);
        AmbachtData.reset(p);
        p.getInventory().clearContent();
        return p;
    }

    /**
     * The spot id is the group id plus "_x" plus n, at relative block (1 + n, 2, 3); for example n
     * = 2 in group z7_hout_wortelhoeve gives id z7_hout_wortelhoeve_x2 at (3, 2, 3). Its
     * Grondstoffen entry is wiped so harvest state left by an earlier test or loop pass does not
     * carry over.
     */
    private static PlekWereld.Spot spot(GameTestHelper helper, AmbachtPlekken.Groep g, int n) {
        PlekWereld.Spot s = new PlekWereld.Spot(g.id() + "_x" + n, g,
                List.of(helper.absolutePos(new BlockPos(1 + n, 2, 3))), List.of());
        Grondstoffen.get(helper.getLevel().getServer()).wis(s.id());
        return s;
    }

    /**
     * Sets the zone count back to what ZonePoort.open() reports, undoing the AmbachtXp.zones(6) or
     * zones(7) calls made inside the tests.
     */
    private static void herstel() {
        AmbachtXp.zones(ZonePoort.open());
    }

    /**
     * Counts bag items that map to a material with this id; items that are not a material fail the
     * null check and are not counted.
     */
    private static int tel(ServerPlayer p, String id) {
        return MateriaalTas.tel(p, x -> Materialen.van(x) != null
                && Materialen.van(x).id().equals(id));
    }

    /** Elke plek op zijn level. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void elkePlekZijnLevel(GameTestHelper helper) {
        // A sorted set, so first() and last() give the lowest and highest zone 7 spot level.
        TreeSet<Integer> z7 = new TreeSet<>();
        for (AmbachtPlekken.Groep g : AmbachtPlekken.GROEPEN) {
            // Groups for which PiepHaken.is is true are left out of every check in this loop.
            if (PiepHaken.is(g)) {
                continue;
            }
            // Zones 6 and up count as the continent: their groups must carry their own level, from
            // 40 to 80, and that level must equal the level Verzamelen needs. Groups in zones 1 to
            // 5 take their level from the tier, with hives (KORF) using Imkeren.korfLevel instead
            // of AmbachtXp.tierLevel.
            boolean continent = g.zone() >= 6;
            helper.assertTrue(g.eigenLevel() == continent,
                    g.id() + ": own level only on the continent");
            if (continent) {
                helper.assertTrue(g.level() >= 40 && g.level() <= 80
                                && Verzamelen.nodig(g) == g.level(),
                        g.id() + ": level " + g.level());
                if (g.zone() == 7) {
                    z7.add(g.level());
                }
                continue;
            }
            helper.assertTrue(g.level() == (g.soort() == NodeSoort.KORF
                            ? Imkeren.korfLevel(g.tier()) : AmbachtXp.tierLevel(g.tier())),
                    g.id() + ": zones 1-5 on their tier");
        }
        // Zone 7 must start at or below 47, so it picks up from the zone 5 levels, and its hardest
        // spot must sit at exactly 80.
        helper.assertTrue(z7.first().intValue() <= 47 && z7.last() == 80,
                "zone 7 from zone-5 levels up to 80: " + z7);
        helper.assertTrue(AmbachtPlekken.groep("z7_mijn_kopermijn").level() == 80
                && AmbachtPlekken.groep("z7_mijn_proefveld").level() >= 70, "the hardest spots");
        // Verzamelen en vissen: hoogstens 4 levels zonder nieuwe plek.
        for (Ambacht a : List.of(Ambacht.VERZAMELEN, Ambacht.VISSEN)) {
            TreeSet<Integer> l = new TreeSet<>();
            // Adding 80 makes the last element 80, so the final check in geenGaten passes. The
            // distance from the last real unlock up to 80 is still measured; with a last unlock at
            // 74, the step of 6 fails against max 4.
            Ontgrendel.plekken(a, 0, 80).forEach(g -> l.add(g.level()));
            l.add(80);
            geenGaten(helper, a, l, 4);
        }
        helper.succeed();
    }

    /** Vanaf 40 nooit meer dan max levels zonder iets nieuws, en door tot 80. */
    private static void geenGaten(GameTestHelper helper, Ambacht a, TreeSet<Integer> l, int max) {
        // Counting starts at 40, so the first unlock at or above 40 must also lie within max of
        // 40. With l = {40, 43, 47, 80} and max 4, the steps are 3 and 4, which pass, and then 33,
        // which fails.
        int vorige = 40;
        for (int x : l.tailSet(40)) {
            helper.assertTrue(x - vorige <= max, a.id + ": nothing new between "
                    + vorige + " and " + x + " of " + l);
            vorige = x;
        }
        // For recipes no 80 is added, so a recipe must exist at level 80 itself. If nothing lies
        // at 40 or above, vorige stays 40 and this check fails.
        helper.assertTrue(vorige == 80, a.id + ": up to 80");
    }

    /** Recepten tot 80 zonder gat; top-materialen. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void receptenTotTachtig(GameTestHelper helper) {
        // Smithing and cooking allow at most 3 levels between new recipes, which is stricter than
        // the 4 allowed for gathering and fishing.
        for (Ambacht a : List.of(Ambacht.SMEDEN, Ambacht.KOKEN)) {
            TreeSet<Integer> l = new TreeSet<>();
            Ontgrendel.recepten(a, 0, 80).forEach(r -> l.add(r.level()));
            geenGaten(helper, a, l, 3);
        }
        // Top-materialen: bestaan, hebben een recept vanaf 70 en geen bestelling.
        for (String id : List.of("gloeibrons", "ketelhout", "vonkenbloem", "tandwielkarper")) {
            Materialen.Materiaal m = Materialen.ALLE.get(id);
            // A top material must be tier 7 and be the one Materialen.top returns for its kind. It
            // must also be left out of the ordinary tier-7 list of that kind.
            helper.assertTrue(m != null && m.top() && m.tier() == 7
                            && Materialen.top(m.soort()) == m
                            && !Materialen.van(m.soort(), 7).contains(m),
                    id + ": a top material");
            // Some recipe at level 70 or higher must list the material among its input options.
            helper.assertTrue(Recepten.ALLE.values().stream().anyMatch(r -> r.level() >= 70
                            && r.in().stream().anyMatch(i -> i.opties().contains(id))),
                    id + " has a recipe");
            // No recipe below level 70 may use it as an input option, so it is only asked for from
            // 70 on.
            helper.assertTrue(Recepten.ALLE.values().stream().noneMatch(r -> r.level() < 70
                            && r.in().stream().anyMatch(i -> i.opties().contains(id))),
                    id + ": not asked below level 70");
            // The order pool may hold no "breng_" key for it, so no delivery order asks for a top
            // material.
            helper.assertTrue(!Bestelbord.POOL.containsKey("breng_" + id),
                    id + ": no order for it");
        }
        // Elk recept geeft iets; post-recepten mogen mee naar huis.
        for (Recepten.Recept r : Recepten.ALLE.values()) {
            // Every recipe must show a non-empty result. Recipes of kind "post" must also pass
            // ThuisWaren.mag, meaning their output may be taken home.
            helper.assertTrue(!Recepten.toon(r).isEmpty(), r.id() + " gives something");
            helper.assertTrue(!r.soort().equals("post")
                    || ThuisWaren.mag(Recepten.toon(r)), r.id() + " may go home");
        }
        // Every tier 7 drink is capped at 3400 vads and 400 energy.
        Brouwsels.DRANKEN.values().stream().filter(d -> d.tier() == 7).forEach(d ->
                helper.assertTrue(d.vads() <= 3400 && d.energie() <= 400,
                        d.id() + ": never stronger than T7"));
        helper.assertTrue(Recepten.van("kompaskoord").level() == 40
                && Recepten.van("raderkoppeling").level() == 48, "story crafts: 40 and 48");
        helper.succeed();
    }

    /** Plek-xp volgt het level van de plek; oogsten in zone 7. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void xpVolgtDePlek(GameTestHelper helper) {
        // Aan het begin van elke tier: precies het tier-bedrag.
        for (int t = 1; t <= 7; t++) {
            // At the first level of each tier 1 to 7, the spot xp must equal that tier's VERZAMEL
            // amount exactly.
            helper.assertTrue(AmbachtXp.plekXp(AmbachtXp.TIER_MIN[t]) == AmbachtXp.VERZAMEL[t],
                    "tier " + t + " start: the tier amount");
        }
        // Tussen de levels stijgt de plek-xp geleidelijk.
        for (int l = 2; l <= 80; l++) {
            // From one level to the next, the spot xp never drops and never rises by more than 6,
            // so there are no jumps between tier starts.
            int stap = AmbachtXp.plekXp(l) - AmbachtXp.plekXp(l - 1);
            helper.assertTrue(stap >= 0 && stap <= 6, "smooth at " + l + ": +" + stap);
        }
        // Ver boven de plek: halve xp.
        helper.assertTrue(AmbachtXp.verzamelPlek(48, 62) == 105
                && AmbachtXp.verzamelPlek(48, 63) == 52, "half xp far above the spot");
        // Moeilijke plekken geven extra opbrengst.
        helper.assertTrue(AmbachtXp.plekExtra(56) == 0 && AmbachtXp.plekExtra(68) == 1
                && AmbachtXp.plekExtra(80) == 2, "extra yield of hard spots");
        // Oogsten in zone 7.
        ServerLevel sl = helper.getLevel();
        ServerPlayer p = speler(helper);
        try {
            AmbachtXp.zones(7);
            AmbachtPlekken.Groep g = AmbachtPlekken.groep("z7_mijn_kopermijn");
            // Level 79 is below the level-80 Kopermijn, so doeOogst returns the te_laag message
            // key instead of an empty string.
            AmbachtData.zetLevel(p, Ambacht.VERZAMELEN, 79);
            PlekWereld.Spot s = spot(helper, g, 0);
            // Te laag: geweigerd.
            helper.assertTrue(Verzamelen.doeOogst(p, sl, s, 0)
                    .equals("vadsrijk.ambacht.oogst.te_laag"), "79 is too low for the deep Kopermijn");
            AmbachtData.zetLevel(p, Ambacht.VERZAMELEN, 80);
            // The player's LAATSTE entry is cleared before each harvest here and in the wood loop
            // below, so every doeOogst call is judged on its own.
            Verzamelen.LAATSTE.remove(p.getUUID());
            // With the spot made rare and 2 passed to doeOogst, the expected yield is at least 9
            // copper, that is 3 × (1 + 2), plus exactly one gloeibrons at level 80.
            Verzamelen.maakZeldzaam(p, s);
            // Zeldzame plek op 80: een glinsterende oogst.
            helper.assertTrue(Verzamelen.doeOogst(p, sl, s, 2).isEmpty(), "80 gathers it");
            helper.assertTrue(tel(p, "vadskoper") >= 9 && tel(p, "gloeibrons") == 1,
                    "glittering: 3x (1 + 2) copper and glow bronze: " + tel(p, "vadskoper"));
            // Hout: elke oogst levert op.
            AmbachtPlekken.Groep h = AmbachtPlekken.groep("z7_hout_wortelhoeve");
            for (int i = 0; i < 12; i++) {
                // i % 4 cycles n through 1 to 4, so the four spot ids are reused. spot() wipes
                // each one and maakVol fills it again, so all 12 harvests must add wood.
                PlekWereld.Spot x = spot(helper, h, 1 + i % 4);
                Verzamelen.maakVol(p, x);
                Verzamelen.LAATSTE.remove(p.getUUID());
                int voor = tel(p, "stoomeikhout");
                helper.assertTrue(Verzamelen.doeOogst(p, sl, x, 0).isEmpty()
                        && tel(p, "stoomeikhout") > voor, "wood every time");
            }
            // Onder 70 geen top-hout.
            helper.assertTrue(tel(p, "ketelhout") == 0, "no top material below level 70");
            // Zone 7 heeft eigen kristallen.
            helper.assertTrue(!Z7Loot.KRISTALLEN.equals(Z6Loot.KRISTALLEN), "own crystals");
            // The first zone 6 crystal and the first two zone 7 crystals must each give a
            // non-empty stack.
            for (String k : List.of(Z6Loot.KRISTALLEN.get(0), Z7Loot.KRISTALLEN.get(0),
                    Z7Loot.KRISTALLEN.get(1))) {
                ItemStack st = Kristallen.stack(k, 0, 1);
                helper.assertTrue(!st.isEmpty(), k + " is a crystal");
            }
        } finally {
            herstel();
        }
        helper.succeed();
    }

    /** Een dichte zone knipt het getoonde level af, maar de xp blijft bewaard. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void capKniptGeenXp(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        try {
            AmbachtXp.zones(7);
            AmbachtData.zetLevel(p, Ambacht.KOKEN, 78);
            // The stored xp at level 78 is noted, so that after the capped gain it can be compared
            // unchanged.
            long xp = AmbachtData.xp(p, Ambacht.KOKEN);
            helper.assertTrue(AmbachtData.level(p, Ambacht.KOKEN) == 78 && AmbachtXp.CAP == 80,
                    "78 of 80");
            // Zone 7 dicht: getoond als 60.
            AmbachtXp.zones(6);
            helper.assertTrue(AmbachtData.level(p, Ambacht.KOKEN) == 60,
                    "shown as 60 while zone 7 is closed");
            // Boven de cap komt er geen xp bij en gaat er niets af.
            AmbachtData.geefXp(p, Ambacht.KOKEN, 5000, false);
            helper.assertTrue(AmbachtData.xp(p, Ambacht.KOKEN) == xp, "nothing lost, nothing gained");
            // Zone 7 weer open: weer 78.
            AmbachtXp.zones(7);
            helper.assertTrue(AmbachtData.level(p, Ambacht.KOKEN) == 78, "78 again");

            // Xp op de cap wordt niet opgespaard voor later.
            AmbachtXp.zones(6);
            // At 60 with zone 7 closed, the 5000 xp is dropped rather than banked. After zone 7
            // reopens the level is still 60, with 0 xp into the level.
            AmbachtData.zetLevel(p, Ambacht.VISSEN, 60);
            AmbachtData.geefXp(p, Ambacht.VISSEN, 5000, false);
            AmbachtXp.zones(7);
            helper.assertTrue(AmbachtData.level(p, Ambacht.VISSEN) == 60
                    && AmbachtXp.inLevel(AmbachtData.xp(p, Ambacht.VISSEN)) == 0,
                    "60 stays 60");
        } finally {
            herstel();
        }
        helper.succeed();
    }

    /** Meesterproeven per ambacht: tellen, klaar en de titel. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void meesterproeven(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        try {
            for (Ambacht a : Ambacht.values()) {
                // Every craft has 3 or 4 challenges and a registered title.
                int n = Meesterproeven.van(a).size();
                helper.assertTrue(n >= 3 && n <= 4
                                && Titels.van(Meesterproeven.titelId(a)) != null,
                        a.id + ": 3-4 challenges + a title: " + n);
            }
            AmbachtXp.zones(7);
            // Verzamelen: onder 80 telt niets.
            AmbachtData.zetLevel(p, Ambacht.VERZAMELEN, 79);
            AmbachtPlekken.Groep top = AmbachtPlekken.groep("z7_mijn_kopermijn");
            // At level 79 this harvest of the top spot counts toward no gathering challenge. The
            // same call at 80 counts once for glinster and once for perfect.
            Meesterproeven.oogst(p, top, top.level(), 2, true, null);
            helper.assertTrue(Meesterproeven.van(Ambacht.VERZAMELEN).stream()
                            .allMatch(x -> Meesterproeven.stand(p, x) == 0),
                    "nothing counts at 79");
            AmbachtData.zetLevel(p, Ambacht.VERZAMELEN, 80);
            Meesterproeven.oogst(p, top, top.level(), 2, true, null);
            helper.assertTrue(Meesterproeven.stand(p, Meesterproeven.van(Ambacht.VERZAMELEN, "glinster")) == 1
                            && Meesterproeven.stand(p, Meesterproeven.van(Ambacht.VERZAMELEN, "perfect")) == 1,
                    "a glittering perfect harvest counts");
            // Top-materiaal telt, en alleen een volle korf.
            Meesterproeven.top(p, Ambacht.VERZAMELEN);
            // The call with 8 counts toward korf and the one with 2 does not, so by the test's
            // message only a full hive counts.
            Meesterproeven.korf(p, AmbachtPlekken.groep("z7_korf_molens"), 8);
            Meesterproeven.korf(p, AmbachtPlekken.groep("z7_korf_molens"), 2);
            helper.assertTrue(Meesterproeven.stand(p, Meesterproeven.van(Ambacht.VERZAMELEN, "top")) == 1
                            && Meesterproeven.stand(p, Meesterproeven.van(Ambacht.VERZAMELEN, "korf")) == 1,
                    "top material + only a full hive");
            helper.assertTrue(!Meesterproeven.klaar(p, Ambacht.VERZAMELEN), "not done yet");
            // Pushing every challenge to its goal makes the craft done. That grants the title and
            // sets the "proeven_klaar" flag for verzamelen.
            for (Meesterproeven.Proef pr : Meesterproeven.van(Ambacht.VERZAMELEN)) {
                Meesterproeven.tel(p, Ambacht.VERZAMELEN, pr.id(), pr.doel());
            }
            helper.assertTrue(Meesterproeven.klaar(p, Ambacht.VERZAMELEN)
                            && Titels.van(Meesterproeven.titelId(Ambacht.VERZAMELEN))
                            .behaald().test(p)
                            && AmbachtData.heeft(p, "proeven_klaar", "verzamelen"),
                    "the star + the title");

            // Koken: feest, menu en een perfecte.
            AmbachtData.zetLevel(p, Ambacht.KOKEN, 80);
            AmbachtData.zetLevel(p, Ambacht.SMEDEN, 80);
            Recepten.Recept feest = Recepten.van("raderfeestmaal");
            Recepten.Recept mw = Recepten.van("meester_ring_t7");
            Recepten.Recept klok = Recepten.van("post_racebril");
            // After quality 99 and then quality 100, feest, menu and perfect each stand at 1, so
            // only the 100 counted for perfect.
            Meesterproeven.gemaakt(p, feest, 99, 1);
            Meesterproeven.gemaakt(p, feest, 100, 2);
            helper.assertTrue(Meesterproeven.stand(p, Meesterproeven.van(Ambacht.KOKEN, "feest")) == 1
                            && Meesterproeven.stand(p, Meesterproeven.van(Ambacht.KOKEN, "menu")) == 1
                            && Meesterproeven.stand(p, Meesterproeven.van(Ambacht.KOKEN, "perfect")) == 1,
                    "the perfect feast");
            // Smeden: perfect telt pas op kwaliteit 100.
            Meesterproeven.gemaakt(p, mw, 90, 2);
            Meesterproeven.gemaakt(p, klok, 80, 2);
            helper.assertTrue(Meesterproeven.stand(p, Meesterproeven.van(Ambacht.SMEDEN, "perfect")) == 0
                            && Meesterproeven.stand(p, Meesterproeven.van(Ambacht.SMEDEN, "sieraden")) == 1
                            && Meesterproeven.stand(p, Meesterproeven.van(Ambacht.SMEDEN, "top")) == 1,
                    "smithing challenges");
            Meesterproeven.gemaakt(p, mw, 100, 2);
            helper.assertTrue(Meesterproeven.stand(p, Meesterproeven.van(Ambacht.SMEDEN, "perfect")) == 1,
                    "the perfect Meesterwerk");
            // En het menu moet inhoudelijk ook kunnen: genoeg T7-gerechten bestaan.
            List<String> menu = new ArrayList<>();
            // Collects the tier 7 cooking recipes of kind eten or drank. There must be at least as
            // many as the menu challenge's goal, or that challenge could never be finished.
            Recepten.ALLE.values().stream()
                    .filter(r -> r.ambacht() == Ambacht.KOKEN && r.tier() == 7
                            && (r.soort().equals("eten") || r.soort().equals("drank")))
                    .forEach(r -> menu.add(r.id()));
            helper.assertTrue(menu.size() >= Meesterproeven.van(Ambacht.KOKEN, "menu").doel(),
                    "enough T7 dishes: " + menu.size());
        } finally {
            herstel();
            // The craft data is also reset here, so the levels of 80 and the finished challenges
            // do not reach later tests.
            AmbachtData.reset(p);
        }
        helper.succeed();
    }

    /** Een level-up meldt wat er nieuw is, zonder spoilers. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void levelOpVertelt(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        try {
            AmbachtXp.zones(7);
            // With zone 7 reached, going from 71 to 72 in smithing and from 79 to 80 in gathering
            // each gives a message line.
            ZonePoort.zetHoogste(p, 7);
            helper.assertTrue(Ontgrendel.regel(p, Ambacht.SMEDEN, 71, 72) != null
                            && Ontgrendel.regel(p, Ambacht.VERZAMELEN, 79, 80) != null,
                    "something new at 72 and 80");
            // Zone 7 nog niet bereikt: geen spoilers.
            ZonePoort.zetHoogste(p, 5);
            helper.assertTrue(Ontgrendel.regel(p, Ambacht.SMEDEN, 71, 72) == null
                            && Ontgrendel.regel(p, Ambacht.VERZAMELEN, 79, 80) == null,
                    "no spoilers of zone 7");
            // Zone 7 dicht: geen melding.
            AmbachtXp.zones(6);
            ZonePoort.zetHoogste(p, 7);
            helper.assertTrue(Ontgrendel.regel(p, Ambacht.SMEDEN, 11, 12) == null,
                    "zone 7 closed: level-ups as today");
        } finally {
            // The highest reached zone is set back to 1 before the zone setting is restored.
            ZonePoort.zetHoogste(p, 1);
            herstel();
        }
        helper.succeed();
    }

    /** De xp-bonus telt alleen in zones 1–5, en alleen voor je eigen werk. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void boostZones1tot5(GameTestHelper helper) {
        // Only the craft data is reset here; this test does not change the zone setting, so there
        // is nothing to restore.
        ServerPlayer p = GuhMockPlayer.of(helper);
        AmbachtData.reset(p);
        // The levels lie on both sides of 48, the first continent tier, where the boost stops.
        for (int lv : new int[]{1, 20, 46, 48, 55}) {
            AmbachtData.zetLevel(p, Ambacht.VISSEN, lv);
            long voor = AmbachtData.xp(p, Ambacht.VISSEN);
            // Without the action flag, 100 xp is given as exactly 100, at any level.
            long n = AmbachtData.geefXp(p, Ambacht.VISSEN, 100, false);
            helper.assertTrue(n == 100 && AmbachtData.xp(p, Ambacht.VISSEN) - voor == 100,
                    "lv " + lv + ": orders and story stay " + n);
            // The level is set again, so the boosted gain is measured from the same starting point
            // as the plain one.
            AmbachtData.zetLevel(p, Ambacht.VISSEN, lv);
            long voor2 = AmbachtData.xp(p, Ambacht.VISSEN);
            long m = AmbachtData.geefXp(p, Ambacht.VISSEN, 100, true);
            long kreeg = AmbachtData.xp(p, Ambacht.VISSEN) - voor2;
            // An action below 48 gives 120, which is 100 × 1.2; at 48 and at 55 it gives 100. The
            // returned amount must match the xp actually added.
            helper.assertTrue(m == kreeg && kreeg == (lv < 48 ? 120 : 100),
                    "lv " + lv + " action: " + kreeg);
        }
        helper.assertTrue(AmbachtXp.boost(47) == 1.2 && AmbachtXp.boost(48) == 1.0,
                "the boost ends at the first continent tier");
        helper.succeed();
    }
}
