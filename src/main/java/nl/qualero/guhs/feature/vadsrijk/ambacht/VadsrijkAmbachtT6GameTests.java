/*
 * Game tests for tier-6 crafting: zone-6 gathering groups and materials, the T6 recipes and where
 * they may be made, the zone-6 HQ-07 quest steps, the islet hive's honey, which way the masters
 * face, and hiding T6 content before zone 6 is reached. Tests that need a player get a fresh
 * survival mock player from speler, and those that gather use a one-block spot from spot. They
 * then call the real code (Verzamelen.doeOogst, Werkplaats.maak, Questlog, Bestelbord) and assert
 * on returned message keys and material-bag counts. All tests share one batch name.
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone6.wereld.Z6WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Gametests voor ambacht-tier 6: de zone-6-plekken en -materialen, de T6-recepten, de HQ-07-stappen
 * van zone 6, de klaverhoning van het Bijenhofje en de blikrichting van de meesters.
 */
public class VadsrijkAmbachtT6GameTests {
    /**
     * Every test in this class runs under this one batch name.
     */
    private static final String BATCH = "vadsrijk_ambacht_t6";

    /**
     * Builds a survival mock player and wipes its quest log, crafting data and inventory, so each
     * test starts with no levels, quests or items and sets only the levels it needs.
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
     * Makes a one-block spot for group g at relative position (1+n, 2, 2) with id group id + "_t"
     * + n. For example, n = 2 gives x = 3 and an id ending "_t2", so spots made in one test never
     * share a block or an id. The server-wide resource record for that id is cleared before the
     * spot is used.
     */
    private static PlekWereld.Spot spot(GameTestHelper helper, AmbachtPlekken.Groep g, int n) {
        PlekWereld.Spot s = new PlekWereld.Spot(g.id() + "_t" + n, g,
                List.of(helper.absolutePos(new BlockPos(1 + n, 2, 2))), List.of());
        Grondstoffen.get(helper.getLevel().getServer()).wis(s.id());
        return s;
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void groepenT6(GameTestHelper helper) {
        // Checks the tier boundary: level 48 is the first tier-6 level, and 47 is still tier 5.
        helper.assertTrue(AmbachtXp.tierVoor(48) == 6 && AmbachtXp.tierVoor(47) == 5, "T6 from 48");
        helper.assertTrue(AmbachtPlekken.zones().contains(6) && AmbachtPlekken.zones().contains(7),
                "the book pages go to zone 6 (Z7-ambacht: and 7)");

        // Counts zone-6 groups per gathering kind. Hives are not counted in the loop; the single
        // hive group is looked up by id below.
        int erts = 0, hout = 0, kruid = 0, vis = 0, korf = 0;
        for (Zone6Haken.Plek z : Zone6Haken.PLEKKEN) {
            AmbachtPlekken.Groep g = AmbachtPlekken.groep(z.id());
            // Each zone-6 place must exist as a zone-6, tier-6 group whose kind and POI match the
            // place entry.
            helper.assertTrue(g != null && g.zone() == 6 && g.tier() == 6 && g.soort() == z.soort()
                    && g.poi().equals(z.poi()), z.id() + " registered");
            var a = g.anker();
            // The group's anchor must be the block that Z6WereldPlekken gives for its POI, and it
            // must lie inside zone 6.
            helper.assertTrue(a != null && a.equals(Z6WereldPlekken.plek(z.poi()))
                    && Z6WereldPlekken.inZone6(a.getX(), a.getZ()), z.id() + ": POI in zone 6");
            // Zone-6 groups must keep the standard respawn range of 60 to 120.
            helper.assertTrue(g.leegMin() == 60 && g.leegMax() == 120, z.id() + ": the normal respawn");
            helper.assertTrue(!Materialen.van(g.soort(), 6).isEmpty(), z.id() + ": T6 materials of its kind");
            switch (g.soort()) {
                case ERTS -> erts++;
                case HOUT -> hout++;
                case KRUID -> kruid++;
                case VIS -> vis++;
                default -> { }
            }
        }
        var k = AmbachtPlekken.groep("z6_korf_paradijstuin");
        if (k != null && k.zone() == 6 && k.honing().equals("saffraanhoning") && k.anker() != null) korf++;
        // At least three groups are needed for each of ore, wood, herbs and fish, and exactly one
        // hive. The failure message runs the counts together, for example "33331".
        helper.assertTrue(erts >= 3 && hout >= 3 && kruid >= 3 && vis >= 3 && korf == 1,
                "ore/wood/herbs/fish/hives: " + erts + hout + kruid + vis + korf);

        for (String m : Zone6Haken.MATERIALEN) {
            var x = Materialen.ALLE.get(m);
            helper.assertTrue(x != null && x.tier() == 6 && Materialen.ITEM.get(m) != null, m + ": a T6 material");
        }
        // KERNEN index 5 must be the Sterrenkern, and it must also be a key in KERN.
        helper.assertTrue(Materialen.ALLE.get("saffraanhoning").tier() == 6
                && Materialen.KERNEN.get(5).equals("sterrenkern") && Materialen.KERN.containsKey("sterrenkern"),
                "honey + core");
        helper.assertTrue(AmbachtRegistry.kernVoor(65, 3760, 71, -850).equals("sterrenkern"),
                "zone-6 bosses drop the Sterrenkern");
        helper.assertTrue(AmbachtPlekken.honingSoorten().contains("saffraanhoning"), "the honey kind is listed");
        // HoogvadsGilde must report exactly 2 steps.
        helper.assertTrue(HoogvadsGilde.stappen() == 2, "the Gilde steps 54/60 still wait (no texts yet)");
        // The block state built for an ore node at tier 6 must carry 6 in its TIER property.
        helper.assertTrue(Grondstoffen.staat(NodeSoort.ERTS, 6, true).getValue(GrondstofBlok.TIER) == 6, "tier 6 block state");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void materialenTeHalen(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        ServerPlayer p = speler(helper);
        int n = 0;
        for (String id : List.of("z6_mijn_zoutgrot", "z6_hout_palmenbos", "z6_pluk_moerbei", "z6_vis_kanaal")) {
            AmbachtPlekken.Groep g = AmbachtPlekken.groep(id);
            Ambacht a = g.ambacht();
            var s = spot(helper, g, n++);
            // One level below the group's requirement, the harvest must be refused with the
            // "te_laag" key. At exactly the required level it must succeed.
            AmbachtData.zetLevel(p, a, g.level() - 1);
            helper.assertTrue(Verzamelen.doeOogst(p, sl, s, 1).equals("vadsrijk.ambacht.oogst.te_laag"),
                    id + ": needs " + g.level());
            AmbachtData.zetLevel(p, a, g.level());
            // Removes the player's entry from Verzamelen.LAATSTE before the real harvest, so
            // anything the rejected attempt stored there cannot affect it.
            Verzamelen.LAATSTE.remove(p.getUUID());
            // Counts the tier-6 materials of the group's kind before and after. Success means an
            // empty message and a strictly higher count.
            int voor = MateriaalTas.tel(p, x -> Materialen.van(x) != null && Materialen.van(x).tier() == 6
                    && Materialen.van(x).soort() == g.soort());
            String m = Verzamelen.doeOogst(p, sl, s, 2);
            int na = MateriaalTas.tel(p, x -> Materialen.van(x) != null && Materialen.van(x).tier() == 6
                    && Materialen.van(x).soort() == g.soort());
            helper.assertTrue(m.isEmpty() && na > voor, id + ": a T6 material (" + m + ", " + voor + " -> " + na + ")");
        }

        // De korf van zone 6: plaatsen, vullen, honing oogsten.
        var kg = AmbachtPlekken.groep("z6_korf_paradijstuin");
        var k = spot(helper, kg, n);
        AmbachtData.zetLevel(p, Ambacht.VERZAMELEN, kg.level());
        // On a spot without a hive, the first doeOogst places a hive that the player owns. vul
        // then fills it, and the second doeOogst harvests exactly 8 saffraanhoning.
        helper.assertTrue(Verzamelen.doeOogst(p, sl, k, 1).isEmpty() && Imkeren.eigen(p, k), "hive placed");
        Imkeren.vul(p, k);
        Verzamelen.doeOogst(p, sl, k, 2);
        helper.assertTrue(MateriaalTas.tel(p, x -> Materialen.van(x) != null
                && Materialen.van(x).id().equals("saffraanhoning")) == 8, "saffraanhoning harvested");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void receptenT6(GameTestHelper helper) {
        // Elk sieraad heeft een T6-recept en een Meesterwerk.
        for (String s : Recepten.SIERADEN) {
            // Each jewel needs a "_t6" recipe whose first input accepts sterrengoud, and a
            // "meester_..._t6" recipe at MEESTER_LEVEL[6] with some input that accepts
            // sterrenkern.
            Recepten.Recept r = Recepten.van(s + "_t6");
            Recepten.Recept mw = Recepten.van("meester_" + s + "_t6");
            helper.assertTrue(r != null && r.tier() == 6 && r.level() >= 48
                    && r.in().get(0).opties().contains("sterrengoud"), s + " T6");
            helper.assertTrue(mw != null && mw.level() == Recepten.MEESTER_LEVEL[6]
                    && mw.in().stream().anyMatch(i -> i.opties().contains("sterrenkern")), s + " T6 Meesterwerk");
        }
        // At least four cooking recipes must be tier 6.
        long koken = Recepten.van(Ambacht.KOKEN).stream().filter(r -> r.tier() == 6).count();
        helper.assertTrue(koken >= 4, "a T6 Koken row: " + koken);

        var ring = Recepten.van("ring_t6");
        var t5 = Recepten.van("ring_t5");
        var t3 = Recepten.van("ring_t3");
        // A null workshop id is allowed for T6 as well, which is the path the message calls the
        // dev command.
        helper.assertTrue(Werkplaats.magHier("z6_leermeester_smeden", ring)
                && Werkplaats.magHier("z6_leermeester_koken", Recepten.van("saffraanrijst"))
                && Werkplaats.magHier(null, ring), "T6 at the zone-6 teachers (and the dev command)");
        // T6 must be refused at zone-5 teachers, the zone-5 guild master, the zone-1 smith and the
        // zone-4 workshop.
        helper.assertTrue(!Werkplaats.magHier("z5_leermeester_smeden", ring)
                && !Werkplaats.magHier("z5_gildemeester", ring) && !Werkplaats.magHier("amb_smid_z1", ring)
                && !Werkplaats.magHier("z4_werkplaats", ring), "T6 nowhere else");
        // Lower tiers reach further: T5 is allowed at both the zone-6 and zone-5 teachers, and T3
        // at the islet smith.
        helper.assertTrue(Werkplaats.magHier("z6_leermeester_smeden", t5)
                && Werkplaats.magHier("z5_leermeester_smeden", t5)
                && Werkplaats.magHier("amb_smid_eiland", t3), "T5 at the Gilde and in Saffraanpoort, T3 everywhere");
        // nietHier(6) gives the message key shown when T6 is tried in the wrong place.
        helper.assertTrue(Werkplaats.nietHier(6).equals("vadsrijk.ambacht.werk.zijdeland"),
                "the 'only in Saffraanpoort' line");

        // Maken: 54 Smeden, 56 Koken, T6-materialen in de tas.
        var p = speler(helper);
        // Smithing 54 and cooking 56 are above the T6 threshold of 48. The bag gets the
        // sterrengoud, palm wood, saffron and carp that the two recipes need.
        AmbachtData.zetLevel(p, Ambacht.SMEDEN, 54);
        AmbachtData.zetLevel(p, Ambacht.KOKEN, 56);
        MateriaalTas.geef(p, Materialen.stack("sterrengoud", 1, 10));
        MateriaalTas.geef(p, Materialen.stack("dadelpalmhout", 1, 4));
        MateriaalTas.geef(p, Materialen.stack("saffraan", 1, 6));
        MateriaalTas.geef(p, Materialen.stack("oasekarper", 1, 2));
        String m = Werkplaats.maak(p, "ring_t6", List.of(Stat.KRITIEK, Stat.VADS), null, null, 2, 1);
        // Either "klaar" or "vadsig" counts as a successful craft.
        helper.assertTrue(m.equals("vadsrijk.ambacht.werk.klaar") || m.equals("vadsrijk.ambacht.werk.vadsig"),
                "T6 ring made: " + m);
        m = Werkplaats.maak(p, "saffraanrijst", List.of(), null, null, 2, 1);
        helper.assertTrue(m.equals("vadsrijk.ambacht.werk.klaar") || m.equals("vadsrijk.ambacht.werk.vadsig"),
                "saffraanrijst made: " + m);
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void zone6Stappen(GameTestHelper helper) {
        // De HQ-07-stappen van zone 6: verzamelen op de zone-6-plekken, dan de Kompaskoord maken bij
        // de leermeester van Saffraanpoort.
        var a = Quests.van("z6_hq07a_zijde");
        var b = Quests.van("z6_hq07b_kompaskoord");
        helper.assertTrue(a != null && b != null, "the zone-6 steps exist");
        // Every goal of step a must be a T6 material that some zone-6 tier-6 group of the same
        // kind yields, and its tracker must point at a "poi:amb_z6_" place.
        for (var d : a.doelen()) {
            var m = Materialen.van(new ItemStack(Questlog.item(d.doel())));
            helper.assertTrue(m != null && m.tier() == 6, d.doel() + ": a T6 material");
            // Het materiaal moet te oogsten zijn bij een T6-groep van zijn soort in zone 6.
            boolean inZone6 = AmbachtPlekken.GROEPEN.stream().anyMatch(g -> g.zone() == 6
                    && g.soort() == m.soort() && g.tier() == 6);
            helper.assertTrue(inZone6, m.id() + ": gathered in zone 6");
            helper.assertTrue(d.plek().startsWith("poi:amb_z6_"),
                    d.doel() + ": the tracker points into zone 6: " + d.plek());
        }
        var koord = Recepten.van("kompaskoord");
        // The cord is tier 6 but needs only smithing 40, below the tier-6 threshold of 48. The
        // chain below sets smithing to 48, which meets it.
        helper.assertTrue(koord.tier() == 6 && koord.level() == 40
                && koord.ambacht() == Ambacht.SMEDEN, "the cord: Smeden 40 (1.11), T6");
        helper.assertTrue(koord.in().stream().allMatch(i -> i.opties().stream()
                .allMatch(o -> Materialen.ALLE.get(o).tier() == 6)), "from T6 materials");
        helper.assertTrue(Werkplaats.magHier("z6_leermeester_smeden", koord)
                && !Werkplaats.magHier("z5_leermeester_smeden", koord),
                "made at the bazaar smidse of Saffraanpoort, not in Hoogvads any more");
        helper.assertTrue(b.doelen().get(0).plek().equals("npc:z6_leermeester_smeden"),
                "the tracker points at the zone-6 teacher");
        // De voorgangers als voltooid zetten, dan de keten doorlopen.
        var p = speler(helper);
        // The finally block wipes the quest log and crafting data even when an assertion throws
        // partway through the chain.
        try {
            // Each predecessor is accepted and then has its stored entry under "q" replaced by a
            // tag with s = 2, without running the quest itself. The cast assumes the quest data
            // already holds a "q" compound after neemAan.
            for (String na : a.na()) {
                Questlog.neemAan(p, Quests.van(na));
                CompoundTag t = new CompoundTag();
                t.putInt("s", 2);
                ((CompoundTag) Questlog.data(p).get("q")).put(na, t);
            }
            Questlog.neemAan(p, a);
            // Three zijdedraad and two sterrengoud in the bag must be enough for allesKlaar to
            // report step a as done.
            MateriaalTas.geef(p, Materialen.stack("zijdedraad", 0, 3));
            MateriaalTas.geef(p, Materialen.stack("sterrengoud", 0, 2));
            helper.assertTrue(Questlog.allesKlaar(p, a), "gathered");
            Questlog.voltooi(p, a);
            // Running a's completion action is what must start step b.
            QuestMotor.doeActie(p, a.actieKlaar(), null);
            helper.assertTrue(Questlog.actief(p, b.id()), "the making step starts");
            AmbachtData.zetLevel(p, Ambacht.SMEDEN, 48);
            // Crafting the cord must satisfy b's only goal, so allesKlaar(b) is checked right
            // after.
            String m = Werkplaats.maak(p, "kompaskoord", List.of(), null, null, 0, 1);
            helper.assertTrue(m.equals("vadsrijk.ambacht.werk.klaar") || m.equals("vadsrijk.ambacht.werk.vadsig"),
                    "the cord made: " + m);
            helper.assertTrue(Questlog.allesKlaar(p, b), "the step asks for nothing more");
        } finally {
            Questlog.wisAlles(p);
            AmbachtData.reset(p);
        }
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void eilandHoning(GameTestHelper helper) {
        // De korf op het Bijenhofje geeft klaverhoning (T1).
        ServerLevel sl = helper.getLevel();
        ServerPlayer p = speler(helper);
        var g = AmbachtPlekken.groep("eiland_bijenhofje");
        helper.assertTrue(g != null && g.soort() == NodeSoort.KORF
                && g.honing().equals("klaverhoning"), "the Bijenhofje gives klaverhoning");
        var h = Materialen.ALLE.get("klaverhoning");
        helper.assertTrue(h != null && h.tier() == 1 && h.soort() == NodeSoort.KORF, "a T1 honey");
        // Een speler van level 1 plaatst een korf, vult hem en oogst.
        var k = spot(helper, g, 0);
        // The player from speler has no crafting levels, yet placing a hive on the islet must
        // work.
        helper.assertTrue(Verzamelen.doeOogst(p, sl, k, 1).isEmpty() && Imkeren.eigen(p, k),
                "a level-1 player places a hive on the islet");
        Imkeren.vul(p, k);
        Verzamelen.doeOogst(p, sl, k, 1);
        // The count compares by reference with the instance from Materialen.ALLE, so van must
        // return that same object. Filling and harvesting once gives 8 honey.
        helper.assertTrue(MateriaalTas.tel(p, x -> Materialen.van(x) == h) == 8, "klaverhoning harvested");
        // De honing zit in T1-Koken-recepten.
        long recepten = Recepten.van(Ambacht.KOKEN).stream().filter(r -> r.tier() == 1
                && r.in().stream().anyMatch(i -> i.opties().contains(h.id()))).count();
        helper.assertTrue(recepten >= 2, "klaverhoning in T1 Koken recipes: " + recepten);
        // Klodderpudding met honing in plaats van vis: er gaat precies een honing op.
        MateriaalTas.geef(p, Materialen.stack("klodderklaver", 0, 2));
        // Two klodderklaver plus honey in place of fish must make the pudding. Exactly one honey
        // is used, taking the bag from 8 to 7.
        String m = Werkplaats.maak(p, "klodderpudding", List.of(), null, null, 1, 1);
        helper.assertTrue(m.equals("vadsrijk.ambacht.werk.klaar") || m.equals("vadsrijk.ambacht.werk.vadsig"),
                "pudding with honey instead of fish: " + m);
        helper.assertTrue(MateriaalTas.tel(p, x -> Materialen.van(x) == h) == 7, "one honey used");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void meestersKijkenNaarPlein(GameTestHelper helper) {
        // De meesters kijken naar het ambachtplein: hun yaw wijst vanaf hun anker naar het plein.
        BlockPos plein = WereldPlekken.plek("ambacht_plein");
        helper.assertTrue(plein != null, "ambacht_plein exists");
        // For each master, the workshop's look-at target must be the square, and the yaw that
        // AmbachtNpcs computes must point there.
        for (var e : EilandRegistratie.MEESTERS.entrySet()) {
            var w = AmbachtPlekken.werkplaats(e.getKey());
            helper.assertTrue(w != null && plein.equals(AmbachtPlekken.kijkNaar(w)),
                    e.getKey() + " looks at the square");
            BlockPos van = w.anker();
            float yaw = AmbachtNpcs.yaw(van, plein);
            // Turns the yaw into a facing vector on the ground plane: fx = -sin(yaw), fz =
            // cos(yaw). So yaw 0 faces +z and yaw 90 faces -x.
            double fx = -Math.sin(Math.toRadians(yaw)), fz = Math.cos(Math.toRadians(yaw));
            double dx = plein.getX() - van.getX(), dz = plein.getZ() - van.getZ();
            double l = Math.sqrt(dx * dx + dz * dz);
            // l > 0 avoids dividing by zero. A normalized dot product above 0.99 allows a
            // deviation of at most about 8 degrees.
            helper.assertTrue(l > 0 && (fx * dx + fz * dz) / l > 0.99,
                    e.getKey() + ": yaw " + yaw + " points at the plein");
        }
        // Uitzondering: Zwamzoets smid kijkt naar het midden van het plein.
        var z1 = AmbachtPlekken.werkplaats("amb_smid_z1");
        // For this smith, kijkNaar returns the workshop's own anchor.
        helper.assertTrue(z1 != null && z1.anker().equals(AmbachtPlekken.kijkNaar(z1)),
                "Zwamzoet's smith looks at the square centre");
        // De yaw-conventie: zuid = 0°, west = 90°.
        helper.assertTrue(AmbachtNpcs.yaw(new BlockPos(0, 0, 0), new BlockPos(0, 0, 5)) == 0F
                && AmbachtNpcs.yaw(new BlockPos(0, 0, 0), new BlockPos(-5, 0, 0)) == 90F,
                "south = 0, west = 90");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void zone6NietVerklapt(GameTestHelper helper) {
        // Zolang je zone 6 niet bereikt hebt, krijg je geen T6-bestellingen en worden geen zone-6-plekken aangewezen.
        var p = speler(helper);
        // With highest zone 5 and gathering level 50, the board must offer no tier-6 orders, and
        // zone 6 must stay unknown while zone 5 is known.
        ZonePoort.zetHoogste(p, 5);
        AmbachtData.zetLevel(p, Ambacht.VERZAMELEN, 50);
        helper.assertTrue(Bestelbord.mogelijk(p).stream().noneMatch(b -> Bestelbord.tier(b) >= 6),
                "no T6 orders before zone 6");
        helper.assertTrue(!AmbachtNpcs.zoneBekend(p, 6) && AmbachtNpcs.zoneBekend(p, 5),
                "zone-6 spots not pointed out");
        // Raising the highest zone to 6 must make at least one tier-6 order possible and make zone
        // 6 known.
        ZonePoort.zetHoogste(p, 6);
        helper.assertTrue(Bestelbord.mogelijk(p).stream().anyMatch(b -> Bestelbord.tier(b) == 6),
                "T6 orders once you were there");
        helper.assertTrue(AmbachtNpcs.zoneBekend(p, 6), "and the spots");
        // Sets the highest zone back to 1. This is not in a finally block, so a failed assertion
        // above skips it.
        ZonePoort.zetHoogste(p, 1);
        helper.succeed();
    }
}
