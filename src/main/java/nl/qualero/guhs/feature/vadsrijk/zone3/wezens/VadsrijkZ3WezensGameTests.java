/*
 * Game tests for zone 3 creatures, grouped under one batch and sharing a 9 by 9 moss floor. One
 * test builds every registered kind at level 42, defeats it and checks that it is removed later.
 * Another rolls the elite and contract loot tables and checks the base types. Another checks a
 * contract elite's owner-only damage and defeat listener. Another checks the dark-ground damage
 * factor and the light test in Lantaarnlicht. The last checks the spawner plan per layer and calls
 * the floor-finding method of Spawners through reflection.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.wezens;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners;
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.loot.Z3Loot;
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.mob.Z3Wezen;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/** Zone 3 wezens: ze spawnen en verdwijnen, en hun loot klopt. */
public class VadsrijkZ3WezensGameTests {
    /**
     * One batch name for all five tests, so they are scheduled together.
     */
    private static final String BATCH = "vadsrijk_z3wezens";

    /** Een effen vloer van mos, 9 bij 9, op hoogte y. */
    private static void vloer(GameTestHelper helper, int y) {
        // Positions are relative to the test structure and setBlock maps them to the world, so x
        // and z 0..8 cover the spots used later: (4,y,4), (1,2,1) and (7,2,7).
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                helper.setBlock(new BlockPos(x, y, z), Blocks.MOSS_BLOCK.defaultBlockState());
            }
        }
    }

    /** Alle soorten spawnen, verslaan en kijken of ze verdwijnen. */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void alleWezensSpawnenEnVerdwijnen(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        vloer(helper, 1);
        ServerPlayer p = GuhMockPlayer.of(helper);
        // One block above the floor at y=1, centred on x and z, so the creature stands on the
        // moss.
        Vec3 pos = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(4, 2, 4)));
        List<Z3Wezen> alle = new ArrayList<>();
        // The keys are copied into a new list so the ADDS kinds can be appended without changing
        // the registry map; the count of 14 is checked before they are added.
        List<String> namen = new ArrayList<>(Z3WezensRegistry.SOORTEN.keySet());
        helper.assertTrue(namen.size() == 14, "14 kinds, got " + namen.size());
        namen.addAll(Z3WezensRegistry.ADDS.keySet());
        for (String soort : namen) {
            // The 42 is the level, which the next assertion checks through mobLevel().
            Entity e = Z3WezensCommando.maak(sl, soort, pos, 0, 42, false, EnumSet.noneOf(Affix.class));
            helper.assertTrue(e instanceof Z3Wezen, "made " + soort);
            Z3Wezen w = (Z3Wezen) e;
            // A maximum above 150 shows the health was scaled to level 42 and did not stay at a
            // low default.
            helper.assertTrue(w.mobLevel() == 42 && w.maxVads() > 150,
                    soort + ": level 42 with real Vads, got " + w.maxVads());
            helper.assertTrue(w.element() == w.standaardElement(), soort + ": its element");
            // Only the regular kinds must have loot tables; ADDS kinds skip this check but are
            // still defeated below.
            if (Z3WezensRegistry.SOORTEN.containsKey(soort)) {
                helper.assertTrue(LootTabellen.van(w.lootTabel()) != null, soort + ": loot table");
                helper.assertTrue(LootTabellen.van(w.lootTabel() + "_elite") != null, soort + ": elite table");
            }
            w.zetHouding(0);
            // Dealing one more than the current vads means a single hit must be enough to defeat
            // the creature.
            w.krijgSchade(w.vads() + 1, p);
            helper.assertTrue(w.geplofd(), soort + ": defeated");
            alle.add(w);
        }
        // geplofd() holds right after the hit, but removal comes later, so the check runs 10 ticks
        // on, well within the 200-tick timeout.
        helper.runAfterDelay(10, () -> {  //even wachten: dat ze écht weg zijn
            for (Z3Wezen w : alle) helper.assertTrue(w.isRemoved(), w.naam() + " vanished");
            helper.succeed();
        });
    }

    /** De tabellen geven echte stukken en elites laten genoeg vallen. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void lootKlopt(GameTestHelper helper) {
        // A fixed seed makes every roll repeatable, so the count threshold checked below gives the
        // same result on every run.
        RandomSource r = RandomSource.create(330);
        int items = 0, sieraden = 0;
        //elk wezen moet als elite loot laten vallen:
        for (String soort : Z3WezensRegistry.SOORTEN.keySet()) {
            // The table id here is "z3wezens:" plus the kind plus "_elite", matching the
            // lootTabel() + "_elite" lookup in the first test.
            LootTabel e = LootTabellen.van("z3wezens:" + soort + "_elite");
            // Twenty rolls per kind at level 45; with 14 kinds that is 280 rolls, which must yield
            // more than 60 items in total.
            for (int i = 0; i < 20; i++) {
                LootTabel.Resultaat res = e.rol(45, r);
                helper.assertTrue(res.munten() > 0, "coins");
                for (ItemStack s : res.items()) {
                    Uitrusting u = Rollen.van(s);
                    // Each stack must read back as rolled equipment with a known base type and the
                    // exact level it was rolled at.
                    helper.assertTrue(u != null && BasisTypes.van(u.type()) != null && u.level() == 45,
                            "a rolled piece of " + soort);
                    items++;
                }
            }
        }
        //Elk basistype hoort bij een bestaand item:
        for (String id : Z3Loot.STUKKEN.keySet()) {
            BasisType t = BasisTypes.van(id);
            helper.assertTrue(t != null, "base type " + id);
            helper.assertTrue(BuiltInRegistries.ITEM.getOptional(Identifier.parse(t.itemId())).isPresent(),
                    "item " + t.itemId());
            // Jewellery is counted over all Z3Loot base types, and exactly 3 are expected.
            if (t.slot().sieraad()) sieraden++;
        }
        helper.assertTrue(sieraden == 3, "3 jewellery pieces");
        helper.assertTrue(items > 60, "elites drop plenty, got " + items);
        for (String id : Z3Contracten.IDS) {
            LootTabel t = LootTabellen.van("z3wezens:contract_" + id);
            // Each contract table rolled at level 48 must give at least two items in a single
            // roll.
            helper.assertTrue(t != null && t.rol(48, r).items().size() >= 2, "contract table " + id);
            helper.assertTrue(!Z3Contracten.trofee(id).isEmpty(), "trophy " + id);
        }
        helper.assertTrue(Z3Contracten.IDS.size() == 8, "8 contract targets");
        helper.succeed();
    }

    /** Een contractelite: alleen zijn eigen speler kan hem raken, en zijn nederlaag wordt gemeld. */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 100)
    public static void contractElite(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        vloer(helper, 1);
        ServerPlayer eigen = GuhMockPlayer.of(helper);
        ServerPlayer ander = GuhMockPlayer.of(helper);
        Z3Contracten.Doelwit d = Z3Contracten.DOELWITTEN.get("ouwe_rotkeiler");
        // Only the first mock player's UUID is passed as owner, which the voor checks below rely
        // on.
        Z3Wezen w = Z3Contracten.maak(sl, d, helper.absolutePos(new BlockPos(4, 2, 4)), List.of(eigen.getUUID()));
        helper.assertTrue(w != null && w.elite() && "ouwe_rotkeiler".equals(w.contract()), "made the contract elite");
        helper.assertTrue(w.affixen().contains(nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix.SNEL)
                && w.affixen().contains(nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix.GLOEIEND), "its fixed affixes");
        helper.assertTrue(w.hasCustomName(), "named");
        // A normal creature at the same level 48 serves as the health baseline and is discarded
        // right after the comparison.
        Z3Wezen gewoon = (Z3Wezen) Z3WezensCommando.maak(sl, "rotzwijn", Vec3.atBottomCenterOf(
                helper.absolutePos(new BlockPos(1, 2, 1))), 0, 48, false, EnumSet.noneOf(Affix.class));
        // The elite must have more than 5.5 times the baseline's maximum; with a baseline of 200,
        // it needs over 1100.
        helper.assertTrue(w.maxVads() > gewoon.maxVads() * 5.5,
                "~6x health: " + w.maxVads() + " vs " + gewoon.maxVads());
        gewoon.discard();
        helper.assertTrue(w.voor(eigen) && !w.voor(ander), "only for its own player");
        double voor = w.vads();  //een andere speler mag 'm niet raken:
        // 500 damage from the non-owner must leave vads exactly unchanged, so the comparison uses
        // ==.
        Schade.doe(new Schade.Klap(ander, w, 500, Element.GEEN, Schade.Soort.MELEE, false, "test"));
        helper.assertTrue(w.vads() == voor, "another player's hit does nothing");
        Schade.doe(new Schade.Klap(eigen, w, 500, Element.GEEN, Schade.Soort.MELEE, false, "test"));
        helper.assertTrue(w.vads() < voor, "its own player's hit counts");
        List<String> gemeld = new ArrayList<>(); //dat hij is afgevinkt
        // The listener is added just before the killing hit and removed right after it, so it does
        // not stay in the shared static list for other tests.
        BiConsumer<ServerPlayer, String> h = (p, id) -> gemeld.add(id);
        Z3Contracten.VERSLAGEN.add(h);
        w.krijgSchade(w.vads() + 1, eigen);
        Z3Contracten.VERSLAGEN.remove(h);
        helper.assertTrue(w.geplofd() && gemeld.contains("ouwe_rotkeiler"), "defeated, the board is told");
        helper.succeed();
    }

    /** Op donkere grond krijgt een wezen de helft van de schade; een froglight geeft licht. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void lantaarnlicht(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        vloer(helper, 1);
        ServerPlayer p = GuhMockPlayer.of(helper);
        Vec3 pos = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(4, 2, 4)));
        // Same kind and level, two blocks apart, so any difference in damage taken comes only from
        // the zetDonker flag.
        Z3Wezen a = (Z3Wezen) Z3WezensCommando.maak(sl, "wortelschim", pos, 0, 47, false, EnumSet.noneOf(Affix.class));
        Z3Wezen b = (Z3Wezen) Z3WezensCommando.maak(sl, "wortelschim", pos.add(2, 0, 0), 0, 47, false, EnumSet.noneOf(Affix.class));
        a.zetDonker(true);   //a staat op donkere grond, b in het licht
        b.zetDonker(false);
        double va = a.vads(), vb = b.vads();
        Schade.doe(new Schade.Klap(p, a, 100, Element.GEEN, Schade.Soort.MELEE, false, "test"));
        Schade.doe(new Schade.Klap(p, b, 100, Element.GEEN, Schade.Soort.MELEE, false, "test"));
        double da = va - a.vads(), db = vb - b.vads();
        // The dark creature must lose DONKER_FACTOR times the lit one's loss, give or take 2% of
        // the lit loss; with db = 80, da must fall between 38.4 and 41.6.
        helper.assertTrue(db > 0 && Math.abs(da - db * Lantaarnlicht.DONKER_FACTOR) < db * 0.02,
                "dark = half: " + da + " vs " + db);
        BlockPos licht = helper.absolutePos(new BlockPos(7, 2, 7));
        // The froglight goes at relative (7,2,7), the same spot as licht; the light check below is
        // made at the centre of the block above it.
        helper.setBlock(new BlockPos(7, 2, 7), Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState());
        helper.runAfterDelay(5, () -> {  //even wachten zodat het licht is bijgewerkt
            // inLicht tries block light at or above BLOK_LICHT first, so the froglight's glow
            // alone should pass without any carried lantern.
            helper.assertTrue(Lantaarnlicht.inLicht(sl, Vec3.atCenterOf(licht.above())), "a froglight is light");
            // Forty blocks above the floor corner is out of the froglight's reach and more than
            // STRAAL of 12 blocks from anything on the floor, so neither the block-light check nor
            // the player check should hit.
            helper.assertTrue(!Lantaarnlicht.inLicht(sl, Vec3.atCenterOf(helper.absolutePos(new BlockPos(0, 2, 0)))
                    .add(0, 40, 0)), "high in the air, far from light = dark");
            a.discard();
            b.discard();
            helper.succeed();
        });
    }

    /** Het spawn-plan: een begrensd aantal wezens per laag, spawners binnen hun laag en weg van paden,
     * en het zoeken van een vloer binnen een hoogtebereik. */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void spawnersPerLaag(GameTestHelper helper) {
        LogUtils.getLogger().info(
                "[z3wezens] spawner plan (max alive per layer): {} ({} spawners, world plekken: {})",
                Z3WezensSpawners.MAX_PER_GEBIED, Z3WezensSpawners.ALLE.size(), Z3WezensPlekken.wereldBekend());
        // The upper bound is shared by all layers, while the lower bound depends on the layer.
        int opp = 105; //bovengrens voor het aantal levende wezens per laag
        for (Z3WezensPlekken.Laag l : Z3WezensPlekken.LAGEN) {
            int max = Z3WezensSpawners.MAX_PER_GEBIED.getOrDefault(l.id(), 0);
            // The two named layers may have as few as 25 alive at once; every other layer needs at
            // least 55.
            int min = l.id().equals("takkenbanen") || l.id().equals("schorsstad") ? 25 : 55;
            helper.assertTrue(max >= min && max <= opp, l.id() + ": max alive " + max);
        }
        for (Spawners.Spawner s : Z3WezensSpawners.ALLE) {
            helper.assertTrue(Spawners.van(s.id()) != null, "registered " + s.id());
            helper.assertTrue(s.grot(), "layer (cave) mode: " + s.id());
            Z3WezensPlekken.Laag l = Z3WezensSpawners.laagVan(s);
            helper.assertTrue(l != null, "a layer: " + s.id());
            // No spawner id may contain a contract id, so contract targets only appear through
            // Z3Contracten.
            for (String c : Z3Contracten.IDS) helper.assertTrue(!s.id().contains(c), "no contract target in a spawner: " + s.id());
            if (s.id().contains("leider_") || s.id().contains("steiger")) continue;  //deze vallen buiten de laag-controles
            // A margin of 15 blocks either side of the layer's height range is allowed.
            helper.assertTrue(s.minY() >= l.minY() - 15 && s.maxY() <= l.maxY() + 15, "inside its layer's heights: " + s.id());
            double pad = Z3WezensPlekken.padAfstand(s.centrum().getX(), s.centrum().getZ(), s.minY(), s.maxY());
            // The path distance must be at least the spawner radius plus 5, minus 0.01 for
            // rounding; a radius of 10 needs at least 14.99.
            helper.assertTrue(pad >= s.straal() + 5.0 - 0.01, "5 from paths: " + s.id() + " (" + pad + ")");
            // The safe-spot check is done at the spawner centre, at the midpoint of its height
            // range.
            helper.assertTrue(!Z3WezensPlekken.veilig(s.centrum().getX(), (s.minY() + s.maxY()) / 2.0, s.centrum().getZ(), 0),
                    "not in a safe spot: " + s.id());
        }
        //Twee vloeren boven elkaar: de vloer-zoeker moet de vloer binnen het gevraagde bereik vinden.
        vloer(helper, 1);
        vloer(helper, 8);
        // The column at (4,4) is cleared from y=2 to 16 except y=8, leaving solid moss only at y=1
        // and y=8 there.
        for (int y = 2; y <= 16; y++) if (y != 8) helper.setBlock(new BlockPos(4, y, 4), Blocks.AIR.defaultBlockState());
        BlockPos c = helper.absolutePos(new BlockPos(4, 4, 4));
        // absolute hoogte net boven de onderste vloer
        int laag = helper.absolutePos(new BlockPos(0, 2, 0)).getY();
        // Here laag is the absolute y just above the lower floor, so the range laag-1..laag+4
        // contains the lower standing spot but not the upper one at laag+7.
        Spawners.Spawner sp = new Spawners.Spawner("z3wezens:test_laag", c, 3,
                Z3WezensRegistry.ROTZWIJN, 1, 20, 44, 44, null, 0).grot(laag - 1, laag + 4);
        try {
            // The method is looked up by name with setAccessible, so renaming vloer or changing
            // its parameters in Spawners breaks this test only at run time.
            Method vloer = Spawners.class.getDeclaredMethod("vloer",
                    ServerLevel.class, int.class, int.class, int.class, int.class);
            vloer.setAccessible(true);
            // A null receiver works because vloer is static; the expected result is the standing
            // height above the floor inside the given range.
            int y = (int) vloer.invoke(null, helper.getLevel(), c.getX(), c.getZ(), sp.minY(), sp.maxY());
            helper.assertTrue(y == laag, "the floor inside the range (lower floor " + laag + "), got " + y);
            int boven = (int) vloer.invoke(null, helper.getLevel(), c.getX(), c.getZ(), laag + 2, laag + 12);
            helper.assertTrue(boven == laag + 7, "the upper floor for the upper range, got " + boven);
        } catch (ReflectiveOperationException e) {
            // Checked reflection errors are rethrown unchecked so the test fails with the cause.
            throw new IllegalStateException(e);
        }
        helper.succeed();
    }
}
