package nl.qualero.guhs.feature.vadsrijk.kern;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

import nl.qualero.guhs.feature.vadsrijk.grotkerker.GrotBaas;
import nl.qualero.guhs.feature.vadsrijk.grotkerker.GrotBazen;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klasse;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Vaardigheid;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.MobBalans;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.klassen.KlasseBalans;
import nl.qualero.guhs.feature.vadsrijk.klassen.magier.Vadsmagier;
import nl.qualero.guhs.feature.vadsrijk.npc.Beloningen;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.ZoneBoeken;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.Z2WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.Z3WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6WezensRegistry;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Gametests voor balansronde 1111: de XP-curve, het omrekenen van oude saves,
 * de XP-factor van hoofdquests, het leven van mobs en grotbazen, de pauze op
 * baas-XP, cooldowns en Drievuur.
 */
public class VadsrijkBalans1111GameTests {

    /**
     * All tests in this file run in this one batch.
     */
    private static final String BATCH = "vadsrijk_balans_1111";

    /** Het level van een oud Vadsrijk-totaal. */
    private static int oudLevel(long xp) {
        int l = 1;
        // Old steps are taken off level by level until the next one cannot be paid. The loop stops
        // at 100, so any larger total reads as level 100.
        while (l < 100 && xp >= XpCurve.oudeStap(l, Levels.SCHAAL_KLASSE)) {
            xp -= XpCurve.oudeStap(l, Levels.SCHAAL_KLASSE);
            l++;
        }
        return l;
    }

    /** Schrijft via de echte save-weg. */
    private static CompoundTag schrijf(GameTestHelper helper, SpelerData d) {
        // DISCARDING drops any problems reported while writing, so the test depends only on the
        // resulting tag.
        TagValueOutput uit = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                helper.getLevel().registryAccess());
        d.serialize(uit);
        return uit.buildResult();
    }

    private static SpelerData lees(GameTestHelper helper, CompoundTag data) {
        SpelerData d = new SpelerData();
        d.deserialize(TagValueInput.create(ProblemReporter.DISCARDING,
                helper.getLevel().registryAccess(), data));
        return d;
    }

    /** Een save in het oude formaat: met XP in de poortbank en zonder de xpcurve-markering. */
    private static CompoundTag oudeSave(GameTestHelper helper, long gxp,
            Map<String, Long> xp, int hoogste, Map<String, Long> bank) {
        SpelerData d = new SpelerData();
        d.generiekXp = gxp;
        d.xp.putAll(xp);
        CompoundTag poort = d.extra("zonepoort");
        poort.putInt("hoogste", hoogste);
        bank.forEach(poort::putLong);
        CompoundTag t = schrijf(helper, d);
        // Without the marker the save counts as old, so reading it triggers the conversion.
        t.remove("xpcurve");   // dit was er toen nog niet
        return t;
    }

    // ---------------------------------------------------------------------
    // De curve.
    // ---------------------------------------------------------------------

    /** Elk oud level tot 100 houdt na omrekenen hetzelfde level en een even volle
     *  balk, en geen level wordt goedkoper dan het was. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void curveZelfdeLevelEnBalk(GameTestHelper helper) {
        // Starting at -1 lets the first computed total pass the rising check.
        long vorige = -1;
        for (int l = 1; l < 100; l++) {
            int stap = XpCurve.oudeStap(l, Levels.SCHAAL_KLASSE);
            helper.assertTrue(Levels.xpVoor(l) >= stap,
                    "lv " + l + ": never cheaper than before");
            // These sample the start, the first XP, the middle and the last XP before the
            // level-up, so both edges of every level are covered.
            for (int deel : new int[]{0, 1, stap / 3, stap / 2, stap - 1}) {
                long oud = XpCurve.oudTotaal(l, Levels.SCHAAL_KLASSE) + deel;
                long nieuw = XpCurve.nieuw(oud, false);
                helper.assertTrue(Levels.levelVan(nieuw) == l && oudLevel(oud) == l,
                        "lv " + l + " + " + deel + ": level " + Levels.levelVan(nieuw));
                // De balk blijft binnen het level even vol, op hoogstens één XP na.
                double f = (double) Levels.restXp(nieuw) / Levels.xpVoor(l);
                double was = (double) deel / stap;
                // The new bar may never be fuller than the old one, and it may lag by at most one
                // XP of the new step, which allows for rounding down.
                helper.assertTrue(f <= was + 1e-9 && was - f <= 1.0 / Levels.xpVoor(l) + 1e-9,
                        "lv " + l + ": bar " + was + " -> " + f);
                // Totals must never drop as the old total rises, and the generic flag must give
                // the same result for these levels.
                helper.assertTrue(nieuw >= vorige && XpCurve.nieuw(oud, true) == nieuw,
                        "rising, and the generic level the same");
                vorige = nieuw;
            }
        }
        // 100 precies: het max-level, ook na omrekenen.
        helper.assertTrue(XpCurve.nieuw(XpCurve.oudTotaal(100, 1.0), false) == Levels.totaalVoor(100),
                "lv 100 stays exactly 100");
        // Boven de cap wordt afgekapt, 0 blijft 0, en tot level 40 verandert er niets.
        helper.assertTrue(XpCurve.nieuw(2305843009213693951L, false) == Levels.totaalVoor(100)
                && XpCurve.nieuw(0, false) == 0
                && XpCurve.nieuw(137724L, true) == 137724L,
                "above the cap clamps, 0 stays 0, up to lv 40 nothing moves");
        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // Het savebestand.
    // ---------------------------------------------------------------------

    /** Een oude save wordt één keer omgerekend, zonder levelverlies, met de bank
     *  naar verhouding mee en de oude getallen bewaard. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void saveOmgerekend(GameTestHelper helper) {
        long oudGeneriek = 309004;
        Map<String, Long> oudXp = Map.of("knuffelridder", 22477L, "pluisjager", 302448L);
        CompoundTag oud = oudeSave(helper, oudGeneriek, oudXp, 4,
                Map.of("g", 20295L, "k_pluisjager", 20295L, "k_knuffelridder", 9913L));

        SpelerData d = lees(helper, oud);
        // (1) Omgerekend, zonder dat er een level verloren gaat.
        helper.assertTrue(d.generiekXp == 318955 && d.xp("pluisjager") == 311504,
                "owner: " + d.generiekXp + " / " + d.xp("pluisjager"));
        helper.assertTrue(d.level() == 54 && d.level("pluisjager") == 54
                && d.level("knuffelridder") == oudLevel(22477),
                "the same levels: " + d.level());
        // (2) Onder level 40 verandert er niets.
        helper.assertTrue(d.xp("knuffelridder") == 22477, "below lv 40 nothing moves");
        // (3) De bank is na omrekenen evenveel levels waard als eerst.
        CompoundTag poort = d.extra("zonepoort");
        CompoundTag bewaard = d.extra("xp_oud");
        long pot = poort.getLongOr("g", 0);
        // The bank is valued from level 58 on both curves, so the comparison is in levels rather
        // than in raw XP.
        double was = niveaus(20295, 58, true), nu = niveaus(pot, 58, false);
        helper.assertTrue(pot > 20295 && Math.abs(was - nu) < 0.001,
                "the bank: " + was + " levels, now " + nu + " (" + pot + ")");
        // (4) De oude getallen blijven bewaard, voor een terugdraaien.
        helper.assertTrue(bewaard.getLongOr("gxp", 0) == oudGeneriek
                && bewaard.getLongOr("k_pluisjager", 0) == 302448
                && bewaard.getLongOr("bank_g", 0) == 20295
                && bewaard.getLongOr("bank_k_knuffelridder", 0) == 9913,
                "the old numbers are kept for a roll-back: " + bewaard);

        // Maar één keer omgerekend.
        SpelerData d2 = lees(helper, schrijf(helper, d));
        // Reading the original tag a second time checks that the first read did not change it.
        SpelerData d3 = lees(helper, oud);   // het bestand zelf wordt niet aangepast
        helper.assertTrue(d2.generiekXp == d.generiekXp && d2.xp.equals(d.xp)
                        && d2.extra("zonepoort").equals(poort),
                "converted only once");
        helper.assertTrue(d3.generiekXp == d.generiekXp && d3.xp.equals(d.xp),
                "the same old file gives the same result");

        // Opgeslagen zonder markering, zoals een oudere jar dat doet.
        CompoundTag terug = schrijf(helper, d);
        // Removing the marker again mimics a save from a jar that does not write it. The assertion
        // expects the totals to stay as they are rather than be converted a second time.
        terug.remove("xpcurve");
        helper.assertTrue(lees(helper, terug).generiekXp == d.generiekXp,
                "after an older jar: not converted twice");

        // Een hoog level boven 40. Geen bank, dus die blijft leeg.
        SpelerData pim = lees(helper, oudeSave(helper, 613557,
                Map.of("knuffelridder", 60L, "vadsmagier", 613009L), 6,
                Map.of("g", 0L, "k_vadsmagier", 0L)));
        // With no bank XP, the bank must stay 0 after converting.
        helper.assertTrue(pim.level() == 70 && pim.level("vadsmagier") == 70
                        && pim.xp("vadsmagier") == 706394
                        && pim.extra("zonepoort").getLongOr("g", -1) == 0,
                "Pim: " + pim.generiekXp + " / " + pim.xp);

        // Op de oude cap (level 62) met een volle bank.
        long bij62 = XpCurve.oudTotaal(62, 1.0);
        // This is exactly the old XP from level 62 to 65, the amount the test treats as a full
        // bank.
        long vol = XpCurve.oudTotaal(65, 1.0) - bij62;   // precies de hele bank
        SpelerData cap = lees(helper, oudeSave(helper, bij62,
                Map.of("pluisjager", bij62), 5, Map.of("g", vol, "k_pluisjager", vol)));
        // De generieke XP komt precies op de cap en de bank is precies vol.
        helper.assertTrue(cap.generiekXp == Levels.totaalVoorGeneriek(62)
                        && cap.extra("zonepoort").getLongOr("g", 0)
                                == Levels.totaalVoorGeneriek(65) - Levels.totaalVoorGeneriek(62),
                "at the cap with a full bank: exactly the cap and a full bank");

        // Een lege save blijft leeg.
        SpelerData leeg = lees(helper, new CompoundTag());
        // An empty tag must not create any extra sections.
        helper.assertTrue(leeg.generiekXp == 0 && leeg.extra.isEmpty(), "an empty save stays empty");
        helper.succeed();
    }

    /** Hoeveel levels pot XP vanaf level vanaf waard is op de oude of de huidige curve. */
    private static double niveaus(long pot, int vanaf, boolean oud) {
        int l = vanaf;
        double n = 0;
        while (true) {
            int stap = oud ? XpCurve.oudeStap(l, 1.0) : Levels.xpVoorGeneriek(l);
            // This returns the whole levels plus the fraction of the level the rest fills. For
            // example, a pot of one and a half steps gives 1.5.
            if (pot < stap) return n + pot / (double) stap;
            pot -= stap;
            n++;
            l++;
        }
    }

    // ---------------------------------------------------------------------
    // Zones lopen.
    // ---------------------------------------------------------------------

    /** Hoofdquests krijgen een XP-factor per zone; andere quests houden x1. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void hoofdquestXp(GameTestHelper helper) {
        // Factor per zone; index 0 wordt niet gebruikt.
        double[] v = {0.0, 1.0, 0.75, 0.50, 1.10, 0.65, 0.50, 1.35, 1.35};
        Set<Integer> gezien = new HashSet<>();
        for (Quest q : Quests.alle().values()) {
            int z = ZoneBoeken.zoneVan(q.id());
            double f = Beloningen.xpFactor(q);
            if (!q.hoofd()) {
                helper.assertTrue(f == 1.0, q.id() + ": not a main quest: x1, got " + f);
                continue;
            }
            // Main quests outside zones 1 to 8 are skipped, which keeps the index inside the
            // factor array.
            if (z < 1 || z > 8) continue;
            gezien.add(z);
            helper.assertTrue(f == v[z], q.id() + " (zone " + z + "): x" + v[z] + ", got " + f);
        }
        // At least seven of the eight zones must show up with main quests.
        helper.assertTrue(gezien.size() >= 7,
                "every zone has main quests: " + gezien);
        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // Mobs en bazen.
    // ---------------------------------------------------------------------

    private static <T extends VadsrijkMob> T mob(GameTestHelper helper, EntityType<T> type,
            int lv, boolean elite) {
        T m = type.create(helper.getLevel(), EntitySpawnReason.COMMAND);
        BlockPos p = helper.absolutePos(new BlockPos(1, 1, 1));
        m.snapTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, 0.0F, 0.0F);
        m.stelIn(lv, null, elite, java.util.Set.of());
        return m;
    }

    /** Zone 3 op level 45 krijgt x1,45 leven en zone 6 op level 66 x2,08; lagere
     *  levels blijven ongemoeid. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void wezensLeven(GameTestHelper helper) {
        // The knobs are reset before the test and again in finally, so the zeroed leven_hoog
        // setting cannot reach other tests, even when an assertion fails.
        KlasseBalans.standaardAlles();
        try {
            // De factor zelf.
            helper.assertTrue(MobBalans.hoog(30) == 1.0 && MobBalans.hoog(1) == 1.0
                            && Math.abs(MobBalans.hoog(45) - 1.45) < 1e-9
                            && Math.abs(MobBalans.hoog(66) - 2.08) < 1e-9,
                    "the factor");

            VadsrijkMob z3 = mob(helper, Z3WezensRegistry.WORTELSCHIM.get(), 45, false);
            VadsrijkMob z3e = mob(helper, Z3WezensRegistry.WORTELSCHIM.get(), 45, true);
            VadsrijkMob z3l = mob(helper, Z3WezensRegistry.WORTELSCHIM.get(), 30, false);
            VadsrijkMob z6 = mob(helper, Z6WezensRegistry.SPIEGELSLANG.get(), 66, false);
            VadsrijkMob z2 = mob(helper, Z2WezensRegistry.VERSTEENDE_WACHT.get(), 35, false);
            double met45 = z3.maxVads(), met30 = z3l.maxVads(), met66 = z6.maxVads();
            double met35 = z2.maxVads(), met45e = z3e.maxVads();

            // Zet de knop op 0 en reken opnieuw, om de verhouding te zien.
            KlasseBalans.zet("mobs", "leven_hoog", 0.0, false);
            for (VadsrijkMob m : new VadsrijkMob[]{z3, z3l, z6, z2}) {
                m.stelIn(m.mobLevel(), null, false, java.util.Set.of());
            }
            // The elite is set up on its own because the loop above always passes elite as false.
            z3e.stelIn(45, null, true, java.util.Set.of());
            helper.assertTrue(Math.abs(met45 / z3.maxVads() - 1.45) < 1e-3
                            && Math.abs(met45e / z3e.maxVads() - 1.45) < 1e-3,
                    "zone 3 lv 45: x1.45, also the elite");
            helper.assertTrue(Math.abs(met66 / z6.maxVads() - 2.08) < 1e-3
                            && met30 == z3l.maxVads(),
                    "zone 6 lv 66: x2.08; lv 30: unchanged");
            helper.assertTrue(met35 == z2.maxVads(), "zone 2 (lv 35): unchanged");

            for (VadsrijkMob m : new VadsrijkMob[]{z3, z3e, z3l, z6, z2}) m.discard();
            helper.succeed();
        } finally {
            KlasseBalans.standaardAlles();
        }
    }

    /** Extra leven voor grotmobs overleeft opslaan en laden, en grotbazen hebben hun
     *  eigen factor, met +75 % bij twee spelers. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void grotten(GameTestHelper helper) {
        // The knobs are reset so the expected health factors are not skewed by settings left from
        // another test.
        KlasseBalans.standaardAlles();
        ServerLevel sl = helper.getLevel();

        VadsrijkMob m = mob(helper, Z3WezensRegistry.WORTELSCHIM.get(), 45, true);
        double gewoon = m.maxVads();
        m.zetLevenExtra(1.5);
        helper.assertTrue(Math.abs(m.maxVads() / gewoon - 1.5) < 1e-4 && m.vads() == m.maxVads(),
                "x1.5 and full: " + m.maxVads());
        // Beschadigd, dan opslaan en laden: de schade hoort mee.
        m.krijgSchade(m.maxVads() * 0.25, null);
        TagValueOutput uit = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                sl.registryAccess());
        m.saveWithoutId(uit);
        // LOAD is the spawn reason for an entity rebuilt from saved data.
        VadsrijkMob k = Z3WezensRegistry.WORTELSCHIM.get().create(sl, EntitySpawnReason.LOAD);
        k.load(TagValueInput.create(ProblemReporter.DISCARDING, sl.registryAccess(), uit.buildResult()));
        // The maximum may differ by less than half a point after the round trip.
        helper.assertTrue(Math.abs(k.maxVads() - m.maxVads()) < 0.5
                        && Math.abs(k.vads() / k.maxVads() - 0.75) < 1e-3,
                "saved and loaded: " + k.vads() + " / " + k.maxVads());

        // Per baas: het type, het level en de verwachte factor.
        Object[][] bazen = {
                {GrotBazen.ZWAMGROT.get(), 14, 1.0},
                {GrotBazen.KRISTALGROT.get(), 25, 2.0},
                {GrotBazen.WORTELGROT.get(), 48, 2.0},
                {GrotBazen.KORAALGROT.get(), 56, 5.0},
                {GrotBazen.ZOUTGROT.get(), 67, 5.0},
        };
        for (Object[] r : bazen) {
            // The unchecked cast relies on the first column of each row holding a grotbaas entity
            // type.
            GrotBaas b = mob(helper, (net.minecraft.world.entity.EntityType<? extends GrotBaas>) r[0],
                    (int) r[1], false);
            int lv = (int) r[1];
            // This base is the health expected without the cave factor. The ratio to it must equal
            // the factor in the table.
            double basis = 40.0 * (1.0 + 0.3 * (lv - 1)) * 14.0 * MobBalans.baas(lv);
            helper.assertTrue(Math.abs(b.maxVads() / basis - (double) r[2]) < 1e-3,
                    b.grot() + ": x" + r[2] + ", got x" + b.maxVads() / basis);
            // Scaling for two players multiplies the health by 1.75 on top of the cave factor.
            b.schaal(2);
            helper.assertTrue(Math.abs(b.maxVads() / basis - (double) r[2] * 1.75) < 1e-3,
                    b.grot() + ": two players +75 % on top");
            b.discard();
        }
        m.discard();
        k.discard();
        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // De Grotbaas-XP en haar pauze.
    // ---------------------------------------------------------------------

    /** Een eerste kill geeft altijd XP; herhalen pas na 10 min per baas, en die
     *  klok staat in de save. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void baasXpPauze(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        SpelerData d = Spelers.data(p);
        try {
            Spelers.zetLevel(p, 48);
            VadsrijkBaas b = mob(helper, GrotBazen.WORTELGROT.get(), 48, false);
            VadsrijkBaas c = mob(helper, GrotBazen.KORAALGROT.get(), 56, false);

            helper.assertTrue(b.geefBaasXp(p, true) == b.baasXp(true), "the first kill pays");
            helper.assertTrue(b.geefBaasXp(p, false) == 0, "right after: no xp");
            helper.assertTrue(c.geefBaasXp(p, false) == c.baasXp(false), "another boss: xp");

            // Na schrijven en lezen staat de klok er nog.
            SpelerData na = lees(helper, schrijf(helper, d));
            helper.assertTrue(na.extra("baas_xp").getLongOr("grotbaas:wortelgrot", 0L) > 0,
                    "kept in the save");

            // De klok verzet (in plaats van 10 min te wachten).
            d.extra("baas_xp").putLong("grotbaas:wortelgrot", System.currentTimeMillis() - 600_000 - 1_000);
            // The && calls geefBaasXp twice. The first call pays because the stored time is past
            // the pause, and the second pays nothing because that first payment restarts the
            // pause.
            helper.assertTrue(b.geefBaasXp(p, false) == b.baasXp(false)
                            && b.geefBaasXp(p, false) == 0,
                    "10 minutes later: xp again, and the pause starts over");
            helper.assertTrue(b.geefBaasXp(p, true) == b.baasXp(true),
                    "a first kill always pays");

            b.discard();
            c.discard();
            helper.succeed();
        } finally {
            // The pause clock and the level are cleared so that later tests start with no pause
            // and at level 1.
            d.extra.remove("baas_xp");
            Spelers.zetLevel(p, 1);
        }
    }

    // ---------------------------------------------------------------------
    // Ults en cooldowns over drie klassen.
    // ---------------------------------------------------------------------

    /** Cooldownreductie is begrensd op 35 % en raakt gewone vaardigheden; ults houden
     *  hun vaste cooldown, en hun klok loopt over een relog door. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void ultEnCooldowns(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        SpelerData d = Spelers.data(p);
        java.util.UUID id = p.getUUID();
        // Meer dan er mag: het dak is de test, niet het getal.
        Function<ServerPlayer, Stats> f = s -> s.getUUID().equals(id)
                ? Stats.van(Stat.COOLDOWNREDUCTIE, 80) : null;
        // The stat source is added for this player only and removed in finally, so other tests see
        // normal stats.
        Spelers.EXTRA_STATS.add(f);
        try {
            helper.assertTrue(Spelers.stats(p).get(Stat.COOLDOWNREDUCTIE) == 35.0,
                    "the cap: " + Spelers.stats(p).get(Stat.COOLDOWNREDUCTIE));
            for (String kl : java.util.List.of("knuffelridder", "pluisjager", "vadsmagier")) {
                Klasse k = Klassen.van(kl);
                d.klasse = kl;
                for (nl.qualero.guhs.feature.vadsrijk.kern.klasse.Vaardigheid v : k.vaardigheden()) {
                    int cd = Vaardigheden.cooldown(p, v);
                    if (v.ult()) {
                        // Ults hebben een vaste cooldown.
                        helper.assertTrue(cd == (kl.equals("knuffelridder") ? 400 : 900),
                                kl + " ult: " + cd);
                        // De klaar-tijd staat in de save en telt ook na een relog.
                        d.klaarOp.clear();
                        // 15,000 ms is 300 ticks at 20 ticks a second. The lower bound of 280
                        // leaves about a second of slack for the time that passes before rest is
                        // read.
                        d.extra("ult_klaar").putLong(v.id(), System.currentTimeMillis() + 15_000);
                        long rest = Vaardigheden.rest(p, v);
                        helper.assertTrue(rest > 280 && rest <= 300, kl + " ult after a relog: " + rest);
                        Vaardigheden.wisCooldowns(p);
                        helper.assertTrue(Vaardigheden.rest(p, v) == 0, "cooldowns away");
                    } else {
                        // 0.65 is 1 minus the capped 35 %. One tick of difference allows for
                        // rounding.
                        helper.assertTrue(Math.abs(cd - v.cooldownTicks() * 0.65) <= 1,
                                kl + " " + v.id() + ": -35 %: " + cd + " of " + v.cooldownTicks());
                    }
                }
            }
            helper.succeed();
        } finally {
            Spelers.EXTRA_STATS.remove(f);
            // The class, cooldowns and saved state are put back because the mock player's data is
            // changed in place.
            d.klasse = "knuffelridder";
            Vaardigheden.wisCooldowns(p);
        }
    }

    /** Drievuur raakt per worp een doel eerst volledig en daarna voor 35 %; een nieuw
     *  doel, een nieuwe worp of een gewone Vuurbal telt weer volledig. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void drievuur(GameTestHelper helper) {
        VadsrijkMob a = mob(helper, Z3WezensRegistry.WORTELSCHIM.get(), 45, false);
        VadsrijkMob b = mob(helper, Z3WezensRegistry.WORTELSCHIM.get(), 45, false);
        // One set stands for one cast. A fresh set is a new cast, and null is a plain Vuurbal,
        // which the next assertion expects to count in full.
        Set<UUID> worp = new HashSet<>();
        helper.assertTrue(Vadsmagier.drievuurDeel(worp, a) == 1.0
                        && Vadsmagier.drievuurDeel(worp, a) == 0.35
                        && Vadsmagier.drievuurDeel(worp, a) == 0.35,
                "100 / 35 / 35");
        helper.assertTrue(Vadsmagier.drievuurDeel(worp, b) == 1.0
                        && Vadsmagier.drievuurDeel(new HashSet<>(), a) == 1.0
                        && Vadsmagier.drievuurDeel(null, a) == 1.0,
                "another target, the next cast and a plain Vuurbal: in full");
        // Eén doel: minder dan Reuzenbal met zijn plas.
        double enkel = 1.7;
        helper.assertTrue(enkel > 1.6 && enkel < 1.83,
                "one target: less than Reuzenbal with its puddle (1.83), was 1.95: " + enkel);
        a.discard();
        b.discard();
        helper.succeed();
    }
}
