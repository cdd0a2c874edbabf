/*
 * Game tests that build a one-block-high slot of stone and spawn a guh scaled to 2.1 inside it to
 * check GuhSpawnRuimte. bouwSleuf must run before groteGuhInDeSleuf, so the blocks exist when the
 * guh is added. The first test calls vrij and pasIn directly on an untamed guh. The second spawns
 * a tame guh and lets it tick for 60 ticks, then checks that it is alive, undamaged, free of
 * blocks and still the same size.
 */
package nl.qualero.guhs.gametest;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhSpawnRuimte;
import nl.qualero.guhs.registry.ModEntities;

/** Gametests voor de spawnruimte van grote guhs. */
public final class GuhSpawnGameTests {
    private static final String EMPTY = "empty";

    private GuhSpawnGameTests() {
    }

    /** Een stenen vloer met een muur op x = 0 en een plafond op hoogte 2 erlangs: een lage sleuf. */
    static void bouwSleuf(GameTestHelper helper) {
        // A 7×7 stone floor at y 0.
        for (int x = 0; x < 7; x++) {
            for (int z = 0; z < 7; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
        // For each z, a wall at x 0 fills y 1 to 3, and a ceiling block at (1,2,z) leaves only one
        // air block of height at (1,1,z).
        for (int z = 0; z < 7; z++) {
            for (int y = 1; y <= 3; y++) {
                helper.setBlock(new BlockPos(0, y, z), Blocks.STONE);
            }
            helper.setBlock(new BlockPos(1, 2, z), Blocks.STONE);
        }
    }

    static GuhEntity groteGuhInDeSleuf(GameTestHelper helper, boolean tam) {
        GuhEntity guh = ModEntities.GUH.get().create(helper.getLevel(), EntitySpawnReason.COMMAND);
        // The guh goes to the bottom centre of (1,1,3), right under the ceiling block at (1,2,3).
        Vec3 plek = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1, 1, 3)));
        guh.snapTo(plek.x, plek.y, plek.z, 0, 0);
        // At scale 2.1 the hitbox is taller than the single air block, which is why the first test
        // expects vrij to be false.
        guh.setGuhScale(2.1f);
        if (tam) {
            guh.setTame(true, false);
        }
        helper.getLevel().addFreshEntity(guh);
        return guh;
    }

    /** Een grote guh die in de sleuf spawnt, wordt naar een plek met genoeg ruimte verplaatst. */
    @GuhTest(template = EMPTY, batch = "guhspawn")
    public static void groteGuhKrijgtRuimteBijHetSpawnen(GameTestHelper helper) {
        bouwSleuf(helper);
        GuhEntity guh = groteGuhInDeSleuf(helper, false);

        helper.assertFalse(GuhSpawnRuimte.vrij(helper.getLevel(), guh),
                    "the nook is too small for a 2.1x guh");

        // vrij is checked again after pasIn, so pasIn must have moved the guh to a spot where its
        // hitbox is clear.
        helper.assertTrue(GuhSpawnRuimte.pasIn(helper.getLevel(), guh, true), "it fits somewhere after the check");
        helper.assertTrue(GuhSpawnRuimte.vrij(helper.getLevel(), guh), "its hitbox is free of blocks");

        helper.succeed();
    }

    /** Een getemde grote guh in de sleuf stikt niet, komt vrij te staan en houdt zijn grootte. */
    @GuhTest(template = EMPTY, batch = "guhspawn", timeoutTicks = 120)
    public static void vastgezetteGuhStiktNiet(GameTestHelper helper) {
        bouwSleuf(helper);
        GuhEntity guh = groteGuhInDeSleuf(helper, true);
        // The scale is read before any ticks run, to compare with it once the delay is over.
        float grootte = guh.getGuhScale();

        // The checks run 60 ticks in, well inside the 120-tick timeout; any damage during that
        // time would leave health below maximum.
        helper.runAfterDelay(60L, () -> {
            helper.assertTrue(guh.isAlive(), "the stuck guh is still alive");
            helper.assertTrue(guh.getHealth() >= guh.getMaxHealth(), "and it took no suffocation damage");
            helper.assertTrue(GuhSpawnRuimte.vrij(helper.getLevel(), guh), "it stands free now");
            helper.assertTrue(guh.getGuhScale() == grootte, "a tame guh keeps its size");
            helper.succeed();
        });
    }
}
