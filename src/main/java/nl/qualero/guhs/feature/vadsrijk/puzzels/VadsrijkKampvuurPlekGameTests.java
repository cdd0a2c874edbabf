/*
 * Two game tests check campfire placement. The first reads the campfire lists of zones 1 to 3
 * against TegelVloer and collects every problem before asserting, so one run reports every failing
 * campfire. A campfire fails if none stands within one block of its listed position, or if no cell
 * within two blocks of it passes NpcVloer.staan while not being afgesloten. The second builds a
 * stone floor with a campfire at y 240, asks PuzzelStempel.zoek for an origin for z2_ijsschuif,
 * and asserts that the campfire lies at least two blocks outside the footprint, clearing the floor
 * in a finally block.
 */
package nl.qualero.guhs.feature.vadsrijk.puzzels;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;

import nl.qualero.guhs.feature.vadsrijk.npc.NpcVloer;
import nl.qualero.guhs.feature.vadsrijk.npc.TegelVloer;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone2.wereld.Z2WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone3.wereld.Z3WereldPlekken;
import nl.qualero.guhs.gametest.GuhTest;

import org.slf4j.LoggerFactory;

/**
 * Controleert de kampvuurlijsten van zone 1 tot 3 op de kaarttegels, en dat een puzzelstempel
 * nooit over een kampvuur valt.
 */
public class VadsrijkKampvuurPlekGameTests {

    /**
     * Both tests run in the same batch.
     */
    private static final String BATCH = "vadsrijk_npc_vloer";

    /** Elk kampvuur uit de lijsten staat op de tegels en heeft een bereikbare plek ernaast om te staan. */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 1200)
    public static void elkKampvuurBestaatEnIsBereikbaar(GameTestHelper helper) {
        // LinkedHashMap keeps the z1, z2, z3 order, so problems are listed zone by zone.
        Map<String, List<BlockPos>> lijsten = new LinkedHashMap<>();
        lijsten.put("z1", WereldPlekken.KAMPVUREN);
        lijsten.put("z2", Z2WereldPlekken.KAMPVUREN);
        lijsten.put("z3", Z3WereldPlekken.KAMPVUREN);
        TegelVloer vloer = new TegelVloer(helper.getLevel());

        List<String> fout = new ArrayList<>();
        // Counts every listed position; the later check that it exceeds 30 catches lists that came
        // back empty or short.
        int men = 0;
        for (Map.Entry<String, List<BlockPos>> lijst : lijsten.entrySet()) {
            for (BlockPos plek : lijst.getValue()) {
                men++;
                BlockPos vuur = null;
                // betweenClosed reuses one mutable position, so the campfire found is copied with
                // immutable before the loop moves on.
                for (BlockPos kijk : BlockPos.betweenClosed(plek.offset(-1, -1, -1), plek.offset(1, 1, 1))) {
                    if (vloer.staat(kijk).getBlock() instanceof CampfireBlock) { vuur = kijk.immutable(); break; }
                }
                if (vuur == null) {
                    fout.add(lijst.getKey() + " " + plek.toShortString() + ": no campfire block (" + vloer.naam(plek) + ")");
                } else {
                    // Binnen twee blokken van het vuur moet een niet-afgesloten staanplek zijn.
                    boolean staan = false;
                    // Searches the 5x5x5 cube around the fire, skipping the fire cell itself, and
                    // stops at the first cell that passes both checks.
                    for (BlockPos kijk : BlockPos.betweenClosed(vuur.offset(-2, -2, -2), vuur.offset(2, 2, 2))) {
                        if (kijk.equals(vuur)) continue;
                        if (NpcVloer.staan(vloer, kijk) && !vloer.afgesloten(kijk, 20000)) { staan = true; break; }
                    }
                    if (!staan)
                        fout.add(lijst.getKey() + " " + vuur.toShortString() + ": nowhere to stand next to it");
                }
            }
        }
        LoggerFactory.getLogger("guhs/npcvloer").info(
                "campfires zones 1-3 checked on the tiles: {}, problems {}: {}", men, fout.size(), fout);
        // Fails if 30 or fewer positions were read, before the problem list is even judged.
        helper.assertTrue(men > 30, "the campfire lists were read: " + men);
        helper.assertTrue(fout.isEmpty(), fout.size() + " campfires missing / unreachable: " + String.join(" | ", fout));
        helper.succeed();
    }

    /** De schuifpuzzel wordt niet over of vlak naast een kampvuur gestempeld. */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 400)
    public static void puzzelNooitOverEenKampvuur(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        PuzzelDef puzzel = Puzzels.def("z2_ijsschuif");
        helper.assertTrue(puzzel != null, "the slide puzzle of the Knuffelmeer exists");

        BlockPos hoek = helper.absolutePos(BlockPos.ZERO);
        // A fixed height of 240 above the test's corner column keeps the floor apart from the
        // template.
        BlockPos anker = new BlockPos(hoek.getX(), 240, hoek.getZ());
        int straal = 36; // halve breedte van de stenen vloer rond het kampvuur
        try {
            // Stenen vloer met een kampvuur in het midden.
            for (int dx = -straal; dx <= straal; dx++)
                for (int z = -straal; z <= straal; z++)
                    level.setBlock(anker.offset(dx, -1, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
            // The floor sits one block below the anchor and the campfire on the anchor itself, so
            // the floor is 73 by 73 blocks.
            level.setBlock(anker, Blocks.CAMPFIRE.defaultBlockState(), Block.UPDATE_CLIENTS);

            BlockPos oorsprong = PuzzelStempel.zoek(level, puzzel, anker);

            // Het kampvuur moet minstens marge blokken buiten de gestempelde kamer liggen.
            int marge = 2;
            // Half-open box: with origin x 100, breed 8 and marge 2, any campfire x from 98 to 109
            // counts as touching; Z is checked the same way with diep, and Y is not checked.
            boolean raakt =
                    anker.getX() >= oorsprong.getX() - marge && anker.getX() < oorsprong.getX() + puzzel.breed() + marge
                            && anker.getZ() >= oorsprong.getZ() - marge && anker.getZ() < oorsprong.getZ() + puzzel.diep() + marge;
            helper.assertTrue(!raakt, "the stamp keeps " + marge + " blocks from the campfire: origin "
                    + oorsprong.toShortString() + ", campfire " + anker.toShortString());
        } finally {
            // Vloer en kampvuur weer opruimen.
            for (int dx = -straal; dx <= straal; dx++)
                for (int z = -straal; z <= straal; z++)
                    level.setBlock(anker.offset(dx, -1, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            level.setBlock(anker, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        helper.succeed();
    }
}
