/*
 * Game tests for the tier-7 crafting content. They cover the xp tier bands that follow the zone
 * gate, the zone-7 gathering groups and their materials, the T7 recipes and where they may be
 * made, the zone-7 quest steps, and keeping zone 7 out of orders until the player has reached it.
 * AmbachtXp.zones sets shared static state (OPEN_TIER, CAP, bands). Every test that changes it
 * restores it in a finally block through herstel, so later tests in the batch see the gate's real
 * setting. Each test gets its player from speler and its gather spots from spot.
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.zone7.wereld.Z7WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

public class VadsrijkAmbachtT7GameTests {

    /**
     * All tests in this class share this batch name, so they run as one group.
     */
    private static final String BATCH = "vadsrijk_ambacht_t7";

    /**
     * Returns a mock player in survival mode with quest log, crafting data and inventory wiped.
     * Levels, quests or items from an earlier test then cannot leak into the checks of the next
     * one.
     */
    private static net.minecraft.server.level.ServerPlayer speler(GameTestHelper helper) {
        net.minecraft.server.level.ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
        Questlog.wisAlles(p);
        AmbachtData.reset(p);
        p.getInventory().clearContent();
        return p;
    }

    /**
     * Builds a one-block gather spot for group g at relative position (1+n, 2, 2), with id g.id()
     * + "_t" + n. For example, n=0 gives "<group>_t0" at x=1 and n=3 gives x=4, so each n gets its
     * own block. The stored resource entry for that id is wiped before use, so reruns start alike.
     */
    private static PlekWereld.Spot spot(GameTestHelper helper, AmbachtPlekken.Groep g, int n) {
        PlekWereld.Spot s = new PlekWereld.Spot(g.id() + "_t" + n, g,
                java.util.List.of(helper.absolutePos(new BlockPos(1 + n, 2, 2))), java.util.List.of());
        Grondstoffen.get(helper.getLevel().getServer()).wis(s.id());
        return s;
    }

    /**
     * Sets the tier bands back to what ZonePoort.open() reports, undoing any zones(6) or zones(7)
     * call made inside a test.
     */
    private static void herstel() {
        AmbachtXp.zones(ZonePoort.open());
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void tierVolgtDeZonepoort(GameTestHelper helper) {
        // The finally block restores the global tier state even when an assertion throws.
        try {
            // dicht: T6, cap 60.
            AmbachtXp.zones(6);
            // With the gate at 6, the top tier is 6 and the level cap is 60.
            helper.assertTrue(AmbachtXp.OPEN_TIER == 6 && AmbachtXp.CAP == 60,
                    "closed: T6 + cap 60");
            // Closed, T6 runs up to the cap, so both 56 and 60 map to tier 6 and tierTop(6) is 60.
            helper.assertTrue(AmbachtXp.tierVoor(60) == 6 && AmbachtXp.tierVoor(56) == 6
                    && AmbachtXp.tierTop(6) == 60, "closed: T6 runs to 60 (live today)");
            // verzamel at the top level of T6 still gives the full VERZAMEL[6]. An xp total of
            // (1L<<61)-1 resolves to 60, so levelVan clamps at CAP.
            helper.assertTrue(AmbachtXp.verzamel(6, 60) == AmbachtXp.VERZAMEL[6]
                    && AmbachtXp.levelVan((1L << 61) - 1) == 60,
                    "closed: full xp on T6, capped at 60");

            // open: T7 open, cap 80.  T6 loopt tot 55, T7 56–80
            AmbachtXp.zones(7);
            helper.assertTrue(AmbachtXp.OPEN_TIER == 7 && AmbachtXp.CAP == 80,
                    "open: T7 + cap 80");
            // TIER_MIN[7] = 56 is the boundary: 55 stays T6 and 56 becomes T7. Opening the gate
            // therefore shortens T6's band from 60 down to 55.
            helper.assertTrue(AmbachtXp.TIER_MIN[7] == 56 && AmbachtXp.tierVoor(56) == 7
                    && AmbachtXp.tierVoor(55) == 6, "T7 from 56");
            // The same huge xp total now resolves to 80, which shows the cap moved with the gate.
            helper.assertTrue(AmbachtXp.tierTop(6) == 55 && AmbachtXp.tierTop(7) == 80
                    && AmbachtXp.levelVan((1L << 61) - 1) == 80, "open: bands");
            helper.assertTrue(AmbachtXp.VERZAMEL[7] > AmbachtXp.VERZAMEL[6],
                    "T7 gives more xp a harvest");
        } finally {
            herstel();
        }
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void groepenT7(GameTestHelper helper) {
        // Zone 99 must be on the book pages next to zones 1 to 7. The message prints the actual
        // list so a failure shows what is missing.
        helper.assertTrue(AmbachtPlekken.zones().containsAll(java.util.List.of(
                1, 2, 3, 4, 5, 6, 7, 99)),
                "the book pages: zones 1-7 and Het Piep Paradijs (99): "
                        + AmbachtPlekken.zones());
        // Per-kind counters. The final check needs at least three groups each of ore, wood, herbs
        // and fish, and exactly two hives.
        int erts = 0, hout = 0, kruid = 0, vis = 0, korf = 0;
        // Each zone-7 hook must be registered as a group with zone 7, tier 7, the same kind and
        // the same POI. Its anchor must equal the world POI position and lie inside the zone-7
        // tiles.
        for (Zone7Haken.Plek z : Zone7Haken.PLEKKEN) {
            AmbachtPlekken.Groep g = AmbachtPlekken.groep(z.id());
            helper.assertTrue(g != null && g.zone() == 7 && g.tier() == 7
                    && g.soort() == z.soort() && g.poi().equals(z.poi()), z.id() + " registered");
            BlockPos a = g.anker();
            helper.assertTrue(a != null && a.equals(Z7WereldPlekken.plek(z.poi()))
                    && Z7WereldPlekken.inTegels(a.getX(), a.getZ()),
                    z.id() + ": POI in zone 7");
            // Every zone-7 group uses the empty range 60 to 120 (leegMin/leegMax).
            helper.assertTrue(g.leegMin() == 60 && g.leegMax() == 120,
                    z.id() + ": the normal respawn");
            helper.assertTrue(!Materialen.van(g.soort(), 7).isEmpty(),
                    z.id() + ": T7 materials of its kind");
            switch (g.soort()) {
                case ERTS -> erts++;
                case HOUT -> hout++;
                case KRUID -> kruid++;
                case VIS -> vis++;
                // Other kinds are not counted here; hives are counted from KORVEN below.
                default -> {
                }
            }
        }
        // KORVEN maps a hive id to a String array whose index 1 holds the honey. A hive only
        // counts when its group is in zone 7, has kind KORF, carries that honey and has an anchor.
        for (java.util.Map.Entry<String, String[]> e : Zone7Haken.KORVEN.entrySet()) {
            AmbachtPlekken.Groep k = AmbachtPlekken.groep(e.getKey());
            if (k != null && k.zone() == 7 && k.soort() == NodeSoort.KORF
                    && k.honing().equals(e.getValue()[1]) && k.anker() != null) korf++;
        }
        helper.assertTrue(erts >= 3 && hout >= 3 && kruid >= 3 && vis >= 3 && korf == 2,
                "ore/wood/herbs/fish/hives: " + erts + hout + kruid + vis + korf);

        // de grondstoffen zijn er, de honing staat op de bijenkasten
        for (String m : Zone7Haken.MATERIALEN) {
            // Each zone-7 material must exist in ALLE with tier 7 and have an item in ITEM.
            Materialen.Materiaal x = Materialen.ALLE.get(m);
            helper.assertTrue(x != null && x.tier() == 7 && Materialen.ITEM.get(m) != null,
                    m + ": a T7 material");
        }
        for (String h : Zone7Haken.HONING) {
            helper.assertTrue(Materialen.ALLE.get(h).tier() == 7
                    && AmbachtPlekken.honingSoorten().contains(h), h + ": a T7 honey, listed");
        }
        // de Raderkern is kern 7
        helper.assertTrue(Materialen.KERNEN.get(6).equals("raderkern")
                && Materialen.KERN.containsKey("raderkern"), "the Raderkern is core 7");
        // welke kern valt, hangt af van de plek van de baas
        BlockPos c = Z7WereldPlekken.plek("centrale_plein");
        // kernVoor chooses the core from the position. Level 68 at the central square gives
        // raderkern, while level 65 at (3760, 71, -850) gives sterrenkern.
        helper.assertTrue(AmbachtRegistry.kernVoor(68, c.getX(), 64.0, c.getZ()).equals("raderkern"),
                "zone-7 bosses drop the Raderkern");
        helper.assertTrue(AmbachtRegistry.kernVoor(65, 3760.0, 71.0, -850.0).equals("sterrenkern"),
                "zone 6 keeps the Sterrenkern");
        // zone7Baas decides by type id. The raid-pocket id counts as zone 7, and a zone-6 boss id
        // does not.
        helper.assertTrue(Zone7Haken.zone7Baas("vr_z7_baas_stoomwals")
                && Zone7Haken.zone7Baas("vr_z7raid_omroep")
                && !Zone7Haken.zone7Baas("vr_z6_baas_zoutkolos"),
                "zone-7 bosses by type (the raid pocket too)");
        // getValue returns the property's value type, an Integer that is unboxed for the comparison.
        helper.assertTrue(Grondstoffen.staat(NodeSoort.ERTS, 7, true)
                .getValue(GrondstofBlok.TIER) == 7, "tier 7 block state");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void materialenTeHalen(GameTestHelper helper) {
        // T7 groups and materials need the open gate, so it is forced to 7 for the duration and
        // reset afterwards.
        try {
            AmbachtXp.zones(7);
            materialen(helper);
        } finally {
            herstel();
        }
        helper.succeed();
    }

    /**
     * Uses one group each from mining, wood, picking and fishing. Each harvest must first be
     * refused one level below the group's requirement, then succeed at that level. Success is
     * measured as a rise in the bag's count of T7 materials of the group's kind.
     */
    private static void materialen(GameTestHelper helper) {
        net.minecraft.server.level.ServerLevel sl = helper.getLevel();
        net.minecraft.server.level.ServerPlayer p = speler(helper);

        // eentje per vakgebied
        int n = 0;
        for (String id : java.util.List.of("z7_mijn_kopermijn", "z7_hout_wortelhoeve",
                "z7_pluk_hoogkas", "z7_vis_binnenhaven")) {
            AmbachtPlekken.Groep g = AmbachtPlekken.groep(id);
            Ambacht a = g.ambacht();
            // n++ gives every group its own block, and n ends at 4 for the hive spot.
            PlekWereld.Spot s = spot(helper, g, n++);

            // One level short, doeOogst must return the te_laag message key.
            AmbachtData.zetLevel(p, a, g.level() - 1);
            helper.assertTrue(Verzamelen.doeOogst(p, sl, s, 1)
                    .equals("vadsrijk.ambacht.oogst.te_laag"), id + ": needs " + g.level());

            AmbachtData.zetLevel(p, a, g.level());
            // Clears any entry for this player in LAATSTE before the real harvest, so state left
            // by the refused call cannot affect it.
            Verzamelen.LAATSTE.remove(p.getUUID());
            int voor = MateriaalTas.tel(p,
                    x -> Materialen.van(x) != null && Materialen.van(x).tier() == 7
                            && Materialen.van(x).soort() == g.soort());
            String m = Verzamelen.doeOogst(p, sl, s, 2);
            int na = MateriaalTas.tel(p,
                    x -> Materialen.van(x) != null && Materialen.van(x).tier() == 7
                            && Materialen.van(x).soort() == g.soort());
            // An empty return string means the harvest succeeded; the material count must also
            // have grown.
            helper.assertTrue(m.isEmpty() && na > voor,
                    id + ": a T7 material (" + m + ", " + voor + " -> " + na + ")");
        }

        // de dakhoning van het daktuin-korf
        AmbachtPlekken.Groep kg = AmbachtPlekken.groep("z7_korf_daktuinen");
        // Uses n after the loop, here 4, so the hive block does not overlap the four gather spots.
        PlekWereld.Spot k = spot(helper, kg, n);
        AmbachtData.zetLevel(p, Ambacht.VERZAMELEN, kg.level());
        // The first harvest on a hive spot places the hive, and Imkeren.eigen must then report it
        // as this player's.
        helper.assertTrue(Verzamelen.doeOogst(p, sl, k, 1).isEmpty() && Imkeren.eigen(p, k),
                "hive placed on the roof garden");
        // korf meteen vullen in plaats van wachten
        Imkeren.vul(p, k);
        Verzamelen.doeOogst(p, sl, k, 2);
        helper.assertTrue(MateriaalTas.tel(p,
                x -> Materialen.van(x) != null && Materialen.van(x).id().equals("dakhoning")) == 8,
                "dakhoning harvested");
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void receptenT7(GameTestHelper helper) {
        // For each jewellery kind there must be a normal and a masterwork T7 recipe. The normal
        // one needs at least level 56 and accepts vadskoper in its first input. The masterwork
        // sits at MEESTER_LEVEL[7] with some input accepting raderkern.
        for (String s : Recepten.SIERADEN) {
            Recepten.Recept r = Recepten.van(s + "_t7");
            Recepten.Recept mw = Recepten.van("meester_" + s + "_t7");
            helper.assertTrue(r != null && r.tier() == 7 && r.level() >= 56
                    && r.in().get(0).opties().contains("vadskoper"), s + " T7");
            helper.assertTrue(mw != null && mw.level() == Recepten.MEESTER_LEVEL[7]
                    && mw.in().stream().anyMatch(i -> i.opties().contains("raderkern")),
                    s + " T7 Meesterwerk");
        }
        // Counts the Koken recipes of tier 7; at least four are required.
        long koken = Recepten.van(Ambacht.KOKEN).stream().filter(r -> r.tier() == 7).count();
        helper.assertTrue(koken >= 4, "a T7 Koken row: " + koken);

        Recepten.Recept ring = Recepten.van("ring_t7");
        Recepten.Recept t6 = Recepten.van("ring_t6");
        // The Vadswatt teachers take T7 and T6 recipes, and a null place also allows the T7 ring.
        helper.assertTrue(Werkplaats.magHier("z7_leermeester_smeden", ring)
                && Werkplaats.magHier("z7_leermeester_koken", Recepten.van("dakmuntsoep"))
                && Werkplaats.magHier("z7_leermeester_smeden", t6)
                && Werkplaats.magHier(null, ring),
                "T7 (and T6) at the Vadswatt teachers");
        // Zone-6 and zone-5 teachers and the zone-1 smith must refuse the T7 ring.
        helper.assertTrue(!Werkplaats.magHier("z6_leermeester_smeden", ring)
                && !Werkplaats.magHier("z5_leermeester_smeden", ring)
                && !Werkplaats.magHier("amb_smid_z1", ring),
                "T7 nowhere else");
        helper.assertTrue(Werkplaats.magHier("z6_leermeester_smeden", t6),
                "Saffraanpoort keeps T6");
        // nietHier maps a tier to the message key telling where that tier can be made.
        helper.assertTrue(Werkplaats.nietHier(7).equals("vadsrijk.ambacht.werk.vadswatt")
                && Werkplaats.nietHier(6).equals("vadsrijk.ambacht.werk.zijdeland"),
                "the 'only in Vadswatt' line");
        // elke Vadswatt-leermeester heeft één werkplaats-/boekoptie
        for (String npc : java.util.List.of("z7_leermeester_smeden", "z7_leermeester_naaien",
                "z7_leermeester_koken", "z7_leermeester_brouwen", "z7_leermeester_imkeren")) {
            // getOrDefault turns a missing teacher into an empty list, so the size check fails
            // instead of throwing.
            helper.assertTrue(nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor.EXTRA
                    .getOrDefault(npc, java.util.List.of()).size() == 1,
                    npc + ": one workshop/book option");
        }

        // en echt gemaakt
        net.minecraft.server.level.ServerPlayer p = speler(helper);
        // Level 56 meets TIER_MIN[7] for both trades before the materials are handed over.
        AmbachtData.zetLevel(p, Ambacht.SMEDEN, 56);
        AmbachtData.zetLevel(p, Ambacht.KOKEN, 56);
        MateriaalTas.geef(p, Materialen.stack("vadskoper", 1, 10));
        MateriaalTas.geef(p, Materialen.stack("stoomeikhout", 1, 4));
        MateriaalTas.geef(p, Materialen.stack("dakmunt", 1, 6));
        MateriaalTas.geef(p, Materialen.stack("koperbaars", 1, 2));
        // Either result key, klaar or vadsig, counts as a successful make.
        String m = Werkplaats.maak(p, "ring_t7", java.util.List.of(Stat.KRITIEK, Stat.VADS),
                null, null, 2, 1);
        helper.assertTrue(m.equals("vadsrijk.ambacht.werk.klaar")
                || m.equals("vadsrijk.ambacht.werk.vadsig"), "T7 ring made: " + m);
        m = Werkplaats.maak(p, "dakmuntsoep", java.util.List.of(), null, null, 2, 1);
        helper.assertTrue(m.equals("vadsrijk.ambacht.werk.klaar")
                || m.equals("vadsrijk.ambacht.werk.vadsig"), "dakmuntsoep made: " + m);
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void zone7Stappen(GameTestHelper helper) {
        // The quest chain runs Het Stille Bevel, then a, then b. hq03 may be absent, but if it
        // exists it must come after b.
        Quest a = Quests.van("z7_hq02a_vadskoper");
        Quest b = Quests.van("z7_hq02b_raderkoppeling");
        helper.assertTrue(a != null && b != null && a.hoofd() && b.hoofd(),
                "the zone-7 steps exist (main line)");
        helper.assertTrue(a.na().equals(java.util.List.of("z7_hq02_stille_bevel"))
                && b.na().equals(java.util.List.of("z7_hq02a_vadskoper")),
                "after Het Stille Bevel");
        // Het Raderstation wacht op de koppeling
        Quest hq03 = Quests.van("z7_hq03_raderstation");
        helper.assertTrue(hq03 == null || hq03.na().equals(java.util.List.of("z7_hq02b_raderkoppeling")),
                "Het Raderstation waits for the coupling");
        // Each goal of step a must be a T7 material with source "houd". It must be gatherable in
        // some zone-7 T7 group of its kind, and its tracker must point at a "poi:amb_z7_" place.
        for (Quest.Doel d : a.doelen()) {
            Materialen.Materiaal m = Materialen.van(new ItemStack(Questlog.item(d.doel())));
            helper.assertTrue(m != null && m.tier() == 7 && "houd".equals(d.bron()),
                    d.doel() + ": a T7 material, kept");
            // en te halen waar de tracker wijst
            helper.assertTrue(AmbachtPlekken.GROEPEN.stream().anyMatch(g ->
                    g.zone() == 7 && g.soort() == m.soort() && g.tier() == 7),
                    m.id() + ": gathered in zone 7");
            helper.assertTrue(d.plek().startsWith("poi:amb_z7_"),
                    d.doel() + ": the tracker points into zone 7: " + d.plek());
        }
        // de koppeling zelf: Smeden 48, T7
        Recepten.Recept koppeling = Recepten.van("raderkoppeling");
        // The coupling needs Smeden 48, which is below the T7 starting level of 56.
        helper.assertTrue(koppeling.tier() == 7 && koppeling.level() == 48
                && koppeling.ambacht() == Ambacht.SMEDEN,
                "the coupling: Smeden 48 (1.11), T7");
        helper.assertTrue(Werkplaats.magHier("z7_leermeester_smeden", koppeling)
                && !Werkplaats.magHier("z6_leermeester_smeden", koppeling),
                "made in Vadswatt");
        helper.assertTrue(b.doelen().get(0).plek().equals("npc:z7_leermeester_smeden"),
                "the tracker points at the Vadswatt smith teacher");

        // de koppeling maken rondt de stap af
        net.minecraft.server.level.ServerPlayer p = speler(helper);
        try {
            // Marks every prerequisite of a as done by writing a copy of a tag with s=2 under "q",
            // creating "q" first if it is not a compound. Copying gives each entry its own tag.
            net.minecraft.nbt.CompoundTag klaar = new net.minecraft.nbt.CompoundTag();
            klaar.putInt("s", 2);
            for (String na : a.na()) {
                if (!(Questlog.data(p).get("q") instanceof net.minecraft.nbt.CompoundTag))
                    Questlog.data(p).put("q", new net.minecraft.nbt.CompoundTag());
                ((net.minecraft.nbt.CompoundTag) Questlog.data(p).get("q")).put(na, klaar.copy());
            }
            // Accepts a, hands over its materials and completes it. Running a's completion action
            // should then start step b.
            Questlog.neemAan(p, a);
            MateriaalTas.geef(p,
                    Materialen.stack("vadskoper", 0, 3));
            MateriaalTas.geef(p,
                    Materialen.stack("smeerhars", 0, 2));
            helper.assertTrue(Questlog.allesKlaar(p, a), "gathered");
            Questlog.voltooi(p, a);
            nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor.doeActie(p, a.actieKlaar(), null);

            helper.assertTrue(Questlog.actief(p, b.id()), "the making step starts");
            // Level 56 is above the coupling's required 48.
            AmbachtData.zetLevel(p, Ambacht.SMEDEN, 56);
            String m = Werkplaats.maak(p, "raderkoppeling", java.util.List.of(), null, null, 0, 1);
            helper.assertTrue(m.equals("vadsrijk.ambacht.werk.klaar")
                    || m.equals("vadsrijk.ambacht.werk.vadsig"), "the coupling made: " + m);

            // de stap vraagt daarna niets meer
            helper.assertTrue(Questlog.allesKlaar(p, b), "the step asks for nothing more");
        } finally {
            // Wipes quests and crafting data even after a failed assertion.
            Questlog.wisAlles(p);
            AmbachtData.reset(p);
        }
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void zone7NietVerklapt(GameTestHelper helper) {
        net.minecraft.server.level.ServerPlayer p = speler(helper);
        try {
            // Level 58 is inside the T7 band, so only the zone checks below can block T7 orders.
            AmbachtData.zetLevel(p, Ambacht.VERZAMELEN, 58);
            // dicht: bestelbord en "ontdek de plek" ontgrendelen zone 7 niet
            AmbachtXp.zones(6);
            // Highest zone 7 while the gate is closed: T7 orders must still be withheld.
            ZonePoort.zetHoogste(p, 7); // zelfs als je er al was
            helper.assertTrue(Bestelbord.mogelijk(p).stream()
                            .noneMatch(b -> Bestelbord.tier(b) >= 7),
                    "zone 7 closed: no T7 orders at all");
            AmbachtXp.zones(7);
            // Gate open but highest zone 6: still no T7 orders, and zone-7 spots stay unknown
            // while zone 6 is known.
            ZonePoort.zetHoogste(p, 6);
            helper.assertTrue(Bestelbord.mogelijk(p).stream()
                            .noneMatch(b -> Bestelbord.tier(b) >= 7),
                    "no T7 orders before zone 7");
            helper.assertTrue(!AmbachtNpcs.zoneBekend(p, 7) && AmbachtNpcs.zoneBekend(p, 6),
                    "zone-7 spots not pointed out");
            // en zodra je zone 7 HEBT, is het opengezet
            ZonePoort.zetHoogste(p, 7);
            helper.assertTrue(Bestelbord.mogelijk(p).stream()
                            .anyMatch(b -> Bestelbord.tier(b) == 7),
                    "T7 orders once you were there");
            helper.assertTrue(AmbachtNpcs.zoneBekend(p, 7), "and the spots");
            // en de pool noemt de tier
            helper.assertTrue(Bestelbord.tier(Bestelbord.POOL
                            .get("verzamel_verzamelen_6")) == 6
                    && Bestelbord.tier(Bestelbord.POOL.get("verzamel_verzamelen_7")) == 7,
                    "gather orders name their tier");
        } finally {
            // Puts the player back to highest zone 1 and restores the tier bands from the gate.
            ZonePoort.zetHoogste(p, 1);
            herstel();
        }
        helper.succeed();
    }
}
