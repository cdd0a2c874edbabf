package nl.qualero.guhs.feature.vadsrijk.klassen;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

import nl.qualero.guhs.feature.vadsrijk.kern.Aanvalstempo;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Knuffelsprong;
import nl.qualero.guhs.feature.vadsrijk.kern.Levels;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.Vaardigheden;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.BoomKnoop;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klasse;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Vaardigheid;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.ProefKlodder;
import nl.qualero.guhs.feature.vadsrijk.klassen.boom.Bomen;
import nl.qualero.guhs.feature.vadsrijk.klassen.boom.Boom;
import nl.qualero.guhs.feature.vadsrijk.klassen.spec.Spec;
import nl.qualero.guhs.feature.vadsrijk.klassen.spec.SpecBalans;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

public class VadsrijkKlassenGameTests {

    private static final String BATCH = "vadsrijk_klassen";

    // ---------------------------------------------------------------- skillboom

    @GuhTest(template = "empty", batch = BATCH)
    public static void skillboomPuntenRekenen(GameTestHelper helper) {
        // Level 20 must give 19 points.
        helper.assertTrue(Levels.skillpunten(20) == 19, "lv 20 should give 19 points, got " + Levels.skillpunten(20));

        // Elke klasse heeft 16 zichtbare knopen in 4 rijen; de route zonder spec
        // kost precies de punten van lv 17.
        for (Klasse k : Klassen.alle()) {
            int zichtbaar = 0;
            int zonderSpec = 0;
            for (BoomKnoop b : k.boom()) {
                // Rows 4 and up lie beyond zone 1. Negative rows hold the advancement and spec
                // nodes.
                if (b.rij() >= 4) continue; // niet in zone 1
                if (b.rij() < 0) {
                    // Advancement- en spec-knopen zijn voortgang, geen punten: er mag
                    // geen kost aan hangen.
                    helper.assertTrue(b.kosten() == 0,
                            k.id() + ": an advancement/spec node must be free: " + b.id());
                    continue;
                }
                zichtbaar++;
                helper.assertTrue(b.kolom() < 4,
                        k.id() + ": node outside the grid " + b.id());
                // Stam en zijkant (kolom 1 en 3) zijn zonder spec beschikbaar.
                if (b.kolom() == 1 || b.kolom() == 3) {
                    zonderSpec += b.kosten();
                }
            }
            helper.assertTrue(zichtbaar == 16,
                    k.id() + " should have 16 zone-1 nodes, has " + zichtbaar);
            // The points from lv 17 must exactly pay for columns 1 and 3 in the four visible rows.
            helper.assertTrue(zonderSpec == Levels.skillpunten(17),
                    k.id() + ": trunk + side cost " + zonderSpec + ", not 16");

            // Koop bij level 20 alles wat zonder spec te koop is, tot er niets meer
            // bij kan.
            Set<String> heeft = new LinkedHashSet<>();
            boolean meer = true;
            // Repeats passes until one adds nothing, because buying a node can open nodes already
            // skipped earlier in the same pass. It ends because owned nodes are refused ("al") and
            // the set only grows.
            while (meer) {
                meer = false;
                for (BoomKnoop b : k.boom()) {
                    if (b.rij() < 0 || b.rij() >= 4) continue;
                    // A null reason means the node can be bought. Otherwise it is a code such as
                    // "punten", "vereist" or "al".
                    if (Boom.waaromNiet(k, heeft, 20, b.id()) == null) {
                        heeft.add(b.id());
                        meer = true;
                    }
                }
            }
            // Zonder spec mag er niets uit een spec-kolom gekocht zijn.
            for (String id : heeft) {
                int kol = Boom.knoop(k, id).kolom();
                helper.assertTrue(kol == 1 || kol == 3,
                        k.id() + ": " + id + " (spec column) without a spec");
            }
            helper.assertTrue(Boom.vrij(k, heeft, 20) >= 0,
                    k.id() + ": overspent " + Boom.vrij(k, heeft, 20));
            // Advancement-knopen kunnen in de data staan, maar kosten geen punten.
            Set<String> metAdv = new HashSet<>(heeft);
            metAdv.add(Bomen.advKnoop(k.id(), 1));
            metAdv.add(Bomen.advKnoop(k.id(), 2));
            // Only equal totals are accepted, so advancement nodes in the owned set may never add
            // to the points spent.
            helper.assertTrue(Boom.besteed(k, metAdv) == Boom.besteed(k, heeft),
                    k.id() + ": advancement nodes cost points");
            // Advancement ids aren't buyable at all, so waaromNiet reports them as "onbekend"
            // rather than a cost or requirement reason.
            helper.assertTrue("onbekend".equals(Boom.waaromNiet(k, Set.of(), 20,
                            Bomen.advKnoop(k.id(), 1))),
                    "advancement nodes can't be bought");
        }

        // Wat NIET mag: punten te kort, een rij die te vroeg opengaat, een
        // spec-kolom zonder spec, en dubbel kopen.
        Klasse j = Klassen.van("pluisjager");
        helper.assertTrue(j != null, "no Pluisjager");
        // Level 1 yields no skill points, and level 2 yields the first one.
        helper.assertTrue("punten".equals(Boom.waaromNiet(j, Set.of(), 1, "j_snelle_pees")),
                "lv 1 has no points");
        helper.assertTrue(Boom.waaromNiet(j, Set.of(), 2, "j_snelle_pees") == null,
                "lv 2 can learn a row-0 trunk node");
        // Een spec-knoop vereist de bijbehorende spec.
        helper.assertTrue("vereist".equals(Boom.waaromNiet(j, Set.of(),
                 20, "j_scherpoog")), "a spec node needs the spec");
        helper.assertTrue(Boom.waaromNiet(j, Set.of("j_spec_scherpschutter"), 20,
                "j_scherpoog") == null, "with the spec it opens");
        helper.assertTrue("vereist".equals(Boom.waaromNiet(j,
                Set.of("j_spec_scherpschutter"), 20, "j_strikdraad")),
                "the other spec stays shut");
        // rij 1 opent pas met een punt in rij 0
        helper.assertTrue("vereist".equals(Boom.waaromNiet(j, Set.of(), 20, "j_doorboor")),
                "row 1 needs its row-0 node");
        // j_doorboor kost 2 punten: samen met j_snelle_pees zijn er 3 nodig (lv 4)
        helper.assertTrue("punten".equals(Boom.waaromNiet(j, Set.of("j_snelle_pees"), 2,
                "j_doorboor")), "2-point node with 0 left");
        // Level 4 must supply the 3 points for j_snelle_pees (1) plus j_doorboor (2). At level 2
        // only 1 point exists.
        helper.assertTrue(Boom.waaromNiet(j, Set.of("j_snelle_pees"), 4, "j_doorboor") == null,
                "1 + 2 points at lv 4");
        // Een Strikkenzetter mag beide regens nemen.
        helper.assertTrue(Boom.waaromNiet(j, Set.of("j_spec_strikkenzetter", "j_strikdraad",
                "j_vuurregen", "j_lichtvoetig"), 20, "j_kleefregen") == null,
                "a Strikkenzetter may take both rains now");
        helper.assertTrue("al".equals(Boom.waaromNiet(j, Set.of("j_snelle_pees"), 20,
                 "j_snelle_pees")), "twice");

        helper.succeed();
    }

    // ----------------------------------------------------------------- respecen

    @GuhTest(template = "empty", batch = BATCH)
    public static void respecAfkoeltijd(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        SpelerData d = Spelers.data(p);
        String k = "vadsmagier";
        // Een respec laat alleen de advancement- en spec-knopen staan.
        Set<String> knopen = Boom.knopen(d, k);
        // The assertions below rely on knopen being the set held in d. Nodes added here are what
        // respec clears, and its removals show up in this set.
        helper.assertTrue("leeg".equals(Boom.respec(d, k, 1000L)),
                "nothing to respec");
        knopen.add("m_wijs");
        knopen.add("m_glitterblink");
        knopen.add("m_adv1");
        knopen.add("m_spec_zegenzanger");

        long t = 5_000_000L;
        helper.assertTrue(Boom.respec(d, k, t) == null, "first respec");
        helper.assertTrue(knopen.size() == 2 && knopen.contains("m_adv1")
                        && knopen.contains("m_spec_zegenzanger"),
                "respec keeps only the advancement and the spec: " + knopen);
        // Achter elkaar: kosteloos, geen wachttijd.
        knopen.add("m_wijs");
        helper.assertTrue(Boom.respec(d, k, t + 1) == null,
                "right after: free again (no cooldown)");
        helper.assertTrue(Boom.respecOver(d, t + 1) == 0L, "never a wait");
        helper.assertTrue(!knopen.contains("m_wijs") && knopen.contains("m_adv1"),
                "second respec");
        helper.succeed();
    }

    /** Maakt een rol van een basistype op een vast level. */
    private static ItemStack wapen(ServerPlayer p, String type, int level) {
        return Rollen.stack(Rollen.rol(BasisTypes.van(type), level,
                nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid.GEWOON, p.getRandom()));
    }

    // -------------------------------------------------------------- klasse wissel

    @GuhTest(template = "empty", batch = BATCH)
    public static void klasseWisseltBijAanval(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        SpelerData d = Spelers.data(p);
        d.klasse = "knuffelridder";
        // De Knuffelsprong heeft een eigen cooldown die een wissel moet overleven.
        long nu = p.level().getGameTime();
        // A cooldown seven ticks out that no skill of the Pluisjager owns. It must still be there
        // after the switches below.
        d.klaarOp.put("knuffelsprong", nu + 7L);
        d.ultLading = 100.0;

        // Aanvallen met je eigen klassewapen verandert niets.
        p.setItemInHand(InteractionHand.MAIN_HAND, wapen(p, "kussenzwaard", 1));
        // true from voorAanval means the attack goes ahead.
        helper.assertTrue(Spelers.voorAanval(p) && d.klasse.equals("knuffelridder")
                        && d.ultLading == 100.0,
                "attacking with your own class's weapon: no switch");

        // Alleen de boog vasthouden wisselt niet; pas een aanval ermee wisselt de
        // klasse.
        p.setItemInHand(InteractionHand.MAIN_HAND, wapen(p, "pluisboog", 1));
        helper.assertTrue(d.klasse.equals("knuffelridder"),
                "only holding the bow must not switch");
        helper.assertTrue("pluisjager".equals(Spelers.actieveWapenKlasse(p)),
                "the bow is a jager weapon");
        helper.assertTrue(Spelers.voorAanval(p), "the attack goes on");
        helper.assertTrue(d.klasse.equals("pluisjager"),
                "attacking with the bow makes you a Pluisjager");
        // Na een wissel staat de ult-lading op 0.
        helper.assertTrue(d.ultLading == 0.0, "ult meter at 0 after a switch");

        // De vaardigheden van de nieuwe klasse beginnen op hun volle cooldown.
        Klasse j = Klassen.van("pluisjager");
        for (Vaardigheid v : j.vaardigheden()) {
            long klaar = d.klaarOp.getOrDefault(v.id(), 0L);
            if (v.ult()) continue; // de ult hangt aan de ult-lading, niet aan de klok
            // klaar > nu also rules out a skill with zero cooldown passing as "full cooldown".
            helper.assertTrue(klaar == nu + Vaardigheden.cooldown(p, v)
                            && klaar > nu,
                    v.id() + " must start on its full cooldown, klaar=" + klaar + " nu=" + nu);
        }
        // De Knuffelsprong is pas over zeven ticks weer klaar: het wisselen heeft
        // hem niet gereset.
        helper.assertTrue(d.klaarOp.get("knuffelsprong") == nu + 7L,
                "the Knuffelsprong keeps its own cooldown");

        // Een klap met de hamer maakt je weer ridder, met een lege ult-lading.
        d.ultLading = 60.0;
        p.setItemInHand(InteractionHand.MAIN_HAND, wapen(p, "pluishamer", 1));
        helper.assertTrue(Spelers.voorAanval(p) && d.klasse.equals("knuffelridder")
                        && d.ultLading == 0.0,
                "back to ridder on a hammer hit");
        // Ook na het terugwisselen staan de vaardigheden op cooldown.
        for (Vaardigheid v : Klassen.van("knuffelridder").vaardigheden()) {
            helper.assertTrue(v.ult()
                            || d.klaarOp.getOrDefault(v.id(), 0L) > nu,
                    v.id() + " on cooldown after switching back");
        }

        // Ongewapend sla je gewoon, met behoud van je klasse.
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // An empty hand has no weapon class and leaves d.klasse as it was.
        helper.assertTrue(Spelers.voorAanval(p) && Spelers.actieveWapenKlasse(p) == null
                        && d.klasse.equals("knuffelridder"),
                "no weapon: punch, last class kept");

        // Een boek hoort bij de Vadsmagier.
        helper.assertTrue(Spelers.wapenKlasse(BasisTypes.van("slijmboek")).equals("vadsmagier"),
                "a book is a magier weapon");
        helper.succeed();
    }

    // ----------------------------------------------------------------------- xp

    @GuhTest(template = "empty", batch = BATCH)
    public static void xpGaatNaarGeneriekEnKlasse(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        SpelerData d = Spelers.data(p);

        // XP gaat naar het generieke niveau en naar de klasse van dat moment.
        d.klasse = "pluisjager";
        Spelers.geefXp(p, 50, "test");
        helper.assertTrue(d.generiekXp == 50L && d.xp("pluisjager") == 50L
                        && d.xp("knuffelridder") == 0 && d.xp("vadsmagier") == 0,
                "50 xp to generic and jager only: g=" + d.generiekXp + " " + d.xp);

        // Een verslagen mob: de xp gaat naar generiek en naar de klasse die de
        // meeste schade deed.
        ProefKlodder m = helper.spawn(KernRegistry.PROEFKLODDER.get(), 2, 1, 2);
        m.stelIn(1, Element.GEEN, false, Set.of());
        // The first hit is at most 10 and at most a quarter of the mob's Vads, so the mob survives
        // it and the Pluisjager stays the class with less damage. The killing blow after the
        // switch is then credited to the Vadsmagier, e.g. 40 Vads gives a first hit of 10 and a
        // killing blow of at least 35.
        m.krijgSchade(Math.min(10, m.vads() / 4), p);
        d.klasse = "vadsmagier";
        long g0 = d.generiekXp;
        long j0 = d.xp("pluisjager");
        // Five over the remaining Vads makes sure this blow defeats the mob, whatever the first
        // hit left.
        m.krijgSchade(m.vads() + 5.0, p);
        long xp = m.xp();
        helper.assertTrue(d.generiekXp == g0 + xp,
                "the defeat's xp to generic: " + (d.generiekXp - g0) + " vs " + xp);
        helper.assertTrue(d.xp("vadsmagier") == xp && d.xp("pluisjager") == j0,
                "the class with the most damage (magier) gets it: " + d.xp);

        Spelers.zetGeneriek(p, 10);
        Spelers.zetKlasseLevel(p, "vadsmagier", 2);
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        Klasse k = Klassen.van("vadsmagier");
        Stats s = Spelers.stats(p);
        // Vads volgt het generieke niveau, gewogen met de klassefactor uit
        // KlasseBalans; Wijsheid volgt het klasseniveau.
        helper.assertTrue(Math.abs(s.get(Stat.VADS)
                        - KlasseBalans.get("vadsmagier", "vads") * k.basis(10).get(Stat.VADS)) < 0.000001,
                "Vads from the generic level: " + s.get(Stat.VADS));
        helper.assertTrue(Math.abs(s.get(Stat.WIJSHEID) - k.basis(2).get(Stat.WIJSHEID)) < 0.000001,
                "Wijsheid from the class level: " + s.get(Stat.WIJSHEID));

        // Generiek niveau en klasseniveaus staan los van elkaar.
        helper.assertTrue(Spelers.level(p) == 10 && Spelers.klasseLevel(p) == 2
                        && Spelers.level(p, "knuffelridder") == 1,
                "generic 10, magier 2, ridder 1");
        helper.succeed();
    }

    // -------------------------------------------------------------------- wapens

    @GuhTest(template = "empty", batch = BATCH)
    public static void wapenVereistKlasseLevel(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        SpelerData d = Spelers.data(p);
        d.klasse = "knuffelridder";

        // Een lv 8 boog, bij generiek niveau 20 en jagerniveau 5.
        Spelers.zetGeneriek(p, 20);
        Spelers.zetKlasseLevel(p, "pluisjager", 5);
        p.setItemInHand(InteractionHand.MAIN_HAND, wapen(p, "pluisboog", 8));

        // Het wapen vraagt het klasseniveau van de Pluisjager; het generieke niveau
        // telt niet.
        Uitrusting u = Spelers.wapenInHand(p);
        // wapen returns null while the class level is below the weapon's level.
        helper.assertTrue(u != null && !Spelers.magWapen(p, u) && Spelers.wapen(p) == null,
                "jager 5 can't use a lv 8 bow (generic 20 doesn't count)");
        // A refused weapon blocks both the attack and the class switch.
        helper.assertTrue(!Spelers.voorAanval(p) && d.klasse.equals("knuffelridder"),
                "an unmet weapon doesn't attack and doesn't switch");

        // Je Pluisjager-niveau omhoog tot het mag.
        Spelers.zetKlasseLevel(p, "pluisjager", 8);
        helper.assertTrue(Spelers.wapen(p) != null && Spelers.voorAanval(p)
                        && d.klasse.equals("pluisjager"),
                "jager 8: the bow works and switches");

        // Een harnas vraagt het GENERIEKE niveau.
        p.setItemSlot(EquipmentSlot.HEAD,
                Rollen.stack(Rollen.rol(BasisTypes.van("pluishelm"), 25,
                        nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid.GEWOON, p.getRandom())));
        // Pas bij generiek 25 telt de helm mee.
        double zonder = Spelers.stats(p).get(Stat.VERDEDIGING);
        Spelers.zetGeneriek(p, 25);
        double met = Spelers.stats(p).get(Stat.VERDEDIGING);
        Klasse j = Klassen.van("pluisjager");
        // The 0.5 margin sits on top of the base defence gained from level 20 to 25, scaled by the
        // class factor. It passes only if the helmet itself starts to count at generic 25.
        helper.assertTrue(met - zonder > (j.basis(25).get(Stat.VERDEDIGING)
                        - j.basis(20).get(Stat.VERDEDIGING)) * KlasseBalans.get("pluisjager", "verdediging") + 0.5,
                "a lv 25 helmet counts from generic 25 (" + zonder + " -> " + met + ")");
        helper.succeed();
    }

    // -------------------------------------------------------------- balans-config

    @GuhTest(template = "empty", batch = BATCH)
    public static void balansConfigWerkt(GameTestHelper helper) {
        // `zonderBestand` laat de test los van het config-bestand draaien.
        KlasseBalans.zonderBestand = true;
        try {
            ServerPlayer p = GuhMockPlayer.of(helper);
            SpelerData d = Spelers.data(p);
            d.klasse = "vadsmagier";
            p.setItemInHand(InteractionHand.MAIN_HAND, wapen(p, "rozenstaf", 1));

            // Vads ×2 bij de Vadsmagier verdubbelt het max.
            double vads = Spelers.maxVads(p);
            helper.assertTrue(KlasseBalans.zet("vadsmagier", "vads", 2.0, false) == null, "set vads");
            helper.assertTrue(Math.abs(Spelers.maxVads(p) - 2.0 * vads) < 0.000001,
                    "magier vads x2: " + vads + " -> " + Spelers.maxVads(p));

            // cooldowns-factor 0.5 halveert de cooldown.
            Klasse k = Klassen.van("vadsmagier");
            Vaardigheid v = k.vaardigheden().get(0);
            int cd = Vaardigheden.cooldown(p, v);
            KlasseBalans.zet("vadsmagier", "cooldowns", 0.5, false);
            int cd2 = Vaardigheden.cooldown(p, v);
            // Cooldowns are whole ticks, so halving an odd value rounds. A tolerance of 1 allows
            // for that, e.g. 15 becomes 7 or 8.
            helper.assertTrue(Math.abs(cd2 - cd / 2.0) <= 1.0, "cooldowns x0.5: " + cd + " -> " + cd2);

            // klap-factor: basisaanval × "schade", vaardigheid × "schade" ×
            // "skillschade".
            KlasseBalans.zet("vadsmagier", "schade", 1.5, false);
            KlasseBalans.zet("vadsmagier", "skillschade", 2.0, false);
            helper.assertTrue(Math.abs(KlasseBalans.klapFactor("vadsmagier", "basis", null, false) - 1.5) < 1e-9,
                    "basic x1.5");
            // A skill takes both factors: 1.5 × 2.0 = 3.0.
            helper.assertTrue(
                    Math.abs(KlasseBalans.klapFactor("vadsmagier", "roze_vuurbal", null, false) - 3.0) < 1e-9,
                    "skill x1.5 x2");

            // Een ridder met een slagwapen krijgt 20% minder schade.
            helper.assertTrue(Math.abs(KlasseBalans.klapFactor(null, "mob", "knuffelridder", true) - 0.8) < 1e-9,
                    "ridder with a melee weapon takes 20 % less");
            helper.assertTrue(KlasseBalans.klapFactor(null, "mob", "knuffelridder", false) == 1.0,
                    "no melee weapon: no reduction");

            // Een onbekende klasse of sleutel wordt geweigerd.
            helper.assertTrue(KlasseBalans.zet("bestaatniet", "vads", 1.0, false) != null
                    && KlasseBalans.zet("knuffelridder", "onzin", 1.0, false) != null,
                    "unknown class/key refused");

            // De generieke xp-schaal staat los van die van de klassen.
            KlasseBalans.zet("algemeen", "xp_schaal_generiek", 2.0, false);
            // A margin of 1 allows for rounding in the xp curve.
            helper.assertTrue(Levels.xpVoorGeneriek(5) == 2 * Levels.xpVoor(5)
                            || Math.abs(Levels.xpVoorGeneriek(5) - 2 * Levels.xpVoor(5)) <= 1,
                    "generic curve x2 on its own");

            // Terug naar de standaardwaarden.
            KlasseBalans.standaardAlles();
            helper.assertTrue(Math.abs(Spelers.maxVads(p) - vads) < 0.000001
                            && Levels.xpVoorGeneriek(5) == Levels.xpVoor(5),
                    "defaults again");

            // De ridder krijgt per klasselevel extra Vads.
            d.klasse = "knuffelridder";
            p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            double r1 = Spelers.maxVads(p);
            // The factor 10 assumes the fresh ridder starts at class level 1, so going to 11 adds
            // ten class levels.
            Spelers.zetKlasseLevel(p, "knuffelridder", 11);
            helper.assertTrue(
                    Math.abs(Spelers.maxVads(p) - r1 - 10.0 * KlasseBalans.get("knuffelridder", "vads_per_klasselevel"))
                            < 0.000001, "ridder +4 Vads per class level: " + r1 + " -> " + Spelers.maxVads(p));
        } finally {
            // KlasseBalans is static and shared with the other tests in the batch. Defaults and
            // the file flag are restored even when an assertion throws.
            KlasseBalans.standaardAlles();
            KlasseBalans.zonderBestand = false;
        }
        helper.succeed();
    }

    // --------------------------------------------------------------- opslag

    /**
     * Migratie: een save zonder generieke xp (`gxp`) krijgt het generieke level
     * van het hoogste klasse-level en houdt de klasseniveaus.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void opslagMigratie(GameTestHelper helper) {
        RegistryAccess reg = helper.getLevel().registryAccess();
        // Een oude save nabootsen: zonder de `gxp`-tag.
        SpelerData oud = new SpelerData();
        // The extra 3 xp past level 12 must survive migration, so generic xp copies the highest
        // class total as it is, not the level boundary.
        oud.xp.put("knuffelridder", Levels.totaalVoor(12) + 3);
        oud.xp.put("pluisjager", Levels.totaalVoor(7));
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, reg);
        oud.serialize(out);
        CompoundTag tag = out.buildResult();
        // Without the gxp tag, deserialize takes the migration path. That path sets gemigreerd and
        // derives generic xp from the class xp.
        tag.remove("gxp"); // oude saves hebben geen gxp

        SpelerData na = new SpelerData();
        na.deserialize(TagValueInput.create(ProblemReporter.DISCARDING, reg, tag));

        // Generiek volgt het HOOGSTE klasseniveau.
        helper.assertTrue(na.gemigreerd, "flagged as migrated");
        helper.assertTrue(na.level() == 12 && na.generiekXp == Levels.totaalVoor(12) + 3L,
                "generic = the highest class (12), got " + na.level());
        helper.assertTrue(na.level("knuffelridder") == 12 && na.level("pluisjager") == 7,
                "class levels kept");

        // Een nieuwe save (met gxp-tag) wordt niet gemigreerd.
        na.generiekXp = Levels.totaalVoorGeneriek(15);
        TagValueOutput out2 = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, reg);
        na.serialize(out2);
        SpelerData weer = new SpelerData();
        weer.deserialize(TagValueInput.create(ProblemReporter.DISCARDING, reg, out2.buildResult()));
        helper.assertTrue(!weer.gemigreerd && weer.level() == 15, "a new save keeps its generic level");

        // Een enorme klasse-xp wordt begrensd op level 100.
        helper.assertTrue(SpelerData.migreerGeneriek(Map.of("a", 2305843009213693951L))
                        == Levels.totaalVoorGeneriek(100),
                "capped");
        helper.succeed();
    }

    // ---------------------------------------------------------- aanvalstempo/schade

    @GuhTest(template = "empty", batch = BATCH)
    public static void aanvalstempoHoudtInterval(GameTestHelper helper) {
        // Vaste intervallen per wapen, in seconden.
        helper.assertTrue(Math.abs(Aanvalstempo.seconden(BasisTypes.van("pluisboog")) - 1.1) < 1e-9,
                "boog 1.1 s");
        helper.assertTrue(Math.abs(Aanvalstempo.seconden(BasisTypes.van("snoepkruisboog")) - 2.0) < 1e-9,
                "kruisboog 2.0 s");
        helper.assertTrue(Math.abs(Aanvalstempo.seconden(BasisTypes.van("pluishamer")) - 3.5) < 1e-9,
                "pluishamer 3.5 s");
        helper.assertTrue(Math.abs(Aanvalstempo.seconden(BasisTypes.van("zwamstokje")) - 0.9) < 1e-9,
                "toverstok 0.9 s");

        // Elk wapen moet een interval hebben, via zijn soort of zijn eigen type.
        for (BasisType t : BasisTypes.alle()) {
            if (t.slot() != Slot.WAPEN) continue;
            // A weapon gets its interval from its soort or, failing that, its own type id.
            helper.assertTrue(Aanvalstempo.SOORT.containsKey(t.soort())
                            || Aanvalstempo.TYPE.containsKey(t.id()),
                    "no interval for " + t.id());
        }

        // Het interval in ticks: 1.1 s = 22, 2.0 s = 40.
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        SpelerData d = Spelers.data(p);
        d.klasse = "pluisjager";
        // Een gerolde aanvalssnelheid zou het interval verschuiven; rol tot die er
        // niet is.
        zonderTempoBonus(p, "pluisboog");
        // At 20 ticks per second, the intervals must come out as whole ticks.
        helper.assertTrue(Basisaanval.interval(p) == 22, "boog interval " + Basisaanval.interval(p));
        zonderTempoBonus(p, "snoepkruisboog");
        helper.assertTrue(Basisaanval.interval(p) == 40,
                "kruisboog interval " + Basisaanval.interval(p));

        // De hamer van de Knuffelridder: 3.5 s tussen twee klappen.
        d.klasse = "knuffelridder";
        p.setItemInHand(InteractionHand.MAIN_HAND,
                Rollen.stack(Rollen.rol(BasisTypes.van("pluishamer"), 1,
                        nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid.GEWOON, p.getRandom())));
        helper.assertTrue(Spelers.wapen(p) != null, "the ridder holds his hammer");

        ProefKlodder m = helper.spawn(KernRegistry.PROEFKLODDER.get(), 2, 1, 2);
        m.stelIn(10, Element.GEEN, false, Set.of());
        double vol = m.vads();

        // De vanilla-aanvalsteller op vol, zodat alleen het eigen ritme telt.
        volleKracht(p);
        // The first hit passes because no server rhythm entry exists yet for this player.
        helper.assertTrue(Schade.basisaanval(p, m), "first hammer hit");
        double na1 = m.vads();
        helper.assertTrue(na1 < vol, "the hit did damage");

        // Een tweede klik binnen 3.5 s doet niets en wordt niet onthouden.
        volleKracht(p);
        // Both checks matter: no damage is done and the early click isn't queued in WACHTEND for
        // later.
        helper.assertTrue(!Schade.basisaanval(p, m) && m.vads() == na1,
                "a second click within 3.5 s must do nothing");
        helper.assertTrue(!Schade.WACHTEND.containsKey(p.getUUID()),
                "a click 3.5 s early isn't remembered either");

        // Het eigen ritme vrijgeven: dan raakt de klik, wat de vanilla-teller ook
        // zegt.
        Schade.VOLGENDE_KLAP.remove(p.getUUID());
        p.resetAttackStrengthTicker();
        helper.assertTrue(Schade.basisaanval(p, m) && m.vads() < na1,
                "ready by the server's rhythm: a hit, whatever the vanilla ticker says");
        // Static map keyed by UUID, so the entry would otherwise outlive this test.
        Schade.VOLGENDE_KLAP.remove(p.getUUID());
        helper.succeed();
    }

    /** Rolt het wapen opnieuw (hoogstens 100 keer) tot het geen aanvalssnelheid-bonus heeft. */
    private static void zonderTempoBonus(ServerPlayer p, String type) {
        for (int i = 0; i < 100; i++) {
            p.setItemInHand(InteractionHand.MAIN_HAND, Rollen.stack(Rollen.rol(BasisTypes.van(type), 1,
                    nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid.GEWOON, p.getRandom())));
            // An exact compare is enough here because a roll without the bonus reports the stat as
            // exactly zero.
            if (Spelers.stats(p).get(Stat.AANVALSSNELHEID) == 0.0) return;
        }
    }

    /**
     * Controleert de dps-verhoudingen tussen de klassen, de spec-stappen, en dat
     * geen spelerswapen een mob van zijn level in één klap verslaat.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void dpsTabelKlopt(GameTestHelper helper) {
        for (int lv : new int[]{1, 5, 10, 15, 20}) {
            // DPS van de drie klassen met hun standaardwapen.
            double r = Balans.dps("knuffelridder", "kussenzwaard", lv);
            double j = Balans.dps("pluisjager", "pluisboog", lv);
            double m = Balans.dps("vadsmagier", "rozenstaf", lv);
            // The band holds at every tested level, not just on average.
            helper.assertTrue(j / r > 0.65 && j / r < 0.78,
                    "lv " + lv + ": ranged/melee = " + (j / r));

            // Per klasse: beide specs voegen per stap genoeg toe, liggen binnen 10%
            // van elkaar en groeien met elke stap.
            for (String kl : new String[]{"knuffelridder", "pluisjager", "vadsmagier"}) {
                List<Spec> specs = Spec.vanKlasse(kl);
                for (int stap = 1; stap <= 3; stap++) {
                    double a = SpecBalans.factor(specs.get(0), stap);
                    double b = SpecBalans.factor(specs.get(1), stap);
                    helper.assertTrue(a > 1.05 && b > 1.05, kl + " step " + stap
                            + ": a spec adds too little (" + a + ", " + b + ")");
                    // The two specs of a class may differ by at most 10% at each step.
                    helper.assertTrue(Math.abs(a / b - 1.0) <= 0.10, kl + " step " + stap + ": " + specs.get(0).id
                            + " " + a + " vs " + specs.get(1).id + " " + b);
                    if (stap > 1) {
                        helper.assertTrue(a > SpecBalans.factor(specs.get(0), stap - 1)
                                        && b > SpecBalans.factor(specs.get(1), stap - 1),
                                kl + ": step " + stap + " adds nothing");
                    }
                }
            }

            helper.assertTrue(m / r > 0.80 && m / r < 0.90,
                    "lv " + lv + ": magic/melee = " + (m / r));
            // Mob Vads grows 30% per level from 30. At lv 5 that is 30 × 2.2 = 66, and at lv 20 it
            // is 30 × 6.7 = 201.
            double mob = 30.0 * (1 + 0.3 * (lv - 1));

            // Geen enkel spelerswapen mag een mob van dit level in één klap verslaan.
            for (BasisType t : BasisTypes.alle()) {
                // Baaswapens tellen niet mee, ook niet met een voorvoegsel
                // z<cijfer>.
                if (t.slot() != Slot.WAPEN || t.klasse() == null || t.id().startsWith("baas_")
                        || (t.id().length() > 6 && t.id().charAt(0) == 'z'
                        && Character.isDigit(t.id().charAt(1)) && t.id().startsWith("baas_", 2))) continue;
                Klasse k = Klassen.ofRidder(t.klasse());
                Stats s = k.basis(lv).kopie().plus(t.statsOp(lv));
                // De hoofdstat volgt de schadesoort van het wapen.
                double hoofd = switch (Aanvalstempo.schadeSoort(t)) {
                    case AFSTAND -> s.get(Stat.BEHENDIGHEID);
                    case MAGIE -> s.get(Stat.WIJSHEID);
                    default -> s.get(Stat.KRACHT);
                };
                Uitrusting u = Rollen.rol(t, lv,
                        nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid.GEWOON,
                        helper.getLevel().getRandom());
                // klapschade plus 2% per punt hoofdstat.
                double klap = Rollen.klapSchade(u) * (1.0 + 0.02 * hoofd);
                helper.assertTrue(klap < mob, "lv " + lv + ": one " + t.id() + " hit (" + (int) klap
                        + ") one-shots a " + (int) mob + " Vads mob");
            }
        }
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void knuffelsprongGeenValschade(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        SpelerData d = Spelers.data(p);
        // Starting at full Vads lets any fall damage show as a drop below max.
        d.vads = Spelers.maxVads(p);

        // Tijdens de sprong ben je veilig, daarna weer niet.
        Knuffelsprong.beschermTot(p, helper.getLevel().getGameTime() + 100L);
        helper.assertTrue(Knuffelsprong.beschermd(p), "protected after a leap");
        // Protection must both return zero damage and leave Vads untouched.
        helper.assertTrue(Knuffelsprong.valSchade(p, 12f) == 0 && Spelers.vads(p) == Spelers.maxVads(p),
                "fall damage during the leap");

        // An end time in the past ends the protection at once.
        Knuffelsprong.beschermTot(p, helper.getLevel().getGameTime() - 1L);
        helper.assertTrue(!Knuffelsprong.beschermd(p), "protection ends");
        helper.assertTrue(Knuffelsprong.valSchade(p, 12f) > 0 && Spelers.vads(p) < Spelers.maxVads(p),
                "a normal fall still hurts");
        helper.succeed();
    }


    /** Zet de vanilla-aanvalsteller van de speler op vol. */
    private static void volleKracht(ServerPlayer p) {
        try {
            // The field is looked up by name, so it must match the runtime field name. A mismatch
            // throws and fails the test through the IllegalStateException.
            Field f = LivingEntity.class.getDeclaredField("attackStrengthTicker");
            f.setAccessible(true);
            // 1000 ticks is far past any charge time, so the vanilla strength reads as full.
            f.setInt(p, 1000);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Telt hoeveel pluisbogen de speler in zijn inventaris draagt. */
    private static int bogen(ServerPlayer p) {
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack s = p.getInventory().getItem(i);
            nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting u = Rollen.van(s);
            if (u != null && u.type().equals("pluisboog")) n++;
        }
        return n;
    }

}
