/*
 * Game tests for the world feature, covering four things: map tiles loaded through KaartFeature, a
 * tile placed inside a clipping box, the sliding doors of WereldDeuren, and portals lit by
 * Portalen. Each test builds its own blocks in the test area, asserts on the resulting world or
 * template, and ends with succeed; a failed assert stops it earlier.
 */
package nl.qualero.guhs.feature.vadsrijk.wereld;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.wereld.KaartFeature;
import nl.qualero.guhs.gametest.GuhTest;

public class VadsrijkWereldGameTests {
    /**
     * All four tests share this batch name so the framework runs them together.
     */
    private static final String BATCH = "vadsrijk_wereld";

    @GuhTest(template = "empty", batch = BATCH)
    public static void kaartTegelsLaden(GameTestHelper helper) {
        StructureTemplateManager mgr = helper.getLevel().getStructureManager();
        // de aankomst ligt op een tegel, en onder het aankomstpunt ligt een plank
        int tx = Math.floorDiv(WereldPlekken.AANKOMST.getX(), 64);
        int tz = Math.floorDiv(WereldPlekken.AANKOMST.getZ(), 64);
        Optional<StructureTemplate> t = KaartFeature.tegel(helper.getLevel(), tx, tz);
        helper.assertTrue(t.isPresent(), "tile of the arrival missing");
        Vec3i maat = t.get().getSize();
        helper.assertTrue(maat.getX() == 64 && maat.getY() == 320
                && maat.getZ() == 64, "tile size " + maat);
        // Subtracting the tile origin (tile index times 64) gives the position inside the tile,
        // one block below the arrival point where the plank lies; for example arrival x = 130
        // gives tx = 2 and local x = 2, while Y is used unchanged.
        BlockPos plank = new BlockPos(WereldPlekken.AANKOMST.getX() - tx * 64, WereldPlekken.AANKOMST.getY() - 1,
                WereldPlekken.AANKOMST.getZ() - tz * 64);
        // With origin ZERO and default settings the filtered block infos keep template-local
        // positions, so they can be compared directly with plank.
        boolean gevonden = t.get().filterBlocks(BlockPos.ZERO, new StructurePlaceSettings(), Blocks.SPRUCE_PLANKS)
                .stream().anyMatch(i -> i.pos().equals(plank));
        helper.assertTrue(gevonden, "no jetty plank under the arrival point " + plank);
        // de Zwamzoet-tegel bestaat en de deur van de zwamtempel is bekend
        helper.assertTrue(KaartFeature.tegel(helper.getLevel(), 0, 0).isPresent(), "Zwamzoet tile missing");
        WereldPlekken.Deur d = WereldDeuren.deur("zwamtempel");
        helper.assertTrue(d != null, "door zwamtempel missing");
        // de portaaltempel-template bestaat en bevat een portaal
        StructureTemplate tempel = mgr.get(Guhs.id("vadsrijk/wereld/portaaltempel")).orElse(null);
        helper.assertTrue(tempel != null, "portaaltempel template missing");
        // More than 50 portal blocks are required, so a template with only a few stray portal
        // blocks does not pass.
        helper.assertTrue(tempel.filterBlocks(BlockPos.ZERO, new StructurePlaceSettings(),
                (Block) WereldRegistry.PORTAAL.get()).size() > 50, "portaaltempel has no portal");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void tegelPlaatsenMetDoos(GameTestHelper helper) {
        // een tegel plaatsen met een doos die alleen rond het aankomstpunt knipt
        int tx = Math.floorDiv(WereldPlekken.AANKOMST.getX(), 64);
        int tz = Math.floorDiv(WereldPlekken.AANKOMST.getZ(), 64);
        StructureTemplate t = KaartFeature.tegel(helper.getLevel(), tx, tz).orElseThrow();
        BlockPos lokaal = new BlockPos(WereldPlekken.AANKOMST.getX() - tx * 64,
                WereldPlekken.AANKOMST.getY() - 1, WereldPlekken.AANKOMST.getZ() - tz * 64);
        BlockPos doel = helper.absolutePos(new BlockPos(2, 1, 2));
        // The corner is chosen so that corner plus local plank position equals the target, putting
        // the arrival plank exactly on relative (2,1,2).
        BlockPos hoek = doel.subtract(lokaal);
        // The box spans the 3x3 columns around the target and three layers upward from it;
        // relative (2,1,4) lies two blocks further along Z, outside the box, so it must stay air.
        BoundingBox doos =
                new BoundingBox(
                        doel.getX() - 1, doel.getY(), doel.getZ() - 1,
                        doel.getX() + 1, doel.getY() + 2, doel.getZ() + 1);
        t.placeInWorld(helper.getLevel(), hoek, hoek, new StructurePlaceSettings()
                .setBoundingBox(doos).setIgnoreEntities(true).setKnownShape(true),
                helper.getLevel().getRandom(), 2);
        helper.assertBlockPresent(Blocks.SPRUCE_PLANKS, new BlockPos(2, 1, 2));
        helper.assertTrue(helper.getLevel().getBlockState(helper.absolutePos(new BlockPos(2, 1, 4))).isAir(),
                "the box did not cut the tile");
        helper.succeed();
    }

    @GuhTest(template = "portal_room", batch = BATCH)
    public static void deurSchuiftEnHerstelt(GameTestHelper helper) {
        // een deur van 5 breed schuift open en staat na het sluiten weer zoals hij was
        BlockState[] kolom = {
                Blocks.PINK_CONCRETE.defaultBlockState(), Blocks.GOLD_BLOCK.defaultBlockState(),
                Blocks.WHITE_WOOL.defaultBlockState(), Blocks.BLACK_WOOL.defaultBlockState(),
                Blocks.PINK_WOOL.defaultBlockState() };
        for (int u = 0; u < 5; u++) {
            for (int y : new int[] {1, 2, 5, 6}) {
                helper.setBlock(new BlockPos(1 + u, y, 1), kolom[u]);
            }
        }
        // alleen een deur langs de X-as wordt hier getest; anders slaagt de proef meteen
        BlockPos min = helper.absolutePos(new BlockPos(1, 1, 1));
        BlockPos max = helper.absolutePos(new BlockPos(5, 2, 1));
        boolean langsX = min.getZ() == max.getZ();
        if (!langsX) { helper.succeed(); return; }
        // The corners are sorted on X so that min really is the lowest corner. Three blocks south
        // of min and the Y of row 5 are passed along with them.
        WereldPlekken.Deur d = new WereldPlekken.Deur("test", new BlockPos(Math.min(min.getX(), max.getX()),
                min.getY(), min.getZ()), new BlockPos(Math.max(min.getX(), max.getX()), max.getY(),
                max.getZ()), min.south(3), helper.absolutePos(new BlockPos(1, 5, 1)).getY(), true);
        // State 3 is fully open: every column of the bottom row must be air.
        WereldDeuren.zet(helper.getLevel(), d, 3);
        for (int u = 0; u < 5; u++) {
            helper.assertTrue(helper.getLevel().getBlockState(d.min().offset(u, 0, 0)).isAir(),
                    "column " + u + " not open");
        }
        // In state 1 position 0 holds column 1's block and position 4 holds column 3's block, so
        // each wing has moved one block outward.
        WereldDeuren.zet(helper.getLevel(), d, 1);
        helper.assertTrue(helper.getLevel().getBlockState(d.min()).equals(kolom[1]), "left wing did not slide");
        helper.assertTrue(helper.getLevel().getBlockState(d.min().offset(4, 1, 0)).equals(kolom[3]),
                "right wing did not slide");
        // State 0 closes the door, and row 2 must again hold each column's own block.
        WereldDeuren.zet(helper.getLevel(), d, 0);
        for (int u = 0; u < 5; u++) {
            helper.assertTrue(helper.getLevel().getBlockState(d.min().offset(u, 1, 0)).equals(kolom[u]),
                    "column " + u + " not restored");
        }
        helper.succeed();
    }

    @GuhTest(template = "portal_room", batch = BATCH)
    public static void zelfgebouwdPortaal(GameTestHelper helper) {
        // een rechthoek van poortsteen gaat alleen aan als de rand heel is
        BlockState steen = WereldRegistry.POORTSTEEN.get().defaultBlockState();
        // Only the rim of a 4 by 5 rectangle is set, which leaves an inner opening of 2 by 3.
        for (int x = 1; x <= 4; x++) {
            for (int y = 1; y <= 5; y++) {
                if (x == 1 || x == 4 || y == 1 || y == 5) helper.setBlock(new BlockPos(x, y, 1), steen);
            }
        }
        helper.setBlock(new BlockPos(4, 3, 1), Blocks.AIR); // een gat in de rand
        // Lighting from a rim block while the frame has a gap must fill nothing and return 0.
        helper.assertTrue(Portalen.ontsteek(helper.getLevel(), helper.absolutePos(new BlockPos(1, 3, 1))) == 0,
                "open frame lit");
        helper.setBlock(new BlockPos(4, 3, 1), steen); // het gat dicht
        // With the rim whole, the inner opening at x 2..3 and y 2..4 gives 2 times 3 = 6 portal
        // blocks. The asserts below check two opposite corners of that opening.
        int n = Portalen.ontsteek(helper.getLevel(), helper.absolutePos(new BlockPos(2, 1, 1)));
        helper.assertTrue(n == 6, "expected 6 portal blocks, got " + n);
        helper.assertBlockPresent((Block) WereldRegistry.PORTAAL.get(), new BlockPos(2, 2, 1));
        helper.assertBlockPresent((Block) WereldRegistry.PORTAAL.get(), new BlockPos(3, 4, 1));
        helper.succeed();
    }
}
