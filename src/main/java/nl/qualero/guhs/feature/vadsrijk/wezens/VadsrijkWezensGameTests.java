/*
 * Game tests that run the wezens content in a real server level: they build small stone caves,
 * spawn mobs through the spawners and check floor placement, level range, caps and respawn timing,
 * and they check the loot tables, base types and set pieces for consistency. Each test uses the
 * GameTestHelper for positions and assertions, and GuhMockPlayer where a player is needed as
 * damage source or wearer. Spawners keeps state across tests, including VEILIGE_PLEKKEN, so the
 * spawner test clears it at the start and end and removes its safe spot again in a finally block.
 */
package nl.qualero.guhs.feature.vadsrijk.wezens;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klasse;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.wezens.loot.SetBonussen;
import nl.qualero.guhs.feature.vadsrijk.wezens.mob.Klodders;
import nl.qualero.guhs.feature.vadsrijk.wezens.mob.RijkWezen;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * De wezenlaag in het echt. Twee batches: {@code vadsrijk_wezens} voor de
 * moederplof, de loot-tabellen en de setstukken, {@code
 * vadsrijk_wezens_leven} voor de grot-spawner, spawner-caps en de veilige straal.
 */
public class VadsrijkWezensGameTests {
    private static final String BATCH = "vadsrijk_wezens";
    private static final String BATCH_LEVEN = "vadsrijk_wezens_leven";

    /**
     * Builds a 5x5 stone floor at relative y=1 and a roof at y=5, leaving air at y=2 to 4, then
     * expects the cave spawner to place its mob at y=2, directly on the floor, rather than under
     * the roof.
     */
    @GuhTest(template = "empty", batch = "vadsrijk_wezens_leven")
    public static void grotSpawnerVindtDeVloer(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        // Een grot: vloer en plafond van steen
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE.defaultBlockState());
                helper.setBlock(new BlockPos(x, 5, z), Blocks.STONE.defaultBlockState());
            }
        }
        // The centre at relative y=3 sits between floor and roof; absolutePos converts to world
        // coordinates, which the spawner works in.
        BlockPos midden = helper.absolutePos(new BlockPos(2, 3, 2));
        Spawners.Spawner s = new Spawners.Spawner("wezens:test_grot", midden, 1,
                WezensRegistry.KNAAG, 3, 100, 12, 14, Element.GEEN, 0.0);
        // spawn may return null when no spot is found, hence the null check before any field is
        // read.
        VadsrijkMob m = WezensSpawners.spawn(sl, WezensSpawners.grot(s));
        helper.assertTrue(m != null, "spawned");
        // De mob staat op de vloer, niet op het plafond
        helper.assertTrue(m.getBlockY()
                        == helper.absolutePos(new BlockPos(2, 2, 2)).getY(),
                "on the cave floor, not the roof: y=" + m.getBlockY());
        // The mob's level must fall in 12 to 14 inclusive, matching the bounds given to the
        // spawner above.
        helper.assertTrue(m.mobLevel() >= 12 && m.mobLevel() <= 14, "level in range");
        helper.assertTrue("wezens:test_grot".equals(m.spawner), "spawner id");
        // Discarded so the mob does not linger in the shared test level.
        m.discard();
        helper.succeed();
    }


    /**
     * The 300-tick timeout leaves room for the 230-tick delay below plus the setup ticks.
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 300)
    public static void moederklodderPloftEnSplitst(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        ServerPlayer p = GuhMockPlayer.of(helper);
        // The bottom centre of the block at relative (2,2,2), so the mother stands on the block
        // below.
        Vec3 pos = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2, 2, 2)));
        // Een moeder is altijd elite
        RijkWezen m = Klodders.maak(sl,
                (EntityType) WezensRegistry.MOEDERKLODDER.get(),
                pos, 4, false);
        // Checks both the elite flag and its visible marker on a freshly made mother.
        helper.assertTrue(m != null && m.elite() && m.eliteZichtbaar(), "always elite");

        // Damage one above the current vads is enough to empty it, yet the mother must pop
        // (geplofd) and stay alive instead of dying.
        m.krijgSchade(m.vads() + 1.0, p);
        helper.assertTrue(m.geplofd() && m.isAlive(), "plof, not dead");
        // Searches a box 4 blocks around the spawn point and keeps only entities whose kloddertje
        // test is true, so the mother itself is not counted.
        List<Klodders.Klodder> kleintjes = sl.getEntitiesOfClass(Klodders.Klodder.class,
                new AABB(pos, pos).inflate(4.0), Klodders.Klodder::kloddertje);
        helper.assertTrue(kleintjes.size() == 3, "three kloddertjes, got " + kleintjes.size());
        // De kloddertjes zelf zijn nog niet geplofd
        helper.assertTrue(kleintjes.stream().noneMatch(VadsrijkMob::geplofd), "the kloddertjes are still ontvadst");
        // The kloddertjes are removed so they do not affect the wait for the mother to vanish.
        kleintjes.forEach(Entity::discard);

        // Na de plof hupt de moeder weg en verdwijnt
        helper.runAfterDelay(230, () -> {
            // Runs 230 ticks later; by then the mother must have been removed from the level, not
            // merely be standing elsewhere.
            helper.assertTrue(m.isRemoved(), "hopped away and vanished");
            helper.succeed();
        });
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void lootTabellenGeldig(GameTestHelper helper) {
        // A fixed seed of 110 makes the twenty rolls per species reproducible between runs.
        RandomSource r = RandomSource.create(110L);
        int items = 0;
        // Elke soort behalve het kloddertje heeft een gewone en een elite-tabel
        for (String soort : WezensRegistry.SOORTEN.keySet()) {
            // The kloddertje is skipped because no tables are expected for it.
            if (soort.equals("kloddertje")) continue;
            LootTabel t = LootTabellen.van("wezens:" + soort);
            LootTabel e = LootTabellen.van("wezens:" + soort + "_elite");
            helper.assertTrue(t != null && e != null, "tables of " + soort);
            for (int i = 0; i < 20; i++) {
                // Rolls the elite table at level 10; every roll must yield coins, and every item
                // stack must parse back to an Uitrusting.
                LootTabel.Resultaat res = e.rol(10, r);
                helper.assertTrue(res.munten() > 0, "coins");
                for (ItemStack s : res.items()) {
                    // Elk gerold stuk is een geldige Uitrusting met een
                    // geldig basistype op het gerolde level
                    Uitrusting u = Rollen.van(s);
                    // The parsed piece must have a known base type and carry the level it was
                    // rolled at, here 10.
                    helper.assertTrue(u != null && BasisTypes.van(u.type()) != null && u.level() == 10,
                            "a rolled piece of " + soort);
                    items++;
                }
            }
        }
        // Elites laten genoeg vallen
        helper.assertTrue(items > 20, "elites drop plenty, got " + items);

        helper.succeed();
    }

    /**
     * Alle regels van alle tabellen wijzen naar een bekend basistype, en elk
     * basistype naar een bestaand item.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void alleTabellenEnWapensKloppen(GameTestHelper helper) {
        // Counts every rule over all tables, so the final check proves the tables are not nearly
        // empty.
        int regels = 0;
        for (Map.Entry<String, LootTabel> e : LootTabellen.alle().entrySet()) {
            for (LootTabel.Regel g : e.getValue().regels()) {
                helper.assertTrue(BasisTypes.van(g.basisType()) != null,
                        "table " + e.getKey() + ": unknown base type " + g.basisType());
                regels++;
            }
        }
        // De baastabellen van de economie bestaan ook
        helper.assertTrue(LootTabellen.van("economie:baas_koning_klodder") != null
                && LootTabellen.van("economie:zone1") != null, "economie boss tables");
        for (BasisType t : BasisTypes.alle()) {
            // getOptional returns empty when no item is registered under the id, which the
            // assertion reports together with the base type.
            Optional<Item> item = BuiltInRegistries.ITEM.getOptional(Identifier.parse(t.itemId()));
            helper.assertTrue(item.isPresent(),
                    "item of base type " + t.id() + ": " + t.itemId());
            // Een wapen moet in een wapensoort van zijn klasse passen
            if (t.slot() == Slot.WAPEN) {
                // A weapon base type must name an existing class whose weapon kinds include the
                // type's own kind.
                Klasse k = Klassen.van(t.klasse());
                helper.assertTrue(k != null && k.wapenSoorten().contains(t.soort()),
                        "weapon " + t.id() + " (" + t.soort() + ") fits class " + t.klasse());
            }
        }
        // De tabellen zijn niet leeg
        helper.assertTrue(regels > 100, "tables have entries: " + regels);
        helper.succeed();
    }

    /** Setstukken tellen per set; een vreemd stuk telt voor zijn eigen set. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void setStukkenTellen(GameTestHelper helper) {
        // A mock player is needed because set pieces are counted from what an entity wears.
        ServerPlayer p = GuhMockPlayer.of(helper);
        EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET};
        // A fixed seed of 4 keeps the rolled pieces reproducible.
        RandomSource r = RandomSource.create(4L);
        for (int i = 0; i < 4; i++) {
            // Piece i of the klodder set is rolled at level 3 and common rarity and put in
            // slots[i], so the four pieces fill head, chest, legs and feet in that order.
            ItemStack s = Rollen.stack(Rollen.rol(
                    BasisTypes.van(SetBonussen.KLODDERSET.get(i)), 3, Zeldzaamheid.GEWOON, r));
            helper.assertTrue(!s.isEmpty(), "item of " + SetBonussen.KLODDERSET.get(i));
            p.setItemSlot(slots[i], s);
        }
        // With all four pieces worn the count is 4, and the set's stat part gives BEHENDIGHEID
        // exactly 4.
        helper.assertTrue(SetBonussen.stukken(p, "klodder") == 4, "4 pieces");
        helper.assertTrue(SetBonussen.stats(p).get(Stat.BEHENDIGHEID) == 4,
                "stat part");
        // Een stuk van een andere set op het hoofd
        p.setItemSlot(EquipmentSlot.HEAD,
                Rollen.stack(Rollen.rol(BasisTypes.van("zwamhoed"), 3, Zeldzaamheid.GEWOON, r)));
        // Swapping the head for a zwamhoed leaves 3 klodder pieces and adds 1 to the zwam set.
        helper.assertTrue(SetBonussen.stukken(p, "klodder") == 3
                && SetBonussen.stukken(p, "zwam") == 1, "3 + 1");
        // De set bestaat uit vier verschillende stukken
        helper.assertTrue(Set.copyOf(SetBonussen.KLODDERSET).size() == 4, "4 distinct");
        helper.succeed();
    }

    /**
     * Spawner-caps, de area-cap, de veilige straal en de vloertest in een echte
     * wereld, plus een controle op het spawnerplan.
     */
    @GuhTest(template = "empty", batch = BATCH_LEVEN, timeoutTicks = 200)
    public static void spawnerCapsEnVeiligeStraal(GameTestHelper helper) {
        // A 9x9 cave with its floor at relative y=1 and its roof at y=6.
        ServerLevel sl = helper.getLevel();
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE.defaultBlockState());
                helper.setBlock(new BlockPos(x, 6, z), Blocks.STONE.defaultBlockState());
            }
        }
        // The centre is at relative y=2, directly above the floor, so a mob on the floor has
        // exactly this Y.
        BlockPos midden = helper.absolutePos(new BlockPos(4, 2, 4));
        // A klodder spawner made into a cave spawner with a band from three blocks below to two
        // blocks above the centre.
        Spawners.Spawner s = new Spawners.Spawner("wezens:test_caps", midden, 3,
                WezensRegistry.KLODDER, 3, 100, 1, 2, Element.WATER, 0.0)
                .grot(midden.getY() - 3, midden.getY() + 2);
        // Clears the shared spawner state so earlier runs cannot affect the respawn timing tested
        // here.
        Spawners.vergeetToestand();

        // Een verse spawner vult zich in één stap
        long nu = sl.getGameTime();
        // Stepping with 0 as the third argument and an area cap of 100 must spawn all three at
        // once.
        int n = Spawners.stap(sl, s, 0, nu, 100);
        helper.assertTrue(n == 3, "a fresh spawner fills up at once: " + n);
        // Collects the mobs by spawner id within 8 blocks of the centre, to compare against
        // Spawners.levend.
        List<VadsrijkMob> mobs = sl.getEntitiesOfClass(VadsrijkMob.class,
                new AABB(midden).inflate(8.0), m -> "wezens:test_caps".equals(m.spawner));
        helper.assertTrue(mobs.size() == 3 && Spawners.levend(sl, s) == 3, "3 alive: " + mobs.size());
        helper.assertTrue(mobs.stream().allMatch(m -> m.getBlockY() == midden.getY()), "all on the floor");

        // Vol is vol: geen stap er bovenop
        helper.assertTrue(Spawners.stap(sl, s, 3, nu + 20, 100) == 0, "never over the max");

        // Eén verslagen: hij komt pas terug na de respawntijd
        mobs.get(0).discard();
        // After one mob is discarded, steps at nu+40 and nu+60 spawn nothing; only the step at
        // nu+160 brings one back.
        helper.assertTrue(Spawners.stap(sl, s, 2, nu + 40, 100) == 0, "a beaten one waits for its respawn time");
        helper.assertTrue(Spawners.stap(sl, s, 2, nu + 60, 100) == 0, "still waiting");
        helper.assertTrue(Spawners.stap(sl, s, 2, nu + 160, 100) == 1, "back after the respawn time");

        // Area-cap is hard over mogelijke spawners heen
        Spawners.Spawner s2 = new Spawners.Spawner("wezens:test_caps2", midden, 3,
                WezensRegistry.KLODDER, 4, 100, 1, 2, Element.WATER, 0.0)
                .grot(midden.getY() - 3, midden.getY() + 2);
        // s2 could hold 4 mobs, but with an area cap of 1 the step spawns only one.
        helper.assertTrue(Spawners.stap(sl, s2, 0, nu, 1) == 1, "the area cap allows only 1");

        // Veilige straal: rond een veilige plek spawnt niets
        Spawners.VEILIGE_PLEKKEN.add(midden);
        // The finally block removes the centre from the shared VEILIGE_PLEKKEN even if an
        // assertion fails; otherwise later spawns near it would keep failing.
        try {
            for (int i = 0; i < 20; i++) {
                // Twenty attempts, because a single failed spawn would not prove the safe radius
                // blocks every attempt.
                helper.assertTrue(Spawners.spawn(sl, s) == null, "nothing within the safe radius of a campfire");
            }
        } finally {
            Spawners.VEILIGE_PLEKKEN.remove(midden);
        }

        // De "niet in bladeren"-guard tegen echte blokken
        helper.assertTrue(Spawners.slechteVloer(Blocks.RED_MUSHROOM_BLOCK.defaultBlockState())
                && Spawners.slechteVloer(Blocks.OAK_LEAVES.defaultBlockState())
                && !Spawners.slechteVloer(Blocks.GRASS_BLOCK.defaultBlockState())
                && !Spawners.slechteVloer(Blocks.DIRT_PATH.defaultBlockState()), "ground test");

        // Removes every remaining mob near the centre and clears the spawner state again, so later
        // tests start clean.
        sl.getEntitiesOfClass(VadsrijkMob.class, new AABB(midden).inflate(8.0)).forEach(Entity::discard);
        Spawners.vergeetToestand();

        // Het spawnerplan: de som van de maxima per area
        Map<String, Integer> plan = WezensSpawners.PLAN;
        // Logs the plan map together with the counts of surface and floor-search spawners, for
        // inspection alongside the density checks.
        LogUtils.getLogger().info("[leven] spawner plan (sum of maxima per area): {} ({} surface + {} floor-search spawners)",
                plan, WezensSpawners.aantalOppervlak(), WezensSpawners.aantalVloer());
        // Each area's sum of spawner maxima must reach a minimum: 160 for klodderweide, 170 for
        // sporenwoud, 160 for druipgrotten.
        helper.assertTrue(plan.getOrDefault("klodderweide", 0) >= 160, "klodderweide dense: " + plan);
        helper.assertTrue(plan.getOrDefault("sporenwoud", 0) >= 170, "sporenwoud dense: " + plan);
        helper.assertTrue(plan.getOrDefault("druipgrotten", 0) >= 160, "druipgrotten dense: " + plan);
        // Tempel en ring samen vormen het pad naar de zwamtempel
        helper.assertTrue(plan.getOrDefault("zwamtempel", 0) + plan.getOrDefault("ring", 0) >= 22,
                "temple path: " + plan);
        // Only reached when every check above has passed.
        helper.succeed();
    }

}
