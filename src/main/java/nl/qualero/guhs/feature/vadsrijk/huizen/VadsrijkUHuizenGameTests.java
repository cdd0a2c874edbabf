/*
 * Game tests that check the ward plot layout, the house builder, the permission rules, saving and
 * loading of house data, how wards fill up, cleanup of placed blocks and rested XP. Each static
 * method is a separate test registered through the GuhTest annotation under one shared batch name.
 * The tests that build in the world use testKavel to set a plot frame next to the test origin and
 * wis to empty that frame again afterwards. The other tests work only on HuizenData, Rechten or
 * player data they create themselves.
 */
package nl.qualero.guhs.feature.vadsrijk.huizen;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * De eigen hut: de kavels passen in de wijk, het ontwerp bouwt wat het
 * belooft, de rechten en de opslag houden stand.
 */
public class VadsrijkUHuizenGameTests {
    /**
     * The batch name that every GuhTest annotation in this class passes, so all these tests run as
     * one batch.
     */
    private static final String BATCH = "vadsrijk_u_huizen";

    /** 20x20 kavel vlak bij de test. */
    private static WijkPlan.Kavel testKavel(GameTestHelper helper, int dx, Direction straat) {
        BlockPos b = helper.absolutePos(BlockPos.ZERO);
        // Only the position depends on the helper: it is shifted dx blocks in x and 4 blocks in z
        // from the test's absolute origin. The two leading zeros and the street direction go
        // straight to the Kavel constructor. Callers space dx 24 apart, so frames 20 wide leave a
        // 4-block gap between them.
        return new WijkPlan.Kavel(0, 0, b.getX() + dx, b.getZ() + 4, straat);
    }

    /**
     * Sets air over local u and v 0..19 and world y 62..90 through the plot frame, so it reaches
     * as far as the frame is turned by its street direction.
     */
    private static void wis(ServerLevel l, WijkPlan.Kavel k) {
        for (int u = 0; u < 20; u++) {
            for (int v = 0; v < 20; v++) {
                for (int y = 62; y <= 90; y++) {
                    l.setBlock(k.wereld(u, y, v), Blocks.AIR.defaultBlockState(), 34);
                }
            }
        }
    }

    private static HuizenData.Huis huis(UUID eigenaar) {
        HuizenData.Huis h = new HuizenData.Huis();
        h.eigenaar = eigenaar;
        h.naam = "Eigenaar";
        return h;
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void kavelsPassen(GameTestHelper helper) {
        // Ward 0 and ward 3 are both checked, so the layout must also hold for a ward away from
        // the origin.
        for (int w : new int[] { 0, 3 }) {
            List<WijkPlan.Kavel> l = WijkPlan.kavels(w);
            // Each ward must yield exactly 24 plots. The later tests that count 24 claims per ward
            // rely on this number.
            helper.assertTrue(l.size() == 24, "24 plots");
            for (int i = 0; i < l.size(); i++) {
                WijkPlan.Kavel a = l.get(i);
                // Steekt niet uit de wijk
                helper.assertTrue(WijkPlan.binnenWijk(a.minX(), a.minZ())
                        && WijkPlan.binnenWijk(a.maxX(), a.maxZ()), "plot " + i + " inside the ward");
                // Het midden vindt de kavel terug
                helper.assertTrue(WijkPlan.kavelOp(a.midden().x, a.midden().z) != null
                        && WijkPlan.kavelOp(a.midden().x, a.midden().z).nr() == i, "plot " + i + " found back");
                // Voor de deur ligt straat
                helper.assertTrue(WijkPlan.kavelOp(a.voorDeur().x, a.voorDeur().z) == null,
                        "the spot in front of plot " + i + " is street");
                // Het kader gaat heen en terug
                int[] uv = a.lokaal(a.wereld(5, 64, 13));
                // Local (5, 64, 13) goes to world coordinates and back through lokaal. The result
                // must give u=5 and v=13 again, so wereld and lokaal are inverses for this plot's
                // rotation.
                helper.assertTrue(uv[0] == 5 && uv[1] == 13, "frame round trip " + i);
                // De straat voor de kavel ligt op een as van de wijk
                BlockPos straat = a.wereld(9, 63, -3);
                // The point at v=-3 lies three blocks in front of the plot. After subtracting
                // w*1024 from x, it must be within 2 blocks of x=0 or z=0. The test therefore
                // treats ward w's two street axes as x=w*1024 and z=0.
                double sx = straat.getX() - w * 1024;
                double sz = straat.getZ();
                helper.assertTrue(Math.min(Math.abs(sx), Math.abs(sz)) <= 2.0,
                        "plot " + i + " faces its street: " + sx + "," + sz);
                // De kavels raken elkaar niet
                for (int j = i + 1; j < l.size(); j++) {
                    WijkPlan.Kavel b = l.get(j);
                    // Inclusive bounds on both sides, so two plots that only share an edge block
                    // also count as overlapping.
                    boolean over = a.minX() <= b.maxX() && b.minX() <= a.maxX()
                            && a.minZ() <= b.maxZ() && b.minZ() <= a.maxZ();
                    helper.assertTrue(!over, "plots " + i + " and " + j + " overlap");
                }
            }
        }
        // Het plein en de poort kennen geen kavel
        helper.assertTrue(WijkPlan.kavelOp(0.5, 0.5) == null, "the square is no plot");
        // A point at z -9.5 counts as the gate, and z -5.5, four blocks further in, does not.
        helper.assertTrue(WijkPlan.inPoort(0.5, 64.0, -9.5) && !WijkPlan.inPoort(0.5, 64.0, -5.5),
                "the gate is the arch, not the arrival spot");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void huizenBouwenVerbonden(GameTestHelper helper) {
        ServerLevel l = helper.getLevel();
        // straten has three entries and is indexed by i, so this loop needs HuisSoort to have no
        // more than three values.
        HuisSoort[] soorten = HuisSoort.values();
        Direction[] straten = { Direction.NORTH, Direction.EAST, Direction.WEST };
        for (int i = 0; i < soorten.length; i++) {
            // With dx = 30 + i*24, i=2 gives dx 78. Each house type gets its own frame and its own
            // street direction.
            WijkPlan.Kavel k = testKavel(helper, 30 + i * 24, straten[i]);
            Ontwerp.Uitkomst uit = Ontwerp.huis(l, k, soorten[i], i);
            // De deur: alle twee helften, aan de straatkant
            BlockState deur = l.getBlockState(uit.deur);
            // uit.deur must hold the lower half of a door, and the block above it must also be a
            // door block.
            helper.assertTrue(deur.getBlock() instanceof net.minecraft.world.level.block.DoorBlock
                    && deur.getValue(net.minecraft.world.level.block.DoorBlock.HALF) == DoubleBlockHalf.LOWER
                    && l.getBlockState(uit.deur.above()).getBlock() instanceof net.minecraft.world.level.block.DoorBlock,
                    soorten[i] + ": a two-block door");
            helper.assertTrue(deur.getValue(net.minecraft.world.level.block.DoorBlock.FACING) == straten[i],
                    soorten[i] + ": the door faces the street " + deur.getValue(net.minecraft.world.level.block.DoorBlock.FACING));
            // Geen los paaltje, geen los raamruitje
            int hekken = 0;
            int ruiten = 0;
            // Only the blocks the builder reports in uit.blokken are checked. Fences count only at
            // y=64, while panes count at any height.
            for (BlockPos p : uit.blokken) {
                BlockState s = l.getBlockState(p);
                if (s.getBlock() instanceof net.minecraft.world.level.block.FenceBlock && p.getY() == 64) {
                    hekken++;
                    // A post or pane is lone when all four of its side connections are false.
                    boolean los = !s.getValue(net.minecraft.world.level.block.FenceBlock.NORTH)
                            && !s.getValue(net.minecraft.world.level.block.FenceBlock.EAST)
                            && !s.getValue(net.minecraft.world.level.block.FenceBlock.SOUTH)
                            && !s.getValue(net.minecraft.world.level.block.FenceBlock.WEST);
                    helper.assertTrue(!los, soorten[i] + ": a lone fence post at " + p);
                }
                if (s.getBlock() instanceof net.minecraft.world.level.block.IronBarsBlock) {
                    ruiten++;
                    boolean los = !s.getValue(net.minecraft.world.level.block.IronBarsBlock.NORTH)
                            && !s.getValue(net.minecraft.world.level.block.IronBarsBlock.EAST)
                            && !s.getValue(net.minecraft.world.level.block.IronBarsBlock.SOUTH)
                            && !s.getValue(net.minecraft.world.level.block.IronBarsBlock.WEST);
                    helper.assertTrue(!los, soorten[i] + ": a lone window pane at " + p);
                }
            }
            // Minimum counts of 70 fence blocks at y=64 and 6 panes. These stop a build that
            // placed almost no fence or windows from passing the lone-block checks.
            helper.assertTrue(hekken >= 70 && ruiten >= 6,
                    soorten[i] + ": fence and windows there (" + hekken + ", " + ruiten + ")");
            // Het trofeeplankje
            helper.assertTrue(uit.trofeeen.size() >= 2
                    && !Ontwerp.trofeePlekken(k, soorten[i]).isEmpty(), soorten[i] + ": a trophy shelf");
            // De brievenbus en het losse pad naar de straat
            BlockPos post = uit.post;
            // The mailbox must be a barrel at exactly local (11, 65, 1), the position the builder
            // returned.
            helper.assertTrue(l.getBlockState(post).is(Blocks.BARREL)
                    && post.equals(k.wereld(11, 65, 1)), "the mailbox");
            // Walks u=9 from v=0 up to v0 of the house type. Position v=0 is excused from being
            // dirt path, and only v>0 needs two blocks of headroom with empty collision shapes at
            // y 64 and 65.
            for (int v = 0; v < soorten[i].v0(); v++) {
                BlockPos g = k.wereld(9, 63, v);
                // Het plein telt tot aan het wegdek
                helper.assertTrue(l.getBlockState(g).is(Blocks.DIRT_PATH)
                        || v == 0, soorten[i] + ": path at v " + v);
                if (v > 0) {
                    helper.assertTrue(l.getBlockState(g.above()).getCollisionShape(l, g.above()).isEmpty()
                            && l.getBlockState(g.above(2)).getCollisionShape(l, g.above(2)).isEmpty(),
                            soorten[i] + ": free path at v " + v);
                }
            }
            // Het binnenhuis heeft een vloer en lucht erboven
            BlockPos binnen = k.wereld(soorten[i].u0() + 2, 64, soorten[i].v0() + 2);
            helper.assertTrue(!l.getBlockState(binnen.below()).isAir() && l.getBlockState(binnen).isAir(),
                    soorten[i] + ": a floor inside");
            // En ligt binnen de huisbox
            helper.assertTrue(Ontwerp.inHuis(k, soorten[i], binnen.getX() + 0.5, binnen.getY(), binnen.getZ() + 0.5),
                    soorten[i] + ": inside the house box");
            // The frame is emptied after each house type, so the level keeps none of this build.
            wis(l, k);
        }
        // Het te-koop-bordje
        WijkPlan.Kavel k = testKavel(helper, 30, Direction.SOUTH);
        // teKoop builds on a fresh frame with a south street and must put an oak sign at uit.bord.
        Ontwerp.Uitkomst uit = Ontwerp.teKoop(l, k);
        helper.assertTrue(l.getBlockState(uit.bord).is(Blocks.OAK_SIGN), "the te koop sign");
        wis(l, k);
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void rechten(GameTestHelper helper) {
        UUID baas = UUID.randomUUID();
        UUID vriend = UUID.randomUUID();
        UUID vreemd = UUID.randomUUID();
        HuizenData.Huis h = huis(baas);
        h.vrienden.put(vriend, "Vriend");
        // With the door set to VRIENDEN, the owner and the friend may enter but the stranger may
        // not. OPEN and SLOT then widen and narrow that.
        h.deur = HuizenData.Deur.VRIENDEN;
        helper.assertTrue(Rechten.rol(h, baas) == Rechten.Rol.EIGENAAR
                && Rechten.rol(h, vriend) == Rechten.Rol.VRIEND
                && Rechten.rol(h, vreemd) == Rechten.Rol.BEZOEKER, "roles");
        helper.assertTrue(Rechten.magBinnen(h, baas) && Rechten.magBinnen(h, vriend)
                && !Rechten.magBinnen(h, vreemd), "door: friends");
        h.deur = HuizenData.Deur.OPEN;
        helper.assertTrue(Rechten.magBinnen(h, vreemd), "door: open for everybody");
        h.deur = HuizenData.Deur.SLOT;
        helper.assertTrue(Rechten.magBinnen(h, baas) && !Rechten.magBinnen(h, vriend)
                && !Rechten.magBinnen(h, vreemd), "door: locked = only the owner");
        // Inrichten is strenger dan komen
        helper.assertTrue(Rechten.magInrichten(h, baas) && !Rechten.magInrichten(h, vriend)
                && !Rechten.magInrichten(h, vreemd), "decorating: owner only");
        // With vriendenInrichten set, friends may decorate, and a stranger still may not.
        h.vriendenInrichten = true;
        helper.assertTrue(Rechten.magInrichten(h, vriend) && !Rechten.magInrichten(h, vreemd),
                "decorating: friends allowed");
        // Waar wel en niet te plaatsen
        WijkPlan.Kavel k = WijkPlan.kavel(0, 4);
        BlockPos binnen = k.wereld(10, 64, 15);
        BlockPos hek = k.wereld(0, 64, 5);
        BlockPos hoog = k.wereld(10, 83, 15);
        BlockState wol = Blocks.PINK_WOOL.defaultBlockState();
        helper.assertTrue(Rechten.plaatsen(h, k, binnen, baas, wol) == null, "owner places inside");
        helper.assertTrue(Rechten.plaatsen(h, k, binnen, vreemd, wol) != null, "a visitor can't");
        helper.assertTrue(Rechten.plaatsen(h, k, hek, baas, wol) != null, "not on the fence line");
        helper.assertTrue(Rechten.plaatsen(h, k, hoog, baas, wol) != null, "not too high");
        // The owner is refused each of a chest, sand and TNT at a spot where wool is allowed. Only
        // the block state differs.
        helper.assertTrue(Rechten.plaatsen(h, k, binnen, baas,
                Blocks.CHEST.defaultBlockState()) != null, "no containers");
        helper.assertTrue(Rechten.plaatsen(h, k, binnen, baas,
                Blocks.SAND.defaultBlockState()) != null, "no falling blocks");
        helper.assertTrue(Rechten.plaatsen(h, k, binnen, baas,
                Blocks.TNT.defaultBlockState()) != null, "no tnt");
        // A null house stands for a plot nobody owns, and placing there must be refused.
        helper.assertTrue(Rechten.plaatsen(null, k, binnen, baas, wol) != null, "nobody's plot");
        // Breken: alleen eigen deco, nooit de hut zelf
        helper.assertTrue(Rechten.breken(h, binnen, baas) != null, "the house itself never breaks");
        h.geplaatst.add(binnen.asLong());
        helper.assertTrue(Rechten.breken(h, binnen, baas) == null
                && Rechten.breken(h, binnen, vreemd) != null, "a placed block: the owner may");
        // De decolimiet
        for (int i = h.geplaatst.size(); i < h.soort.maxDeco; i++) {
            h.geplaatst.add(binnen.above(1 + i % 10).east(i / 10).asLong());
        }
        // At the limit, a new placement one block west is refused even for the owner.
        helper.assertTrue(Rechten.plaatsen(h, k, binnen.west(), baas, wol) != null, "the deco limit");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void opslaanEnLaden(GameTestHelper helper) {
        HuizenData d = new HuizenData();
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        d.wijken = 1;
        // The claim fixes plot 7 to account a with type VILLA, variant 2 and 25000 paid. A second
        // claim by the same account and a claim on plot 7 by another account must both fail.
        helper.assertTrue(d.claim(7, a, "Anna", HuisSoort.VILLA, 2, 25000L), "claim");
        helper.assertTrue(!d.claim(8, a, "Anna", HuisSoort.HUIS, 0, 0L), "one house per account");
        helper.assertTrue(!d.claim(7, b, "Bert", HuisSoort.HUIS, 0, 0L), "a taken plot");
        HuizenData.Huis h = d.huis(7);
        h.vrienden.put(b, "Bert");
        h.deur = HuizenData.Deur.SLOT;
        h.vriendenInrichten = true;
        h.geplaatst.add(BlockPos.asLong(1, 64, 2));
        h.trofeeen.add("baaskill:guhs:vr_baas_koning_klodder");
        h.rijdier = "pluimguh";
        h.huisdieren.add("klodderreus");
        d.terug.put(a, new CompoundTag());
        d.thuisUit.put(a, 1234L);
        CompoundTag item = new CompoundTag();
        item.putString("id", "minecraft:pink_wool");
        item.putInt("count", 1);
        d.bewaarVoorPost(a, item);

        // Round trip through save() and load(). Every field set above is then read back from the
        // loaded copy.
        HuizenData t = HuizenData.load(d.save());
        HuizenData.Huis g = t.huis(7);
        // huisVan must return the very same Huis object as huis(7), and sleutelVan must map the
        // account back to key 7.
        helper.assertTrue(g != null && t.huisVan(a) == g && t.sleutelVan(a) == 7, "the house comes back");
        helper.assertTrue(g.soort == HuisSoort.VILLA && g.variant == 2
                && g.deur == HuizenData.Deur.SLOT && g.vriendenInrichten
                && g.betaald == 25000L, "its settings");
        helper.assertTrue("Bert".equals(g.vrienden.get(b))
                && g.geplaatst.contains(BlockPos.asLong(1, 64, 2)), "friends + placed blocks");
        helper.assertTrue(g.trofeeen.contains("baaskill:guhs:vr_baas_koning_klodder")
                && g.rijdier.equals("pluimguh") && g.huisdieren.contains("klodderreus"),
                "trophies, mount, pets");
        helper.assertTrue(t.thuisUit.get(a) == 1234L && t.terug.containsKey(a)
                && t.postvak.get(a).size() == 1 && t.wijken == 1, "rest, way back, post box");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void nieuweWijkAlsVol(GameTestHelper helper) {
        HuizenData d = new HuizenData();
        // With wijken still at 0 there is no free plot (-1), and wijkMetPlek points at ward 0 to
        // be built.
        helper.assertTrue(d.eersteVrije() == -1 && d.wijkMetPlek() == 0,
                "no ward yet: ward 0 gets built");
        d.wijken = 1;
        // Claims go in order 0..23, and each time eersteVrije must give the lowest unclaimed key.
        for (int i = 0; i < 24; i++) {
            helper.assertTrue(d.eersteVrije() == i, "the first free plot is " + i);
            d.claim(i, UUID.randomUUID(), "x" + i, HuisSoort.HUISJE, 0, 0L);
        }
        // Once all 24 plots are taken, bezet(0) is 24 and wijkMetPlek moves on to ward 1.
        helper.assertTrue(d.eersteVrije() == -1 && d.wijkMetPlek() == 1
                && d.bezet(0) == 24, "full: the next ward");
        d.wijken = 2;
        // Plot keys run on across wards: once there are two wards, the first free key is 24, the
        // first plot of the second ward.
        helper.assertTrue(d.eersteVrije() == 24, "ward 2 plot 1");
        // Freeing plot 5 makes it the lowest free key again, ahead of 24.
        d.geefOp(5);
        helper.assertTrue(d.eersteVrije() == 5, "a sold plot is free again");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void opruimenZonderDupes(GameTestHelper helper) {
        // Een deur is twee blokken maar één item: hij mag niet twee keer in de brievenbus.
        ServerLevel l = helper.getLevel();
        WijkPlan.Kavel k = testKavel(helper, 30, Direction.NORTH);
        // A real house is built first, so cleanup runs next to house blocks that were never
        // recorded.
        Ontwerp.huis(l, k, HuisSoort.HUISJE, 0);

        HuizenData d = new HuizenData();
        UUID baas = UUID.randomUUID();
        HuizenData.Huis h = huis(baas);
        BlockPos wol = k.wereld(15, 64, 3);
        BlockPos deur = k.wereld(3, 64, 3);
        l.setBlock(wol, Blocks.PINK_WOOL.defaultBlockState(), 3);
        BlockState d0 = Blocks.OAK_DOOR.defaultBlockState();
        l.setBlock(deur, d0.setValue(net.minecraft.world.level.block.DoorBlock.HALF,
                DoubleBlockHalf.LOWER), 3);
        l.setBlock(deur.above(), d0.setValue(net.minecraft.world.level.block.DoorBlock.HALF,
                DoubleBlockHalf.UPPER), 3);
        // Onthouden: wol, deur onder, deur boven en een blok dat er niet meer is
        h.geplaatst.add(wol.asLong());
        h.geplaatst.add(deur.asLong());
        h.geplaatst.add(deur.above().asLong());
        // This position is recorded, but no block was placed there by this test.
        h.geplaatst.add(k.wereld(9, 65, 2).asLong()); // al weg

        // ruimOp returns how many items went to the owner's post box. Here that must be 2: the
        // wool and one door for both halves. The recorded spot with nothing on it adds nothing.
        // Both door halves must still be gone from the world, and geplaatst must be emptied.
        int n = Kwartier.ruimOp(l, d, h);
        helper.assertTrue(n == 2 && d.postvak.get(baas).size() == 2,
                "wool + one door in the post box, not two: " + n);
        helper.assertTrue(l.getBlockState(wol).isAir() && l.getBlockState(deur).isAir()
                && l.getBlockState(deur.above()).isAir(), "taken out of the world");
        helper.assertTrue(h.geplaatst.isEmpty(), "nothing left to remember");
        // En nog een keer opruimen: niets om, geen nieuwe postjes
        helper.assertTrue(Kwartier.ruimOp(l, d, h) == 0 && d.postvak.get(baas).size() == 2,
                "clearing twice gives nothing extra");
        wis(l, k);
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void rustXpThuis(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        // The rest pool is the long "rust" in the player's "huizen" extra data. It is set to 0 so
        // the amount added next can be measured.
        Spelers.data(p).extra("huizen").putLong("rust", 0L);
        // 10 uur thuis vult de rustpot
        long erbij = RustXp.geef(p, 10.0);
        helper.assertTrue(erbij > 0 && RustXp.pot(p) == erbij, "10 hours home: a rested pool " + erbij);
        // De pot komt niet boven het plafond
        long max = RustXp.max(p);
        // An amount far beyond the cap must leave the pool exactly at RustXp.max.
        RustXp.geef(p, 10000.0);
        helper.assertTrue(RustXp.pot(p) == max, "capped at 1.5 levels");
        // Rust trekt: dubbele xp, en de pot krimpt met wat kwam
        long voor = Spelers.data(p).generiekXp;
        long pot = RustXp.pot(p);
        // With a full pool, a gain of 10 must bring at least 20 into generiekXp and lower the pool
        // by at least 10.
        Spelers.geefXp(p, 10L, "test", null);
        long kreeg = Spelers.data(p).generiekXp - voor;
        helper.assertTrue(kreeg >= 20 && RustXp.pot(p) <= pot - 10,
                "rested: double xp, taken from the pool (" + kreeg + ")");
        // Zonder rust: gewone xp
        Spelers.data(p).extra("huizen").putLong("rust", 0L);
        voor = Spelers.data(p).generiekXp;
        Spelers.geefXp(p, 10L, "test", null);
        helper.assertTrue(Spelers.data(p).generiekXp - voor < 20, "not rested: normal xp");
        helper.succeed();
    }
}
