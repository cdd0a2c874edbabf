/*
 * Game tests for two zone-4 bosses and their loot. Each boss test builds a floor, keeps the chunks
 * around it loaded, spawns the boss and a creative mock player, and after 50 ticks checks that the
 * fight has started. It then forces each phase change by calling the boss's damage and target
 * methods directly, asserting state fields after every step. The last test needs no world setup:
 * it checks that arenas, pets and base types are registered and what the first chest holds.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.bazen;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/** Zone 4-tests: de baasjes, hun fases, hun doelen en hun loot. */
public class VadsrijkZ4BazenGameTests {

    /**
     * The two boss tests add a suffix to this name, so each runs in its own batch rather than
     * alongside the loot test.
     */
    private static final String BATCH = "vadsrijk_z4_bazen";

    /**
     * The mock player is put in creative mode, placed at the given point and given full vads, so
     * the fight is set up from a known starting state.
     */
    private static ServerPlayer speler(GameTestHelper helper, Vec3 waar) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.CREATIVE);
        p.snapTo(waar.x, waar.y, waar.z);
        Spelers.data(p).vads = Spelers.maxVads(p);
        return p;
    }

    /** Houdt de chunks rond c (straal r plus marge) geladen. */
    private static void laad(ServerLevel sl, BlockPos c, int r) {
        // Shifting right by 4 turns block coordinates into chunk indices, flooring for negative
        // values. With x = 0 and r = 30, the range is (-38 >> 4) = -3 to (38 >> 4) = 2, so six
        // chunk columns are forced.
        for (int cx = (c.getX() - r - 8) >> 4; cx <= (c.getX() + r + 8) >> 4; cx++) {
            for (int cz = (c.getZ() - r - 8) >> 4; cz <= (c.getZ() + r + 8) >> 4; cz++) {
                sl.setChunkForced(cx, cz, true);
            }
        }
    }

    /**
     * The boss is created, moved and given its level through stelIn before addFreshEntity, so it
     * enters the world already configured.
     */
    private static <T extends Z4Baas> T zet(ServerLevel sl, EntityType<T> type, Vec3 c,
                                            int lv) {
        T b = type.create(sl, EntitySpawnReason.COMMAND);
        b.snapTo(c.x, c.y, c.z, 0, 0);
        b.stelIn(lv, null, false, Set.of());
        sl.addFreshEntity(b);
        return b;
    }

    /** De zeeslurf: in fase 2 onkwetsbaar in zijn grotje tot de drie poliepen
     *  kapot zijn, daarna naar adem happend kwetsbaarder, en verslagen wordt hij blij. */
    @GuhTest(template = "empty", batch = BATCH + "_zeeslurf", timeoutTicks = 300)
    public static void zeeslurfGrotjeEnOpvrolijken(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        BlockPos c = helper.absolutePos(new BlockPos(1, 2, 1));
        laad(sl, c, 30);
        // Lagune: zandbodem op y-1, daarboven water.
        int diep = 12;
        for (int x = -14; x <= 14; x++) {
            for (int z = -14; z <= 14; z++) {
                // Flag 2 sends the change to clients without triggering neighbour updates. The
                // sand layer at y-1 holds the water column above it.
                sl.setBlock(c.offset(x, -1, z), Blocks.SAND.defaultBlockState(), 2);
                for (int y = 0; y < diep; y++) {
                    sl.setBlock(c.offset(x, y, z), Blocks.WATER.defaultBlockState(), 2);
                }
            }
        }
        Zeeslurf z = zet(sl, Z4BazenRegistry.ZEESLURF.get(),
                Vec3.atBottomCenterOf(c).add(0, 2, 0), 54);
        z.zetThuis(Vec3.atBottomCenterOf(c));
        ServerPlayer p = speler(helper, Vec3.atBottomCenterOf(c).add(-6, diep, 0));

        // This predicate accepts only the mock player, so the boss targets no other entity during
        // the test.
        z.testFilter = q -> q == p;
        helper.runAfterDelay(50, () -> {
            helper.assertTrue(z.strijders().contains(p) && z.aanvallenGedaan >= 1,
                    "it fights (" + z.laatsteAanval + ")");
            // Either condition counts as staying in the water, so a boss at or below its zee()
            // height passes even when isInWater is false.
            helper.assertTrue(z.isInWater() || z.getY() <= z.zee(), "it stays in the water");

            // Fase 1 -> 2: naar zijn grot.
            Statussen.geef(z, Status.VERDOOFD, 400, 1.0, null);
            // The amount is chosen so that full damage leaves 65 % of max: at a max of 1000 and
            // full health it deals 350 and leaves 650.
            z.krijgSchade(z.vads() - z.maxVads() * 0.65, p);
            helper.assertTrue(z.fase() == 2 && z.inGrotje(), "fase 2: into its grotto");

            // Onkwetsbaar in zijn grot.
            double v = z.vads();
            z.krijgSchade(1000, p);
            // Any change in vads after 1000 damage fails the check, so immunity must be total.
            helper.assertTrue(z.vads() == v, "immune in its grotto");

            // Drie poliepen op de bodem.
            List<Z3Doel> poliepen = sl.getEntitiesOfClass(Z3Doel.class,
                    new AABB(c).inflate(20), d -> d.getType() == Z4BazenRegistry.POLIEP.get());
            // The search covers the entity's block grown by 20 in every direction and keeps only
            // polyp-type targets.
            helper.assertTrue(poliepen.size() == 3,
                    "3 polyps on the lagoon floor, got " + poliepen.size());
            for (Z3Doel d : poliepen) {
                // Dealing one more than the target's current vads makes sure each polyp breaks.
                d.krijgSchade(d.vads() + 1, p);
            }
            helper.assertTrue(z.polypenKapot == 3 && !z.inGrotje(),
                    "all 3 polyps broken: it comes up");

            // Naar adem happend: 25 % meer schade.
            v = z.vads();
            z.krijgSchade(100, p);
            // Plain damage would remove 100 and +25 % would remove 125. The threshold of 110
            // separates the two cases.
            helper.assertTrue(v - z.vads() > 110, "gasping: +25 % damage (" + (v - z.vads()) + ")");

            // Verslagen: blij, en hij blijft nog even.
            z.krijgSchade(z.vads() + 10, p);
            helper.assertTrue(z.geplofd() && z.blij(), "cheered up: pink and happy");
            // After another 20 ticks the boss must still exist. The test then removes it itself
            // before finishing.
            helper.runAfterDelay(20, () -> {
                helper.assertTrue(!z.isRemoved(), "it stays a while, singing");
                z.discard();
                helper.succeed();
            });
        });
    }

    /** De vliegervanger: in fase 2 hangt hij onder zijn oorlogsvlieger tot de drie
     *  lieren zijn binnengehaald; in fase 3 stopt hij net onder 25 %. */
    @GuhTest(template = "empty", batch = BATCH + "_vliegervanger", timeoutTicks = 300)
    public static void vliegervangerLieren(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        BlockPos c = helper.absolutePos(new BlockPos(1, 1, 1));
        laad(sl, c, 20);
        // Het dek: een houten plein.
        for (int x = -15; x <= 15; x++) {
            for (int z = -15; z <= 15; z++) {
                sl.setBlock(c.offset(x, -1, z), Blocks.DARK_OAK_PLANKS.defaultBlockState(), 2);
            }
        }
        Vliegervanger g = zet(sl, Z4BazenRegistry.VLIEGERVANGER.get(),
                Vec3.atBottomCenterOf(c), 56);
        g.zetThuis(Vec3.atBottomCenterOf(c));
        ServerPlayer p = speler(helper, Vec3.atBottomCenterOf(c).add(-8, 0, 0));

        g.testFilter = q -> q == p;
        helper.runAfterDelay(50, () -> {
            helper.assertTrue(g.strijders().contains(p) && g.aanvallenGedaan >= 1,
                    "he fights (" + g.laatsteAanval + ")");

            // Fase 1 -> 2: hij hangt onder zijn vlieger.
            g.krijgSchade(g.vads() - g.maxVads() * 0.59, p);
            helper.assertTrue(g.fase() == 2 && g.vliegt(), "fase 2: he hangs under his war kite");
            double v = g.vads();
            g.krijgSchade(1000, p);
            helper.assertTrue(g.vads() == v, "immune while he hangs up there");

            // Drie lieren op het dek.
            List<Z3Doel> lieren = sl.getEntitiesOfClass(Z3Doel.class,
                    new AABB(c).inflate(20), d -> d.getType() == Z4BazenRegistry.LIER.get());
            helper.assertTrue(lieren.size() == 3,
                    "3 winches on the deck, got " + lieren.size());
            // Elke lier drie keer binnenhalen.
            for (Z3Doel d : lieren) {
                // Each winch is used three times by the same player, and the next assertion
                // expects all three counted as wound in.
                for (int i = 0; i < 3; i++) g.doelGebruikt(d, p);
            }
            helper.assertTrue(g.lierenBinnen == 3 && !g.vliegt(),
                    "all 3 wound in: the kite crashes");

            // Neergestort: 50 % meer schade.
            v = g.vads();
            g.krijgSchade(100, p);
            // 100 damage at +50 % removes 150, so the threshold of 140 rules out both plain damage
            // and the smaller +25 % bonus.
            helper.assertTrue(v - g.vads() > 140, "crashed: +50 % damage (" + (v - g.vads()) + ")");

            // Fase 3, de knuffelregen: hij stopt net onder 25 %.
            g.krijgSchade(g.maxVads(), p);
            double frac = g.vads() / g.maxVads();
            helper.assertTrue(g.fase() == 3 && !g.geplofd() && frac > 0.249 && frac < 0.25,
                    "fase 3 (the plushie rain) starts, he stops just below 25 %: " + frac);

            // Verslagen: hij vlucht in rook.
            g.krijgSchade(g.vads() + 10, p);
            // A hit of vads + 10 is more than enough to finish him off, so geplofd must be true
            // afterwards.
            helper.assertTrue(g.geplofd(), "beaten: he flees in smoke");
            helper.succeed();
        });
    }

    /** Loot en alles eromheen: arenas, huisdieren, trofeeën in de kist. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void lootPetsArenas(GameTestHelper helper) {
        // Beide baasjes hebben hun arena en hun huisdier.
        helper.assertTrue(Arenas.van("z4bazen:zeeslurf") != null
                        && Arenas.van("z4bazen:vliegervanger") != null, "both arenas registered");
        // Pets are found by id in the full list, so each registered id must match exactly.
        helper.assertTrue(Huisdieren.alle().stream().anyMatch(h -> h.id().equals("zeeslurfje"))
                && Huisdieren.alle().stream().anyMatch(h -> h.id().equals("vliegertje")),
                "both pets registered");
        // De basistypes van de benoemde stukken bestaan.
        for (Z4BazenLoot.Benoemd b : Z4BazenLoot.BENOEMD) {
            // Each named piece must point to an existing base type, or BasisTypes.van returns null
            // here.
            helper.assertTrue(BasisTypes.van(b.type()) != null, "base type " + b.type());
        }
        // De eerste kist: minstens drie items, waaronder de trofee.
        ServerPlayer p = GuhMockPlayer.of(helper);
        for (String baas : Z4BazenLoot.BAZEN) {
            // Each boss's first chest is rolled with the mock player's own random source, so the
            // exact items can differ from run to run. Only the item count and the trophy are
            // checked.
            LootTabel.Resultaat r = Z4BazenLoot.kist(baas, p, 55, p.getRandom());
            helper.assertTrue(r.items().size() >= 3, baas
                    + ": first chest = sure piece + a named Legendary + the trophy, got "
                    + r.items().size());
            // isSameItem compares only the item type, so a trophy stack passes whatever its count
            // or components.
            helper.assertTrue(r.items().stream().anyMatch(s -> ItemStack
                            .isSameItem(s, Z4BazenLoot.trofee(baas))),
                    baas + ": trophy on the first kill");
        }
        helper.succeed();
    }
}
