/*
 * Gametests for cushion blocks that seat a player on a GuhSeatEntity. The tests build a quartz
 * floor with a magenta cushion on it, put a mock player one block east of the cushion and call the
 * block's no-item use directly. After that they check the player's ride and where the player ends
 * up after dismounting. The vrij helper checks that the player's box overlaps no block collision
 * shape.
 */
package nl.qualero.guhs.feature.vadsrijk.kern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhSeatEntity;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModBlocks;
import nl.qualero.guhs.registry.ModEntities;

/**
 * Kussens in het Vadsrijk: zitten via rechts-klikken en opstaan tussen
 * vloer en plafond.
 */
public class VadsrijkZitGameTests {
    /**
     * Puts all three tests in the same gametest batch.
     */
    private static final String BATCH = "vadsrijk_zit";

    /** De guh seat hoort bij de entiteiten die in het Vadsrijk mogen zijn. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void stoelHoortErbij(GameTestHelper helper) {
        // Buitenstaanders.hoortErbij must accept the seat's entity type.
        helper.assertTrue(Buitenstaanders.hoortErbij(ModEntities.GUH_SEAT.get()),
                "the guh seat may be in the Vadsrijk");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void kussenZitEnOpstaan(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Converts the test-relative (2,0,2) into world coordinates, so the floor sits inside this
        // test's structure.
        BlockPos vloer = helper.absolutePos(new BlockPos(2, 0, 2));
        level.setBlockAndUpdate(vloer, Blocks.SMOOTH_QUARTZ.defaultBlockState());
        BlockPos kussen = vloer.above();
        // The same state s is placed and later used for useWithoutItem, so the use call runs on
        // the block that is actually in the level.
        var s = ModBlocks.KUSSENS.get(DyeColor.MAGENTA).get().defaultBlockState();
        level.setBlockAndUpdate(kussen, s);

        ServerPlayer p = GuhMockPlayer.of(helper);
        // Places the player one block east of the cushion at foot level, with zero velocity, yaw
        // and pitch, and no relative axes.
        p.teleport(new net.minecraft.world.level.portal.TeleportTransition(level,
                Vec3.atBottomCenterOf(kussen.east()), Vec3.ZERO, 0, 0, java.util.Set.of(),
                net.minecraft.world.level.portal.TeleportTransition.DO_NOTHING));

        // Zitten: de kussen-blok wipt de speler op de stoel
        s.useWithoutItem(level, p, new BlockHitResult(Vec3.atCenterOf(kussen), Direction.UP, kussen, false));
        // The seat must exist, must not be removed and must share the player's level, or the sit
        // failed.
        helper.assertTrue(p.getVehicle() instanceof GuhSeatEntity seat && !seat.isRemoved()
                        && seat.level() == level,
                "sitting rides a seat that is in the level");
        // Dismounting here is what places the player for the checks below.
        p.stopRiding();

        helper.assertTrue(!p.isPassenger(), "stood up");
        // The player must end at or above the cushion's block y, not below it.
        helper.assertTrue(p.getY() >= kussen.getY(),
                "stood up at or above the cushion (y " + p.getY() + " vs " + kussen.getY() + ")");
        helper.assertTrue(vrij(level, p), "standing in free space at " + p.position()
                        + " (cushion " + kussen + ")");
        // Laag plafond: opstaan blijft staan op de vloer
        // ipv door het plafond te wippen.
        helper.runAfterDelay(70, () -> {
            // Stone directly above the cushion makes the low ceiling.
            level.setBlockAndUpdate(kussen.above(), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
            // Together with the quartz below, this leaves an open floor spot east of the cushion
            // at cushion height.
            level.setBlockAndUpdate(kussen.east(), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(vloer.east(), net.minecraft.world.level.block.Blocks.SMOOTH_QUARTZ.defaultBlockState());
            s.useWithoutItem(level, p, new BlockHitResult(Vec3.atCenterOf(kussen), Direction.UP, kussen, false));
            helper.assertTrue(p.isPassenger(), "sat down again");
            p.stopRiding();
            // Standing on the quartz puts the feet at vloer.y + 1; the 0.001 margin allows for
            // floating-point rounding.
            helper.assertTrue(p.getY() >= vloer.getY() + 1 - 0.001,
                    "under a ceiling: still on the floor (y " + p.getY() + ")");
            helper.assertTrue(vrij(level, p), "under a ceiling: in free space at " + p.position());
            helper.succeed();
        });
    }

    /** In het echte Vadsrijk: een kussen moet daar ook in te nemen zijn, zonder dat de speler
     * door de vloer valt. Zonder Vadsrijk-level slaagt de test meteen. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void kussenInHetVadsrijk(GameTestHelper helper) {
        // Without a Vadsrijk level on this server there is nothing to check.
        var vr = Vadsrijk.level(helper.getLevel().getServer());
        if (vr == null) { helper.succeed(); return; }
        // An absolute position in the Vadsrijk level, not relative to the test structure.
        net.minecraft.core.BlockPos vloer = new net.minecraft.core.BlockPos(24, 200, 24);
        // Loads the chunk first, so the following reads and writes work.
        vr.getChunk(vloer); // laadt de chunk

        // Nette vloer + kussen voor de test; de oorspronkelijke blokken gaan erna terug.
        net.minecraft.world.level.block.state.BlockState oudVloer = vr.getBlockState(vloer);
        net.minecraft.world.level.block.state.BlockState oudKussen = vr.getBlockState(vloer.above());
        vr.setBlockAndUpdate(vloer, Blocks.SMOOTH_QUARTZ.defaultBlockState());
        var s = ModBlocks.KUSSENS.get(DyeColor.MAGENTA).get().defaultBlockState();
        vr.setBlockAndUpdate(vloer.above(), s);

        ServerPlayer p = GuhMockPlayer.of(helper);
        // Same setup as the plain test: one block east of the cushion.
        p.teleport(new net.minecraft.world.level.portal.TeleportTransition(vr,
                Vec3.atBottomCenterOf(vloer.above()).add(1, 0, 0), Vec3.ZERO, 0, 0, java.util.Set.of(),
                net.minecraft.world.level.portal.TeleportTransition.DO_NOTHING));
        try {
            s.useWithoutItem(vr, p, new BlockHitResult(Vec3.atCenterOf(vloer.above()), Direction.UP, vloer.above(), false));
            // Bewaakt: de seat moet écht in de Vadsrijk-level staan, anders valt de speler door de vloer.
            helper.assertTrue(p.getVehicle() instanceof GuhSeatEntity seat && !seat.isRemoved()
                            && vr.getEntity(seat.getId()) == seat,
                    "in the Vadsrijk the seat joins the level (was refused: the player fell through the floor)");
            p.stopRiding();
            helper.assertTrue(p.getY() >= vloer.getY() + 1,
                    "stood up on the cushion, not below the floor (y " + p.getY() + ")");
        } finally {
            // Runs even after a failed assert, so restoring the blocks is not skipped.
            p.stopRiding(); // altijd afstappen, ook als een assert faalt
            vr.setBlockAndUpdate(vloer.above(), oudKussen);
            vr.setBlockAndUpdate(vloer, oudVloer);
        }
        // Only reached when no assert in the try block threw.
        helper.succeed();
    }

    private static boolean vrij(ServerLevel level, ServerPlayer p) {
        // Builds the player's box from the entity type's dimensions at the current position. The
        // 0.01 shrink keeps a box that only touches the floor from counting as a collision.
        AABB box = p.getType().getDimensions().makeBoundingBox(p.position()).deflate(0.01);
        // Any non-empty collision shape in the box means the player is inside a block.
        for (var s : level.getBlockCollisions(null, box)) {
            if (!s.isEmpty()) return false;
        }
        return true;
    }
}
