/*
 * Game tests for the crafting content of zones 4 and 5 and its hooks into later zones: static data
 * tables, spot scanning in real blocks, diving, hives, workshop crafting, the penning shop, the
 * player order board, mastery rewards and the Gilde story steps. Most tests create a mock player
 * and wipe its crafting data with AmbachtData.reset, so nothing left from earlier runs changes the
 * results. They then call the public static game methods and compare the returned translation
 * keys, counts and currencies with exact values. Each test calls helper.succeed only after all its
 * assertions pass, and all tests share one batch.
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.titels.Titels;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.wereld.TegelBlokken;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.zone4.verhaal.Z4VerhaalPlekken;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/** T4 + T5 ambacht: spullen, maatwerk, de Gilde-hub-teksten. */
public class VadsrijkAmbachtZonesGameTests {

    /**
     * Puts every test in this class into one game-test batch.
     */
    private static final String BATCH = "vadsrijk_u_ambacht2";

    /**
     * A pure data check plus one screen build, so the empty template is enough because nothing is
     * placed in the world.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void zone45Data(GameTestHelper helper) {
        // For each of zones 4 and 5 and each of the five gathering kinds, some group must have its
        // tier equal to its zone. For example, zone-5 fishing needs a group with zone 5, soort VIS
        // and tier 5.
        for (int z = 4; z <= 5; z++) {
            for (NodeSoort s : List.of(NodeSoort.ERTS, NodeSoort.HOUT, NodeSoort.KRUID, NodeSoort.KORF, NodeSoort.VIS)) {
                // Copies of the loop variables, because the lambda below can only capture
                // effectively final locals.
                final int zz = z; final NodeSoort ss = s;
                helper.assertTrue(AmbachtPlekken.GROEPEN.stream().anyMatch(
                        g -> g.zone() == zz && g.soort() == ss && g.tier() == zz),
                        ss.id + " has T" + z + " spots in zone " + z);
            }
        }
        // Zones 6 and 7 must be in the zone list so the book gets pages for them.
        helper.assertTrue(AmbachtPlekken.zones().contains(6) && AmbachtPlekken.zones().contains(7),
                "book pages go to zone 6 (1.10.4: T6; Z7-ambacht: 7)");
        // At least one group must search with KORAAL and be of kind DUIK.
        helper.assertTrue(AmbachtPlekken.GROEPEN.stream().anyMatch(
                g -> g.zoek() == AmbachtPlekken.Zoek.KORAAL && g.soort() == NodeSoort.DUIK), "coral diving spots");
        // The expected count of 12 is the sum spelled out in the message, so adding or removing a
        // honey kind anywhere means changing this number.
        helper.assertTrue(AmbachtPlekken.honingSoorten().size() == 12,
                "3 + 2 + 2 + zone 6 + the islet's klaverhoning + zone 7's two (Z7-ambacht) "
                + "+ the paradijshoning: " + AmbachtPlekken.honingSoorten());

        // The Plekken overview counts found spots per zone and kind.
        ServerPlayer p = GuhMockPlayer.of(helper);
        // Starts from empty data, so the only found spot is the one added next.
        AmbachtData.reset(p);
        // Marks one zone-4 fishing spot as found in the player's "plekken" list.
        AmbachtData.voegToe(p, "plekken", "z4_vis_haven");
        net.minecraft.nbt.CompoundTag d = new net.minecraft.nbt.CompoundTag();
        // Fills the tag d with the overview list, one compound per zone-and-kind row.
        AmbachtSchermen.plekken(p, d);
        net.minecraft.nbt.ListTag l = d.getListOrEmpty("plekken");
        boolean z4vis = false, z5 = false;
        for (int i = 0; i < l.size(); i++) {
            net.minecraft.nbt.CompoundTag e = l.getCompoundOrEmpty(i);
            // The zone-4 fish row must report exactly one found spot out of at least five. Because
            // this is a plain assignment, a later matching row would decide the result.
            if (e.getIntOr("zone", 0) == 4 && e.getStringOr("soort", "").equals("vis"))
                z4vis = e.getIntOr("gevonden", 0) == 1 && e.getIntOr("totaal", 0) >= 5;
            // Any zone-5 row is enough, so this flag is OR-ed over all entries.
            z5 |= e.getIntOr("zone", 0) == 5;
        }
        helper.assertTrue(z4vis && z5, "zone-4 fishing + zone 5 in the Plekken overview");
        // bouw() is called twice here, once for each page id searched.
        helper.assertTrue(AmbachtBoek.bouw().stream().anyMatch(c -> c.id().equals("plekken_4"))
                && AmbachtBoek.bouw().stream().anyMatch(c -> c.id().equals("plekken_5")),
                "Verkenningsboek pages for zones 4 + 5");

        // Fish count; coral is a dive find, not a fish.
        long vissen = Materialen.ALLE.values().stream().filter(Materialen.Materiaal::vis).count();
        // Counts the materials flagged as fish. Coral must stay out of that count even though it
        // is found in water.
        helper.assertTrue(vissen == 23 && !Materialen.ALLE.get("roze_koraal").vis(),
                "23 fish (1.10.4: + 3 zone-6 fish; Z7-ambacht: + 3 zone-7 fish; 1.11: + the "
                + "tandwielkarper; + the parelkoi of Het Piep Paradijs), coral is a dive find: " + vissen);

        // Gear levels, and T5 base stats above T3.
        helper.assertTrue(Maatwerk.GEAR_LEVEL[4] == 50 && Maatwerk.GEAR_LEVEL[5] == 56, "gear levels");
        // z5borst is only checked for existence; the stat comparison uses the two rings.
        BasisType z5borst = BasisTypes.van("mw_t5_borstplaat"), z3ring = BasisTypes.van("mw_t3_ring"),
                z5ring = BasisTypes.van("mw_t5_ring");
        // The T5 ring must have a strictly higher KRITIEK base value than the T3 ring.
        helper.assertTrue(z5borst != null && z5ring != null && z5ring.basis().get(Stat.KRITIEK)
                > z3ring.basis().get(Stat.KRITIEK), "T5 above T3");

        // Boss cores by level.
        helper.assertTrue(Materialen.KERNEN.size() == 7
                && AmbachtRegistry.kernVoor(52, 0, 64, 0).equals("lampionkern")
                && AmbachtRegistry.kernVoor(58, 0, 64, 0).equals("wolkkern")
                && AmbachtRegistry.kernVoor(40, 0, 64, 0).equals("wortelkern"),
                "boss cores per zone (Z7-ambacht: + the Raderkern)");
        helper.succeed();
    }

    /**
     * Hoogvads visplekken: de kaarttegels rond elk anker worden naar een lege plek gekopieerd,
     * en daar moeten de spots in het water gevonden worden.
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 600)
    public static void hoogvadsVisplekkenHebbenWater(GameTestHelper helper) {
        // Works on the server level itself, because the copies below are placed far outside the
        // test structure.
        net.minecraft.server.level.ServerLevel sl = helper.getLevel();
        TegelBlokken tegels = new TegelBlokken(sl);
        // Counts the zone-5 fishing groups tested and also spaces their copy areas apart.
        int nr = 0;
        // Iterates a snapshot of GROEPEN, so the list being walked cannot change during the loop.
        for (AmbachtPlekken.Groep g : List.copyOf(AmbachtPlekken.GROEPEN)) {
            // Only zone-5 fishing groups are checked.
            if (g.zone() != 5 || g.soort() != NodeSoort.VIS) continue;
            BlockPos anker = g.anker();
            helper.assertTrue(anker != null && tegels.heeftTegel(anker),
                    g.id() + ": its anchor is on the map tiles");
            // Kopieer de tegels rond het anker naar een eigen plek; elke chunk eerst laden.
            BlockPos naar = new BlockPos(59016 + 200 * nr++, anker.getY(), 59016);
            // d is the shift from a tile position to its copy; adding it to a tile position gives
            // where that block lands.
            BlockPos d = naar.subtract(anker);
            // Copies a margin of three blocks beyond the group radius. With straal 5, r is 8 and
            // the copied area is 17 by 17 columns.
            int r = g.straal() + 3;
            // Remembers every placed block so all of them can be turned back into air after the
            // checks.
            java.util.List<BlockPos> gezet = new java.util.ArrayList<>();
            for (int x = anker.getX() - r; x <= anker.getX() + r; x++)
                for (int z = anker.getZ() - r; z <= anker.getZ() + r; z++) {
                    // Loads the target chunk of this column before any block is written into it.
                    sl.getChunk(new BlockPos(x, 0, z).offset(d));
                    // Copies from 32 below to 25 above the anchor, which is 58 layers per column.
                    for (int y = anker.getY() - 32; y <= anker.getY() + 25; y++) {
                        BlockPos p = new BlockPos(x, y, z), q = p.offset(d);
                        net.minecraft.world.level.block.state.BlockState s = tegels.staat(p);
                        // Tile blocks that are not air are copied. Where the tile is air but the
                        // target is not, the target is cleared, so the copy matches the tiles even
                        // where the area already held blocks.
                        if (!s.isAir()) { sl.setBlock(q, s, 18); gezet.add(q); }
                        else if (!sl.getBlockState(q).isAir()) sl.setBlock(q, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 18);
                    }
                }
            // Scans the copy around the shifted anchor naar, using the group's own settings.
            List<PlekWereld.Spot> l = PlekWereld.scan(sl, naar, g);
            // Total number of positions over all spots; it is used only in the failure message.
            int posities = l.stream().mapToInt(s -> s.posities().size()).sum();
            // There must be at least one spot, and the first spot must hold at least three
            // positions.
            boolean ok = !l.isEmpty() && l.get(0).posities().size() >= 3;
            // Maps the first found position back to tile coordinates by subtracting d, for the
            // failure message.
            String waar = l.isEmpty() ? "-" : l.get(0).posities().get(0).subtract(d).toShortString();
            // Every position of every spot must be a legal fishing place and lie within straal
            // plus one of the copy anchor. With straal 5, the squared distance may be at most 36.
            for (PlekWereld.Spot s : l) for (BlockPos q : s.posities())
                ok &= Grondstoffen.magHier(sl, NodeSoort.VIS, q)
                        && q.distSqr(naar) <= (double) (g.straal() + 1) * (g.straal() + 1);
            // The copied blocks are removed before the assertion, so a failing group still leaves
            // the far area empty.
            for (BlockPos q : gezet) sl.setBlock(q, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 18);
            helper.assertTrue(ok, g.id() + " at " + anker.toShortString() + " (straal " + g.straal()
                    + "): " + l.size() + " spots, " + posities + " positions in the map tiles, "
                    + "first at " + waar);
        }
        // At least three zone-5 fishing groups must have passed through the loop.
        helper.assertTrue(nr >= 3, "the three fishing groups of Hoogvads: " + nr);
        // Spuitgat Zuid hangt ook aan de kaart.
        AmbachtPlekken.Groep spuitgat = AmbachtPlekken.groep("z5_vis_spuitgat");
        // The blowhole group is looked up by id and must be tied to its point of interest and to
        // Vissen.
        helper.assertTrue(spuitgat != null && spuitgat.poi().equals("spuitgat_zuid")
                && spuitgat.ambacht() == Ambacht.VISSEN, "anchored at the southern blowhole");
        helper.succeed();
    }

    /** Koraal: duiken op de zeebodem, en het telt niet als vis. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void koraalDuiken(GameTestHelper helper) {
        net.minecraft.server.level.ServerLevel sl = helper.getLevel();
        // Een klein zwembad: zand op y1, water y2-5, lucht op y6.
        for (int x = 0; x < 12; x++) for (int z = 0; z < 12; z++) {
            // A sand floor at y1 under every column of the 12 by 12 pool.
            helper.setBlock(new BlockPos(x, 1, z), net.minecraft.world.level.block.Blocks.SAND.defaultBlockState());
            for (int y = 2; y <= 5; y++)
                helper.setBlock(new BlockPos(x, y, z), net.minecraft.world.level.block.Blocks.WATER.defaultBlockState());
            helper.setBlock(new BlockPos(x, 6, z), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
        }
        // The anchor is in the middle of the pool at water height 4. It is converted to absolute
        // coordinates because the scan works on level positions.
        BlockPos anker = helper.absolutePos(new BlockPos(6, 4, 6));
        // A dive group built by hand that searches with the KORAAL mode.
        AmbachtPlekken.Groep g = new AmbachtPlekken.Groep("t_duik", 4, "x", NodeSoort.DUIK, 4, 1, 5,
                AmbachtPlekken.Zoek.KORAAL, "");
        List<PlekWereld.Spot> l = PlekWereld.scan(sl, anker, g);
        // The assertion below needs at least one spot, because the loop after it reads l.get(0).
        helper.assertTrue(!l.isEmpty(), "dive spots in the pool");
        // Every position of the first spot must be water directly above sand, which places it on
        // the pool bottom at y2.
        for (BlockPos q : l.get(0).posities())
            helper.assertTrue(sl.getBlockState(q.below()).is(net.minecraft.world.level.block.Blocks.SAND)
                    && sl.getBlockState(q).is(net.minecraft.world.level.block.Blocks.WATER), "on the sea floor: " + q);

        ServerPlayer p = GuhMockPlayer.of(helper);
        AmbachtData.reset(p);
        // Drops anything Verzamelen keeps under this player's UUID, so the harvests below start
        // fresh.
        Verzamelen.vergeet(p.getUUID());
        // Vissen 31 is te laag voor T4.
        AmbachtData.zetLevel(p, Ambacht.VISSEN, 31);
        // Clears the spot's state in the server-wide Grondstoffen data first, so the harvest
        // attempts below don't depend on an earlier one.
        Grondstoffen.get(sl.getServer()).wis(l.get(0).id());
        // At Vissen 31 the harvest returns the te_laag key. Together with the success at 32, this
        // pins the T4 threshold exactly.
        helper.assertTrue(Verzamelen.doeOogst(p, sl, l.get(0), 1).equals("vadsrijk.ambacht.oogst.te_laag"),
                "T4 needs Vissen 32");
        AmbachtData.zetLevel(p, Ambacht.VISSEN, 32);
        // An empty string from doeOogst means the harvest went through.
        helper.assertTrue(Verzamelen.doeOogst(p, sl, l.get(0), 1).isEmpty(), "dive");
        // Counts bag items whose material is a dive find. The null check skips stacks that are not
        // materials.
        int duik = MateriaalTas.tel(p, s -> Materialen.van(s) != null && Materialen.van(s).duik());
        int vis = MateriaalTas.tel(p, s -> Materialen.van(s) != null && Materialen.van(s).vis());
        // There must be at least one dive find and no fish at all.
        helper.assertTrue(duik >= 1 && vis == 0, "coral finds only: " + duik + " / fish " + vis);
        // Coral must also stay out of the player's fish collection list.
        helper.assertTrue(AmbachtData.lijst(p, "vissen").isEmpty(), "not in the fish collection");

        // Water tot y12: te diep, geen oppervlak.
        for (int x = 0; x < 12; x++) for (int z = 0; z < 12; z++) for (int y = 2; y <= 12; y++)
            helper.setBlock(new BlockPos(x, y, z), net.minecraft.world.level.block.Blocks.WATER.defaultBlockState());
        // With 11 water layers, y2 to y12, the column is deeper than the 8 the message names, so
        // oppervlak must give 0.
        helper.assertTrue(PlekWereld.oppervlak(sl, helper.absolutePos(new BlockPos(5, 2, 5))) == 0,
                "deeper than 8: no surface");
        helper.succeed();
    }

    /** Imkeren voorbij zone 3: een korf op T4 en zijn honing. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void imkerenZone45(GameTestHelper helper) {
        net.minecraft.server.level.ServerLevel sl = helper.getLevel();
        ServerPlayer p = GuhMockPlayer.of(helper);
        AmbachtData.reset(p);
        // A T4 hive group built by hand for zone 4, with lampionhoning as its product id.
        AmbachtPlekken.Groep g = new AmbachtPlekken.Groep("t_korf4", 4, "x", NodeSoort.KORF, 4, 1, 5,
                AmbachtPlekken.Zoek.BLOEM, "lampionhoning");
        // A spot with one position and an empty second list, so no world scan is needed.
        PlekWereld.Spot k = new PlekWereld.Spot("t_korf4_0", g,
                List.of(helper.absolutePos(new BlockPos(2, 2, 2))), List.of());
        // Korfniveaus per tier: T3 1, T4 12, T5 22.
        helper.assertTrue(Imkeren.korfLevel(3) == 1 && Imkeren.korfLevel(4) == 12
                && Imkeren.korfLevel(5) == 22, "hive gates (1.10.4: one tier soft)");
        // With all levels reset, the first harvest attempt on a T4 hive fails with te_laag.
        helper.assertTrue(Verzamelen.doeOogst(p, sl, k, 1).equals("vadsrijk.ambacht.oogst.te_laag"),
                "zone-4 meadow needs Verzamelen 12");
        AmbachtData.zetLevel(p, Ambacht.VERZAMELEN, 12);
        // At Verzamelen 12 the same call succeeds, and the hive now belongs to this player.
        helper.assertTrue(Verzamelen.doeOogst(p, sl, k, 1).isEmpty() && Imkeren.eigen(p, k),
                "placed at 12");
        // Fills the hive so the next harvest has honey to give.
        Imkeren.vul(p, k);
        // Harvests with amount 2; the check after it expects exactly 8 lampionhoning in the bag.
        Verzamelen.doeOogst(p, sl, k, 2);
        helper.assertTrue(MateriaalTas.tel(p, s -> Materialen.van(s) != null
                && Materialen.van(s).id().equals("lampionhoning")) == 8, "lampionhoning harvested");
        // Een zone-4-korf telt voor zone 4.
        helper.assertTrue(Imkeren.inZone(p, 4) == 1, "1.10.19: a zone-4 hive counts for zone 4 (4 per zone)");
        helper.succeed();
    }

    /** Smeden en Koken op T5: een Maatwerk-ring en een gerecht, plus de werkbank-poorten. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void maakT4T5(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        AmbachtData.reset(p);
        // Both crafts are set to 40, high enough for the T5 recipes used here.
        AmbachtData.zetLevel(p, Ambacht.SMEDEN, 40);
        AmbachtData.zetLevel(p, Ambacht.KOKEN, 40);
        // Gives twenty of each T5 ingredient, so the recipes below do not fail on materials.
        for (String m : List.of("hemelzilver", "wolkenhout", "glinstergruis", "wolkbes",
                "wolkenhoning"))
            MateriaalTas.geef(p, Materialen.stack(m, 1, 20));
        // Crafts the T5 ring with KRITIEK and KRITIEKSCHADE as its chosen stats; success returns a
        // key under vadsrijk.ambacht.werk.
        String r = Werkplaats.maak(p, "ring_t5", List.of(Stat.KRITIEK, Stat.KRITIEKSCHADE),
                null, null, 2, 1);
        helper.assertTrue(r.startsWith("vadsrijk.ambacht.werk."), "made: " + r);
        ItemStack zwaard = ItemStack.EMPTY;
        // Finds the crafted item by scanning for a stack that Maatwerk.info recognises; the last
        // such slot wins.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++)
            if (Maatwerk.info(p.getInventory().getItem(i)) != null) zwaard = p.getInventory().getItem(i);
        Uitrusting u = Rollen.van(zwaard);
        // Level 56 equals GEAR_LEVEL[5] from the data test.
        helper.assertTrue(u != null && u.type().equals("mw_t5_ring") && u.level() == 56,
                "a T5 Maatwerk ring at lv 56");
        helper.assertTrue(Werkplaats.maak(p, "wolkbessentaart", List.of(), null, null, 1, 1)
                .startsWith("vadsrijk.ambacht.werk."), "T5 dish");
        // Werkbank-poorten per tier.
        Recepten.Recept t5 = Recepten.van("ring_t5");
        Recepten.Recept t4 = Recepten.van("ring_t4"), t3 = Recepten.van("ring_t3");
        // Traced gates: the zone-1 smith takes T3 but not T4, the zone-4 workshop takes T4 but not
        // T5, and the zone-5 teacher takes T5. A null workshop allows T5 as well.
        helper.assertTrue(Werkplaats.magHier("amb_smid_z1", t3) && !Werkplaats.magHier("amb_smid_z1", t4)
                && Werkplaats.magHier("z4_werkplaats", t4) && !Werkplaats.magHier("z4_werkplaats", t5)
                && Werkplaats.magHier("z5_leermeester_smeden", t5)
                && Werkplaats.magHier(null, t5), "workshop gates");
        // The kite recipe must exist and render a non-empty display.
        helper.assertTrue(Recepten.van("post_vlieger") != null
                && !Recepten.toon(Recepten.van("post_vlieger")).isEmpty(),
                "kite building (Smeden, was Naaien)");
        helper.succeed();
    }

    /** Lampionhaven: de keuken van Kok Garnaal en de zeekraalsalade. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void lampionhavenKeuken(GameTestHelper helper) {
        // Recipes are looked up by id, and salade is used without a null check, so these ids must
        // exist.
        Recepten.Recept salade = Recepten.van("zeekraalsalade");
        Recepten.Recept taart = Recepten.van("wolkbessentaart");
        Recepten.Recept rijst = Recepten.van("saffraanrijst");
        Recepten.Recept ring4 = Recepten.van("ring_t4");
        helper.assertTrue(salade.ambacht() == Ambacht.KOKEN && salade.tier() == 4,
                "zeekraalsalade = T4 Koken");
        // Werkplaats-poorten per NPC.
        helper.assertTrue(Werkplaats.magHier("z4_kok", salade) && Werkplaats.magHier("z4_werkplaats", ring4)
                && !Werkplaats.magHier("amb_kok_z3", salade)
                && !Werkplaats.magHier("z4_kok", taart)
                && !Werkplaats.magHier("z4_kok", rijst)
                && Werkplaats.magHier("z5_leermeester_koken", taart),
                "T4 Koken at Kok Garnaal, T5 still only at the Gilde, T6 only in Saffraanpoort");
        // LAMPIONHAVEN maps NPC ids to the craft their workshop offers.
        helper.assertTrue(HoogvadsGilde.LAMPIONHAVEN.get("z4_kok") == Ambacht.KOKEN
                        && HoogvadsGilde.LAMPIONHAVEN.get("z4_werkplaats") == Ambacht.SMEDEN,
                "Lampionhaven: a kitchen and a smithy");
        helper.assertTrue(Z4VerhaalPlekken.NPC.get("z4_kok") != null, "Kok Garnaal has a spot");
        QuestMotor.ExtraOptie keuken = null;
        // Collects the extra dialogue option with the kitchen text key; if several match, the last
        // one is kept.
        for (QuestMotor.ExtraOptie o : QuestMotor.EXTRA.getOrDefault("z4_kok", List.of()))
            if (o.tekstKey().equals("vadsrijk.ambacht.optie.keuken")) keuken = o;
        helper.assertTrue(keuken != null, "Kok Garnaal offers his kitchen");
        ServerPlayer p = GuhMockPlayer.of(helper);
        AmbachtData.reset(p);
        // The option's visibility test must pass for a freshly reset player.
        helper.assertTrue(keuken.zichtbaar().test(p), "always visible");
        // Running the option opens the screen. open then returns the craft and the NPC id joined
        // by @.
        keuken.doe().accept(p);
        helper.assertTrue("koken@z4_kok".equals(AmbachtSchermen.open(p)),
                "the Koken workshop of z4_kok is open: " + AmbachtSchermen.open(p));
        // Koken 32 is the same level that unlocked the T4 dive above.
        AmbachtData.zetLevel(p, Ambacht.KOKEN, 32);
        MateriaalTas.geef(p, Materialen.stack("zeekraal", 1, 4));
        MateriaalTas.geef(p, Materialen.stack("koraalbaars", 1, 2));
        String r = Werkplaats.maak(p, "zeekraalsalade", List.of(), null, null, 1, 1);
        // Either of two keys, klaar or vadsig, counts as a successful craft.
        helper.assertTrue(r.equals("vadsrijk.ambacht.werk.klaar")
                || r.equals("vadsrijk.ambacht.werk.vadsig"), "made: " + r);
        // Clears the open-screen record for this UUID so it does not carry into other tests.
        AmbachtSchermen.vergeet(p.getUUID());
        helper.succeed();
    }

    /** De knutselwinkel: kopen met penningen, en de wekelijkse kist. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void knutselwinkel(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        AmbachtData.reset(p);
        // After reset the player has no penningen, so the first purchase fails.
        helper.assertTrue(Knutselwinkel.koop(p, "kernsplinter").equals("vadsrijk.ambacht.winkel.te_weinig"),
                "no penningen, no sale");
        // With 20 penningen, the kernsplinter costs 6 and leaves 14.
        Knutselwinkel.geef(p, 20);
        helper.assertTrue(Knutselwinkel.koop(p, "kernsplinter").equals("vadsrijk.ambacht.winkel.gekocht")
                && Knutselwinkel.penningen(p) == 14, "bought for 6: " + Knutselwinkel.penningen(p));
        helper.assertTrue(p.getInventory().countItem(Materialen.KERNSPLINTER.get()) == 1, "the splinter came");
        // Thee geeft rust; de wolkkern is te duur voor wat je nu hebt.
        AmbachtData.zetUitgerust(p, 0);
        // The tea takes 12 of the 14 penningen, leaving the 2 that the next check expects.
        helper.assertTrue(Knutselwinkel.koop(p, "thee").equals("vadsrijk.ambacht.winkel.gekocht")
                && AmbachtData.uitgerust(p) == 1800, "rest tea");
        // With 2 left, the wolkkern purchase fails and the balance stays at 2.
        helper.assertTrue(Knutselwinkel.koop(p, "wolkkern").equals("vadsrijk.ambacht.winkel.te_weinig")
                && Knutselwinkel.penningen(p) == 2, "too expensive");
        // De wekelijkse kist betaalt oók penningen.
        int voor = Knutselwinkel.penningen(p);
        // Opening the weekly chest must add exactly 10.
        Bestelbord.openKist(p);
        helper.assertTrue(Knutselwinkel.penningen(p) == voor + 10, "the weekly chest pays penningen");
        helper.succeed();
    }

    /**
     * Het opdrachtenbord: iemand vraagt, een ander maakt en levert, en wie geplaatst had
     * kan het nooit zelf leveren.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void opdrachtenbord(GameTestHelper helper) {
        ServerPlayer vrager = GuhMockPlayer.of(helper);
        // Two separate mock players, one asking and one crafting.
        ServerPlayer maker = GuhMockPlayer.of(helper);
        AmbachtData.reset(vrager);
        AmbachtData.reset(maker);
        // The asker gets 1000 coins and the crafter none, so the crafter's balance later shows
        // exactly the reward.
        Spelers.data(vrager).munten = 1000L;
        Spelers.data(maker).munten = 0L;

        // Een te lage beloning en post-recepten worden geweigerd.
        helper.assertTrue(Opdrachten.plaats(vrager, "klodderpudding", 4, 10)
                .equals("vadsrijk.ambacht.opdracht.beloning"), "minimum 25 per item");
        // Post recipes are refused with the onbekend key, even with a high reward.
        helper.assertTrue(Opdrachten.plaats(vrager, "post_vaandel", 1, 500)
                .equals("vadsrijk.ambacht.opdracht.onbekend"), "post recipes can't be asked");

        // Plaatsen houdt de munten in bewaring.
        helper.assertTrue(Opdrachten.plaats(vrager, "klodderpudding", 4, 400)
                .equals("vadsrijk.ambacht.opdracht.geplaatst") && Spelers.data(vrager).munten == 600,
                "posted, 400 in escrow");
        // The server-wide order list. The asker's order id is found by scanning for their UUID,
        // and the last match wins.
        Opdrachten o = Opdrachten.get(helper.getLevel().getServer());
        long id = -1;
        for (Opdrachten.Opdracht x : o.lijst) if (x.vrager.equals(vrager.getUUID())) id = x.id;

        // The asker cannot deliver their own order.
        helper.assertTrue(Opdrachten.lever(vrager, id).equals("vadsrijk.ambacht.opdracht.eigen"),
                "not your own");
        // The crafter has no pudding yet.
        helper.assertTrue(Opdrachten.lever(maker, id).equals("vadsrijk.ambacht.opdracht.niet_genoeg"),
                "needs the dishes");
        // Six puddings, two more than the order asks.
        maker.getInventory().add(new ItemStack(Eten.ITEM.get("klodderpudding").get(), 6));
        // Delivery takes 4 of them.
        helper.assertTrue(Opdrachten.lever(maker, id).equals("vadsrijk.ambacht.opdracht.geleverd"), "delivered");
        // The crafter receives the full 400 held in escrow plus 3 penningen.
        helper.assertTrue(Spelers.data(maker).munten == 400 && Knutselwinkel.penningen(maker) == 3,
                "the crafter is paid once");
        helper.assertTrue(maker.getInventory().countItem(Eten.ITEM.get("klodderpudding").get()) == 2,
                "exactly 4 left the crafter");
        // A second delivery on the same id gets the weg key.
        helper.assertTrue(Opdrachten.lever(maker, id).equals("vadsrijk.ambacht.opdracht.weg"), "never twice");

        // De vrager komt het eten pas halen, en ook dat maar een keer.
        helper.assertTrue(Opdrachten.haalOp(vrager).equals("vadsrijk.ambacht.opdracht.opgehaald")
                && vrager.getInventory().countItem(Eten.ITEM.get("klodderpudding").get()) == 4,
                "the asker gets the 4");
        // A second pick-up finds nothing.
        helper.assertTrue(Opdrachten.haalOp(vrager).equals("vadsrijk.ambacht.opdracht.niks_op_te_halen"),
                "and only once");

        // Intrekken geeft de munten terug, maar één keer.
        Opdrachten.plaats(vrager, "vadsdrankje", 2, 100);
        // A second order of 2 drinks for 100 holds 100 in escrow, taking the asker from 600 to
        // 500. Withdrawing it brings them back to 600.
        long id2 = -1;
        for (Opdrachten.Opdracht x : o.lijst) if (x.vrager.equals(vrager.getUUID())) id2 = x.id;
        helper.assertTrue(Spelers.data(vrager).munten == 500
                && Opdrachten.trekIn(vrager, id2).equals("vadsrijk.ambacht.opdracht.ingetrokken")
                && Spelers.data(vrager).munten == 600, "refund");
        // Withdrawing again gets weg and pays nothing.
        helper.assertTrue(Opdrachten.trekIn(vrager, id2).equals("vadsrijk.ambacht.opdracht.weg"),
                "refund only once");

        // Een sieraad matcht op soort en tier; een extra eigenschap past niet.
        Recepten.Recept r = Recepten.van("ring_t1");
        // A T1 Maatwerk ring with two stats and no property.
        ItemStack mw = Maatwerk.maak(Maatwerk.SOORTEN.get("ring"), 1, List.of(Stat.VADS, Stat.KRACHT), 50,
                "x", null, helper.getLevel().getRandom());
        // The same ring with a third stat and the BAZEN property.
        ItemStack ring = Maatwerk.maak(Maatwerk.SOORTEN.get("ring"), 1,
                List.of(Stat.VADS, Stat.KRACHT, Stat.KRITIEK), 50, "x", Maatwerk.Eigenschap.BAZEN,
                helper.getLevel().getRandom());
        // ring_t1 must be askable. The plain ring matches ring_t1 but not ring_t2, and the ring
        // with the extra stat and property does not match ring_t1.
        helper.assertTrue(Opdrachten.vraagbaar(r) && Opdrachten.past(r).test(mw)
                        && !Opdrachten.past(Recepten.van("ring_t2")).test(mw)
                        && !Opdrachten.past(r).test(ring),
                "jewellery match");
        helper.succeed();
    }

    /** Meesterschap: de cap geeft een titel en penningen; daarna de Gilde-stappen. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void meesterEnGilde(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        AmbachtData.reset(p);

        // Cap bereiken → eenmalige Meester.
        AmbachtData.zetLevel(p, Ambacht.KOKEN, AmbachtXp.CAP - 1);
        // Level CAP-1 plus exactly xpVoor(CAP-1) xp brings Koken to the cap.
        AmbachtData.geefXp(p, Ambacht.KOKEN, AmbachtXp.xpVoor(AmbachtXp.CAP - 1), false);
        helper.assertTrue(AmbachtData.level(p, Ambacht.KOKEN) == AmbachtXp.CAP, "at the cap");
        // The mastery is recorded once under meester as koken@ plus the cap, and it pays 20
        // penningen.
        helper.assertTrue(AmbachtData.heeft(p, "meester", "koken@" + AmbachtXp.CAP)
                && Knutselwinkel.penningen(p) == 20, "the Meester moment");
        Titels.Titel t = Titels.van(Meesterschap.titelId(Ambacht.KOKEN));
        // The title id comes from Meesterschap.titelId. The grandmaster title must not be earned
        // with only one craft at the cap.
        helper.assertTrue(t != null && t.behaald().test(p) && !Titels.van("vr_amb_grootmeester").behaald().test(p),
                "Meester-kok, not yet Grootmeester");
        // Calling check again must not pay a second time, so the balance stays at 20.
        Meesterschap.check(p);
        helper.assertTrue(Knutselwinkel.penningen(p) == 20, "once per cap");

        // De Gilde: twee stappen onder cap 60.
        helper.assertTrue(HoogvadsGilde.stappen() == 2 && HoogvadsGilde.totaal() == 7,
                "2 Gilde steps under cap 60");
        // Story step 2 is too early for the hub teacher, who returns null.
        AmbachtData.zetVerhaal(p, Ambacht.KOKEN, 2);
        helper.assertTrue(HoogvadsGilde.verhaal(p, "z5_leermeester_koken", List.of(Ambacht.KOKEN)) == null,
                "first the hub teacher's five");
        // At step 5 the teacher returns KOKEN and moves the story to 6.
        AmbachtData.zetVerhaal(p, Ambacht.KOKEN, 5);
        helper.assertTrue(HoogvadsGilde.verhaal(p, "z5_leermeester_koken", List.of(Ambacht.KOKEN))
                == Ambacht.KOKEN && AmbachtData.verhaal(p, Ambacht.KOKEN) == 6, "Gilde step 1");
        // A second call, whose result is ignored, moves the story to 7. After that a further call
        // returns null, since totaal is 7.
        HoogvadsGilde.verhaal(p, "z5_leermeester_koken", List.of(Ambacht.KOKEN));
        helper.assertTrue(AmbachtData.verhaal(p, Ambacht.KOKEN) == 7
                && HoogvadsGilde.verhaal(p, "z5_leermeester_koken", List.of(Ambacht.KOKEN)) == null,
                "Gilde step 2, then done");

        // De Gildemeester kiest uit de verzamelambachten.
        AmbachtData.zetVerhaal(p, Ambacht.VISSEN, 5);
        // Vissen is at story 5 and level 40. The Gildemeester picks from the gathering crafts and
        // must choose Vissen.
        AmbachtData.zetLevel(p, Ambacht.VISSEN, 40);
        helper.assertTrue(HoogvadsGilde.verhaal(p, "z5_gildemeester", HoogvadsGilde.VERZAMELAARS)
                == Ambacht.VISSEN, "the Gildemeester tells Vissen");
        helper.succeed();
    }

    /** Zone 6: de materialen, de plekken en de T6-band. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void zone6Haken(GameTestHelper helper) {
        // A set to catch duplicate ids: add returns false for a repeated material.
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (String m : Zone6Haken.MATERIALEN) {
            helper.assertTrue(ids.add(m) && Materialen.ALLE.containsKey(m)
                    && Materialen.ALLE.get(m).tier() == 6, "zone-6 material: " + m);
        }
        helper.assertTrue(Materialen.ALLE.containsKey("saffraanhoning")
                && Materialen.KERNEN.contains("sterrenkern"), "honey + core exist");
        // Elke zone-6-plek heeft een actieve groep.
        for (Zone6Haken.Plek p : Zone6Haken.PLEKKEN)
            helper.assertTrue(AmbachtPlekken.groep(p.id()) != null, "zone-6 group active: " + p.id());
        // CAP is 60 and T6 starts at 48. VERZAMEL must have more than 6 entries so index 6 exists,
        // and OPEN_TIER is 6.
        helper.assertTrue(AmbachtXp.CAP == 60
                        && AmbachtXp.TIER_MIN[6] == 48 && AmbachtXp.VERZAMEL.length > 6
                        && AmbachtXp.OPEN_TIER == 6,
                "T6 band on (from 48, cap stays 60 while zone 7 is closed)");
        // LEVELS has four entries ending at 60, yet stappen still reports 2.
        helper.assertTrue(HoogvadsGilde.LEVELS.length == 4 && HoogvadsGilde.LEVELS[3] == 60
                && HoogvadsGilde.stappen() == 2, "Gilde steps 54/60 still wait for their texts");
        helper.succeed();
    }
}
