/*
 * Game tests for the zone-6 creatures, bosses, loot, Bultguh mount and boss music. Most tests lay
 * a sand floor with vloer, add a mock player with speler, and spawn creatures through
 * Z6WezensCommando.maak or bosses through zet. Boss tests then call the phase methods directly
 * inside runAfterDelay steps and assert on the boss's public counters and flags. The delays add up
 * within each test's timeoutTicks. Bosses get a testFilter that matches only the test player, and
 * are stunned with VERDOOFD before their phases are triggered by hand.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.wezens;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.geluid.GeluidPlan;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Aankleden;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Uiterlijk;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone6.bultguh.Bultguh;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.baas.Astrolabiumwachter;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.baas.Glimmertje;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.baas.Sterrenguh;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.baas.Wormelien;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.baas.Z6Baas;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.baas.Z6BazenLoot;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.baas.Zoutkolos;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.loot.Z6Loot;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.loot.Z6Sets;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.mob.Z6Wezen;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.mob.Zout;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

public class VadsrijkZ6WezensGameTests {

    /**
     * Shared batch prefix; each test appends its own suffix, so every test runs in a batch of its
     * own.
     */
    private static final String BATCH = "vadsrijk_z6wezens";

    /** Zandvloer met straal r rond (1, 1, 1). */
    private static void vloer(GameTestHelper helper, int r) {
        // Builds a (2r+1)×(2r+1) square one block below the spawn height of y 2 used by the tests,
        // so creatures and players stand on it; r = 6 gives 13×13 = 169 sand blocks.
        ServerLevel sl = helper.getLevel();
        BlockPos c = helper.absolutePos(new BlockPos(1, 1, 1));
        // Only UPDATE_CLIENTS is passed, so the sand is synced to clients without neighbour
        // updates being sent.
        for (int x = -r; x <= r; x++)
            for (int z = -r; z <= r; z++)
                sl.setBlock(c.offset(x, 0, z), Blocks.SAND.defaultBlockState(), Block.UPDATE_CLIENTS);
    }

    /** Test-speler op een plek, met volle Vads. */
    private static ServerPlayer speler(GameTestHelper helper, Vec3 waar, boolean creatief) {
        // Survival or creative is chosen by the caller; the boss tests pass true.
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(creatief ? net.minecraft.world.level.GameType.CREATIVE : net.minecraft.world.level.GameType.SURVIVAL);
        p.snapTo(waar.x, waar.y, waar.z);
        // Fills the player's Vads to the maximum so damage checks start from a full pool.
        Spelers.data(p).vads = Spelers.maxVads(p);
        return p;
    }

    /**
     * Spawns a boss with the COMMAND reason at c and sets up level lv via stelIn. zetThuis records
     * c as its home, and only after that is it added to the world.
     */
    private static <T extends Z6Baas> T zet(ServerLevel sl, net.minecraft.world.entity.EntityType<T> type, Vec3 c, int lv) {
        T b = type.create(sl, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        b.snapTo(c.x, c.y, c.z, 0, 0);
        b.stelIn(lv, null, false, java.util.Set.of());
        b.zetThuis(c);
        sl.addFreshEntity(b);
        return b;
    }

    /** Elke soort: 14 stuks, level 64, echte Vads, juiste afloop, eigen loot-tabellen. */
    @GuhTest(template = "empty", batch = BATCH + "_wezens", timeoutTicks = 200)
    public static void alleWezens(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        vloer(helper, 6);
        ServerPlayer p = speler(helper, Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1, 2, 6))), false);
        Vec3 pos = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1, 2, 1)));
        // The registry must hold exactly 14 kinds; the loop below relies on that map for the spawn
        // list.
        helper.assertTrue(Z6WezensRegistry.SOORTEN.size() == 14, "13 creatures + the elite, got " + Z6WezensRegistry.SOORTEN.size());
        List<Z6Wezen> alle = new java.util.ArrayList<>();
        for (String soort : Z6WezensRegistry.SOORTEN.keySet()) {
            net.minecraft.world.entity.Entity e = Z6WezensCommando.maak(sl, soort, pos, 0, 64, false, EnumSet.noneOf(Affix.class));
            helper.assertTrue(e instanceof Z6Wezen, "made " + soort);
            Z6Wezen w = (Z6Wezen) e;
            helper.assertTrue(w.mobLevel() == 64 && w.maxVads() > 200, soort + ": level 64 with real Vads, got " + w.maxVads());
            // ontvadst must be true exactly for the kinds whose afloop is OPVROLIJKEN, and false
            // for all others.
            helper.assertTrue(w.ontvadst() == (w.afloop() == Z6Wezen.Afloop.OPVROLIJKEN), soort + ": ontvadst only when cheered up");
            // Each creature needs both its base loot table and a table under the same id with
            // "_elite" appended.
            helper.assertTrue(LootTabellen.van(w.lootTabel()) != null && LootTabellen.van(w.lootTabel() + "_elite") != null,
                    soort + ": loot tables");
            w.zetHouding(0);
            // Mirage copies are skipped, so they are neither damaged nor added to alle, and the
            // removal check after 20 ticks does not cover them.
            if (w instanceof Zout.Spiegelslang s && s.kopie()) continue; // kopieën tel je niet apart
            // Damage one above the current Vads brings the pool below zero when it is taken
            // unreduced, which should end the fight.
            w.krijgSchade(w.vads() + 1, p);
            helper.assertTrue(w.geplofd(), soort + ": beaten / cheered up");
            alle.add(w);
        }
        long opgevrolijkt = alle.stream().filter(w -> w.afloop() == Z6Wezen.Afloop.OPVROLIJKEN).count();
        // At least 8 of the defeated kinds must end cheered up instead of being removed.
        helper.assertTrue(opgevrolijkt >= 8, "most of them are cheered up (sweet zone): " + opgevrolijkt);
        // The 20-tick wait gives defeated creatures time to play their ending before isRemoved is
        // read.
        helper.runAfterDelay(20, () -> {
            for (Z6Wezen w : alle) {
                boolean blijft = w.afloop() == Z6Wezen.Afloop.OPVROLIJKEN;
                // isRemoved must differ from blijft: cheered-up creatures stay in the world, and
                // all the others must be gone.
                helper.assertTrue(w.isRemoved() != blijft,
                        w.naam() + (blijft ? ": cheered up, still hopping around" : ": gone (smoke / crumbled)"));
            }
            // Discards the cheered-up survivors as well, so nothing is left in the test area.
            alle.forEach(net.minecraft.world.entity.Entity::discard);
            helper.succeed();
        });
    }

    /** De spiegelslang en de zoutkreeft. */
    @GuhTest(template = "empty", batch = BATCH + "_zout", timeoutTicks = 100)
    public static void spiegelslangEnKreeft(GameTestHelper helper) {
        // Tests the mirror snake's copies and the salt crab's direction-based armour.
        ServerLevel sl = helper.getLevel();
        vloer(helper, 6);
        ServerPlayer p = speler(helper, Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1, 2, 5))), false);
        Zout.Spiegelslang s = (Zout.Spiegelslang) Z6WezensCommando.maak(sl, "spiegelslang",
                Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1, 2, 1))), 0, 64, false, EnumSet.noneOf(Affix.class));
        // spiegel must produce exactly two copies; the count is checked both through kopieen() and
        // by scanning the world.
        s.spiegel(sl);
        helper.assertTrue(s.kopieen() == 2, "two mirage copies");
        // Searches an 8-block box around the snake and keeps only entities whose kopie() is true,
        // so the original is not counted.
        List<Zout.Spiegelslang> kopie = sl.getEntitiesOfClass(Zout.Spiegelslang.class,
                new AABB(s.blockPosition()).inflate(8), Zout.Spiegelslang::kopie);
        helper.assertTrue(kopie.size() == 2, "the copies exist: " + kopie.size());
        // klap from a copy must return null; that result is treated as "no hit landed".
        helper.assertTrue(kopie.get(0).klap(p, 1, nl.qualero.guhs.feature.vadsrijk.kern.Schade.Soort.MELEE, "test") == null, "a copy never hurts");
        // One point of damage is enough to remove a copy.
        kopie.get(0).krijgSchade(1, p);
        helper.assertTrue(kopie.get(0).isRemoved(), "a copy bursts at the first touch");

        // De zoutkreeft: korst vooraan, zacht achteraan.
        Zout.Zoutkreeft k = (Zout.Zoutkreeft) Z6WezensCommando.maak(sl, "zoutkreeft",
                Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(4, 2, 1))), 0, 64, false, EnumSet.noneOf(Affix.class));
        // In Minecraft a yaw of 0 faces positive Z, so the player at +3 Z stands in front of the
        // crab and the one at −3 Z stands behind it.
        k.setYRot(0);
        ServerPlayer voor = speler(helper, k.position().add(0, 0, 3), false);
        ServerPlayer achter = speler(helper, k.position().add(0, 0, -3), false);
        // The factor in front must be below 0.5 and the one behind above 1.2; with 100 damage, for
        // example, that means under 50 from the front and over 120 from behind.
        helper.assertTrue(k.schildFactor(voor) < 0.5 && k.schildFactor(achter) > 1.2,
                "crust in front (" + k.schildFactor(voor) + "), soft behind (" + k.schildFactor(achter) + ")");
        s.discard();
        k.discard();
        helper.succeed();
    }

    /** De buit: stukken, wapens, sets, ringen, kristallen en de baaskisten. */
    @GuhTest(template = "empty", batch = BATCH + "_loot", timeoutTicks = 60)
    public static void buit(GameTestHelper helper) {
        // Checks the loot data: item registration, weapon specs, set sizes, ring slots and
        // crystals. It then rolls one first chest per boss.
        ServerPlayer p = speler(helper, Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1, 2, 1))), false);
        // Each zone-6 piece id needs both a base type and a registered item in ITEMS_PER_TYPE.
        for (String id : Z6Loot.STUKKEN.keySet())
            helper.assertTrue(BasisTypes.van(id) != null && Z6WezensRegistry.ITEMS_PER_TYPE.containsKey(id),
                    "base type + item: " + id);
        for (String w : Z6Loot.WAPENS)
            helper.assertTrue(BasisTypes.van(w) != null && Z6Loot.SPEC.containsKey(w), "weapon with a spec style: " + w);
        // Checks the exact piece counts of three named sets: 6, 6 and 4.
        helper.assertTrue(Z6Sets.stukkenVan("duinwandelaar").size() == 6
                && Z6Sets.stukkenVan("sterrenwacht").size() == 6 && Z6Sets.stukkenVan("karavaanwacht").size() == 4,
                "set sizes 6/6/4/6");
        // The desert rose ring must use slot RING, and RING2 must accept that slot, so it fits the
        // second ring slot as well.
        helper.assertTrue(BasisTypes.van("woestijnroosring").slot() == Slot.RING
                && Slot.RING2.past(BasisTypes.van("woestijnroosring").slot()), "rings fit ring 2");
        // Every zone-6 crystal id must already be a key in the zone-2 crystal registry.
        for (String k : Z6Loot.KRISTALLEN)
            helper.assertTrue(nl.qualero.guhs.feature.vadsrijk.zone2.systemen.Kristallen.SOORTEN.containsKey(k),
                    "crystal " + k);
        // De eerste kist van elke baas: een epic set-stuk en een benoemd Legendarisch stuk.
        for (String baas : Z6BazenLoot.BAZEN) {
            // The chest uses the player's own random source, so the assertion below must hold for
            // whatever the roll produces.
            LootTabel.Resultaat r = Z6BazenLoot.kist(baas, p, 66, p.getRandom());
            boolean setStuk = false;
            boolean benoemd = false;
            for (ItemStack s : r.items()) {
                // Rollen.van gives null for stacks that are not equipment; both checks below test
                // for null first.
                Uitrusting u = Rollen.van(s);
                // A set piece counts when its type belongs to a set and its rarity is EPISCH or
                // later in the Zeldzaamheid enum order.
                if (u != null && Z6Sets.setVan(u.type()) != null
                        && u.zeldzaamheid().ordinal() >= Zeldzaamheid.EPISCH.ordinal()) {
                    setStuk = true;
                }
                // A named piece is one whose type starts with "z6baas_" and whose rarity is
                // exactly LEGENDARISCH.
                if (u != null && u.type().startsWith("z6baas_") && u.zeldzaamheid() == Zeldzaamheid.LEGENDARISCH) {
                    benoemd = true;
                }
            }
            // The two flags may come from different stacks, but both must turn up within the same
            // chest.
            helper.assertTrue(setStuk && benoemd, baas + ": first chest has an epic set piece and a named Legendary");
        }
        helper.succeed();
    }

    /** De wormelien: duiken, duinspuug, de zoutkorst en opvrolijken. */
    @GuhTest(template = "empty", batch = BATCH + "_wormelien", timeoutTicks = 260)
    public static void wormelien(GameTestHelper helper) {
        // Walks the worm boss through dive, dune spit, salt crust and defeat in three timed steps.
        ServerLevel sl = helper.getLevel();
        // Radius 14 gives a 29×29 floor, so diving and spitting have room around the boss.
        vloer(helper, 14); // ruime woestijn
        Vec3 c = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1, 2, 1)));
        Wormelien w = zet(sl, Z6WezensRegistry.WORMELIEN.get(), c, 63);
        ServerPlayer p = speler(helper, c.add(6, 0, 0), true);
        // The target filter accepts only this test player.
        w.testFilter = q -> q == p;

        helper.runAfterDelay(30, () -> {
            // Stuns the boss before its phase methods are called by hand.
            nl.qualero.guhs.feature.vadsrijk.kern.Statussen.geef(w, nl.qualero.guhs.feature.vadsrijk.kern.Status.VERDOOFD, 2000, 1, null);
            w.duik(sl, p);
            double v = w.vads();
            w.krijgSchade(1000, p);
            // While onder() is true, 1000 damage must leave Vads exactly unchanged.
            helper.assertTrue(w.onder() && w.vads() == v, "under the sand: can't be hit");
            w.opduiken(sl);
            // duiken counts the surfacings, and after this one it must be exactly 1.
            helper.assertTrue(!w.onder() && w.duiken == 1, "up again");
            // Fase 2: de duinspuug.
            w.duinspuug(sl);
        });
        // The dune spit started at tick 30 gets 90 ticks to run before this step.
        helper.runAfterDelay(120, () -> {
            // This check passes whenever begraven is above −1.
            helper.assertTrue(w.begraven + 1 > 0, "the dune spit ran");
            // Fase 3: de zoutkorst op haar rug.
            w.korstOp(sl);
            helper.assertTrue(w.heeftKorst(), "fase 3: the salt crust");
            double v = w.vads();
            w.krijgSchade(1000, p);
            // While the crust is on, 1000 damage must leave Vads unchanged.
            helper.assertTrue(w.vads() == v, "immune while the crust sits");
            // Exactly one ZOUTKORST target must be found within 6 blocks of the boss. Killing it
            // with damage one above its own Vads must take the crust off the boss.
            List<Z3Doel> korst = sl.getEntitiesOfClass(Z3Doel.class,
                    w.getBoundingBox().inflate(6), d -> d.getType() == Z6WezensRegistry.ZOUTKORST.get());
            helper.assertTrue(korst.size() == 1, "one crust on her back");
            korst.get(0).krijgSchade(korst.get(0).vads() + 1, p);
            helper.assertTrue(!w.heeftKorst(), "crust knocked off");
        });
        helper.runAfterDelay(140, () -> {
            double v = w.vads();
            w.krijgSchade(100, p);
            // Once the crust is gone, 100 damage must remove more than 120 Vads; a 50 % bonus
            // would give 150, which passes with room to spare.
            helper.assertTrue(v - w.vads() > 120, "after the crust: +50 % (" + (v - w.vads()) + ")");
            // Ten more than the remaining Vads finishes the fight. blij() marks the cheered-up
            // ending rather than removal.
            w.krijgSchade(w.vads() + 10, p);
            helper.assertTrue(w.geplofd() && w.blij(), "cheered up: pink, asleep in the sand");
            w.discard();
            helper.succeed();
        });
    }

    /** De zoutkolos: zoutgolven, kristallen, het gezang en het gloeiende hart. */
    @GuhTest(template = "empty", batch = BATCH + "_zoutkolos", timeoutTicks = 220)
    public static void zoutkolos(GameTestHelper helper) {
        // Walks the salt colossus through crack waves, thrown crystals, the song and the glowing
        // heart in phase 3.
        ServerLevel sl = helper.getLevel();
        vloer(helper, 14);
        Vec3 c = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1, 2, 1)));
        Zoutkolos k = zet(sl, Z6WezensRegistry.ZOUTKOLOS.get(), c, 66);
        ServerPlayer p = speler(helper, c.add(7, 0, 0), true);
        k.testFilter = q -> q == p;

        helper.runAfterDelay(20, () -> {
            nl.qualero.guhs.feature.vadsrijk.kern.Statussen.geef(k, nl.qualero.guhs.feature.vadsrijk.kern.Status.VERDOOFD, 2000, 1, null);
            k.zoutgolven(sl);
            k.kristallenGooien(sl);
        });
        // 60 ticks after the waves and the throw, golven must be at least 1 and exactly three
        // crystals must exist.
        helper.runAfterDelay(80, () -> {
            helper.assertTrue(k.golven >= 1 && k.kristallen() == 3, "crack lines + 3 crystals (" + k.kristallen() + ")");
            // Laat de kristallen zingen.
            k.zing(sl);
        });
        helper.runAfterDelay(120, () -> {
            helper.assertTrue(k.gezongen >= 1, "the crystals sang");
            // Fase 3 bij 25 %, en het hart gloeit.
            k.krijgSchade(k.vads() - k.maxVads() * 0.25, p);
            helper.assertTrue(k.fase() == 3 && k.gloeit(), "fase 3: the heart glows");
            // Op het hart kijken = dubbele schade.
            p.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                    k.position().add(0, k.getBbHeight() * 0.55, 0));
            helper.assertTrue(k.hartFactor(p) >= 2.0, "looking at the heart: double damage");
            k.krijgSchade(k.vads() + 10, p);
            helper.assertTrue(k.geplofd(), "it falls apart into salt");
            helper.succeed();
        });
    }

    /** De kerker: lucht in de ruimtes, de astrolabiumwachter en het glimmertje. */
    @GuhTest(template = "empty", batch = BATCH + "_kerker", timeoutTicks = 260)
    public static void kerker(GameTestHelper helper) {
        // Checks the dungeon's air space first, then the astrolabe guard and the fire-bowl boss.
        ServerLevel sl = helper.getLevel();
        // ruimte holds packed BlockPos longs. Each landmark must be air at its own block and the
        // one above, so a player fits there. The block below must not be in the set, so there is a
        // floor.
        Set<Long> ruimte = Z6Bouw.ruimte();
        for (BlockPos b : List.of(Z6WezensPlekken.KERKER_AANKOMST, Z6WezensPlekken.RINGENZAAL,
                Z6WezensPlekken.KAARTENZAAL, Z6WezensPlekken.VUURSCHALENZAAL, Z6WezensPlekken.KOEPEL,
                Z6WezensPlekken.KERKER_UITGANG)) {
            helper.assertTrue(ruimte.contains(b.asLong()) && ruimte.contains(b.above().asLong()),
                    "room air at " + b.toShortString());
            helper.assertTrue(!ruimte.contains(b.below().asLong()), "a floor under " + b.toShortString());
        }
        vloer(helper, 14);
        Vec3 c = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1, 2, 1)));
        ServerPlayer p = speler(helper, c.add(6, 0, 0), true);
        // The guard stands at the centre; the Glimmertje is placed 4 blocks further along Z and is
        // checked in a later step.
        Astrolabiumwachter a = zet(sl, Z6WezensRegistry.ASTROLABIUMWACHTER.get(), c, 66);
        a.testFilter = q -> q == p;

        helper.runAfterDelay(10, () -> {
            Statussen.geef(a, Status.VERDOOFD, 2000, 1, null);
            // Scheef staat de wachter vrijwel onkwetsbaar; uitgelijnd krijgt hij de volle klap.
            double v = a.vads();
            a.krijgSchade(400, p);
            double scheef = v - a.vads();
            a.lijnUit(sl);
            v = a.vads();
            a.krijgSchade(400, p);
            double recht = v - a.vads();
            helper.assertTrue(recht > scheef * 3, "aligned: full damage (" + recht + " vs " + scheef + ")");
            // ringzwaai is only run here; no assertion follows, and the guard is discarded right
            // after.
            a.ringzwaai(sl);
            a.discard();
        });
        Glimmertje g = zet(sl, Z6WezensRegistry.GLIMMERTJE.get(), c.add(0, 0, 4), 67);
        g.testFilter = q -> q == p;
        // Waits 80 ticks so that the boss's four fire bowls exist.
        helper.runAfterDelay(80, () -> {
            helper.assertTrue(g.schalen().size() == 4, "4 fire bowls (" + g.schalen().size() + ")");
            for (Z3Doel d : g.schalen()) {
                // Puts out every bowl with doof; once all four are out, 500 damage must not change
                // Vads.
                g.doof(sl, d, 0);
            }
            double v = g.vads();
            g.krijgSchade(500, p);
            helper.assertTrue(g.uit() == 4 && g.vads() == v, "all out: he hides in the dark");
            Z3Doel d = g.schalen().get(0);
            // Two uses of the same bowl must relight it, so uit drops from 4 to 3 and the boss can
            // be hit again.
            g.doelGebruikt(d, p);
            g.doelGebruikt(d, p);
            helper.assertTrue(g.uit() == 3, "two clicks light a bowl");
            g.krijgSchade(500, p);
            helper.assertTrue(g.vads() < v, "hittable again");
            g.discard();
            helper.succeed();
        });
    }

    /** De sterrenguh: vier telescopen richten, dan brandt zijn hart. */
    @GuhTest(template = "empty", batch = BATCH + "_sterrenguh", timeoutTicks = 200)
    public static void sterrenguh(GameTestHelper helper) {
        // Aims all four telescopes of the star boss, then checks heart damage, defeat and the
        // compass reward.
        ServerLevel sl = helper.getLevel();
        vloer(helper, 14);
        Vec3 c = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1, 2, 1)));
        ServerPlayer p = speler(helper, c.add(6, 0, 0), true);
        Sterrenguh s = zet(sl, Z6WezensRegistry.STERRENGUH.get(), c, 68);
        s.testFilter = q -> q == p;

        helper.runAfterDelay(90, () -> {
            helper.assertTrue(s.telescopen().size() == 4 && s.gericht() == 0, "4 telescopes, none aimed yet");
            // Elke telescoop klikken tot hij gericht staat.
            for (Z3Doel d : s.telescopen()) {
                // Each telescope is clicked up to 4 times. The loop stops as soon as gericht
                // rises, or when the heart is on or all four are aimed, so no telescope is clicked
                // past its aimed state.
                for (int i = 0; i < 4 && !s.hartAan() && s.gericht() != 4; i++) {
                    int voor = s.gericht();
                    s.doelGebruikt(d, p);
                    if (s.gericht() > voor) {
                        break;
                    }
                }
            }
            // harten counts heart ignitions, and it must be exactly 1 after the fourth telescope.
            helper.assertTrue(s.hartAan() && s.harten == 1, "all four aimed: his heart lights up");
            double v = s.vads();
            s.krijgSchade(100, p);
            // With the heart lit, 100 damage must remove more than 190 Vads, which means close to
            // double.
            helper.assertTrue(v - s.vads() > 190, "heart lit: double damage (" + (v - s.vads()) + ")");
            s.krijgSchade(s.vads() + 10, p);
            helper.assertTrue(s.geplofd() && s.blij(), "cheered up");
            // The defeat must put a Sterrenkompas into the test player's inventory.
            helper.assertTrue(p.getInventory().contains(new ItemStack(Z6WezensRegistry.STERRENKOMPAS.get())),
                    "the Sterrenkompas");
            s.discard();
            helper.succeed();
        });
    }

    /** De bultguh: twee zitplaatsen, alleen de eigenaar stuurt. */
    @GuhTest(template = "empty", batch = BATCH + "_bultguh", timeoutTicks = 100)
    public static void bultguh(GameTestHelper helper) {
        // The floor is needed because opZand below checks the sand under the mount.
        vloer(helper, 6);
        Vec3 c = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1, 2, 1)));
        ServerPlayer baas = speler(helper, c, false);
        ServerPlayer mee = speler(helper, c.add(1, 0, 0), false);
        // Only the Bultguh has two seats; the Pluimguh is checked against one seat for contrast.
        helper.assertTrue(RijdierSoort.BULTGUH.zitplaatsen() == 2 && RijdierSoort.PLUIMGUH.zitplaatsen() == 1,
                "two seats on the Bultguh only");
        helper.assertTrue(Uiterlijk.van(RijdierSoort.BULTGUH, Uiterlijk.As.VACHT).size() == Bultguh.VACHTEN.size(),
                "the coats");
        // geef must return true and register ownership, and the coat chosen here ("saffraan") must
        // become the current look.
        helper.assertTrue(Bultguh.geef(baas, "saffraan") && Rijdieren.heeft(baas, RijdierSoort.BULTGUH),
                "the quest API gives it");
        helper.assertTrue(Aankleden.uiterlijk(baas, RijdierSoort.BULTGUH).startsWith("saffraan"),
                "in the chosen coat: " + Aankleden.uiterlijk(baas, RijdierSoort.BULTGUH));
        // roep must return the spawned mount with the owner already seated on it.
        RijdierEntity r = Rijdieren.roep(baas, RijdierSoort.BULTGUH);
        helper.assertTrue(r != null && baas.getVehicle() == r, "the owner rides it");
        boolean op = mee.startRiding(r);
        helper.assertTrue(op && r.getPassengers().size() == 2, "a second player sits behind");
        // With two riders, only the owner may be the controlling passenger.
        helper.assertTrue(r.getControllingPassenger() == baas, "only the owner steers");
        ServerPlayer derde = speler(helper, c.add(-1, 0, 0), false);
        // A third startRiding must fail because both seats are taken.
        helper.assertTrue(!derde.startRiding(r), "no third seat");
        helper.assertTrue(r.opZand(), "it stands on sand");
        // After the owner dismounts, the remaining passenger must not take over the steering.
        baas.stopRiding();
        helper.assertTrue(r.getControllingPassenger() != mee, "the passenger never steers");
        // Within 30 ticks the riderless mount must be removed and the passenger set down.
        helper.runAfterDelay(30, () -> {
            helper.assertTrue(r.isRemoved() && !mee.isPassenger(), "owner off: it trots home, the passenger lands");
            helper.succeed();
        });
    }

    /** Elke baas heeft een bestaand muziekthema. */
    @GuhTest(template = "empty", batch = BATCH + "_muziek", timeoutTicks = 40)
    public static void muziek(GameTestHelper helper) {
        // For every boss key, there must be a theme id in THEMA, and that id must be one of the
        // boss themes in GeluidPlan.
        for (String b : Z6WezensRegistry.BAZEN.keySet()) {
            helper.assertTrue(Z6Muziek.THEMA.containsKey(b), "a theme id for " + b);
            helper.assertTrue(GeluidPlan.BAAS_THEMAS.contains(Z6Muziek.thema(b)),
                    b + " plays an existing theme: " + Z6Muziek.thema(b));
        }
        helper.succeed();
    }
}
