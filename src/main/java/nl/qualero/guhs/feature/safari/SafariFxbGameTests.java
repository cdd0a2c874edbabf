package nl.qualero.guhs.feature.safari;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Blocks;

import nl.qualero.guhs.feature.beverbeek.BeverbeekRanger;
import nl.qualero.guhs.feature.safari.momenten.Parade;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.item.SuperkompasItem;

/** Safaritoetsen voor waterplekken, aquariumpopulatie en de busstation-aanwijzing. */
public class SafariFxbGameTests {

    private static final String BATCH = "safari";

    /** Vissen zwemmen in het midden van het water, zeesterren liggen op de
     *  bodem — nooit hangend op het wateroppervlak. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void safariVisZwemtInHetMidden(GameTestHelper h) {
        // Eén waterkolom, 6 diep, op een steenbodem.
        h.setBlock(new BlockPos(2, 1, 2), Blocks.STONE);
        // Water fills relative y 2..7 above the stone at y 1, a column 6 deep. Its top block is at
        // y 7.
        for (int y = 2; y <= 7; y++) h.setBlock(new BlockPos(2, y, 2), Blocks.WATER);
        BlockPos top = h.absolutePos(new BlockPos(2, 7, 2));
        // The fifth argument is set 20 below the top, well past the stone floor. The last argument
        // is false for a swimmer's spot and true for a bottom dweller's.
        BlockPos vis = SafariDier.waterPlek(h.getLevel(), top.getX(), top.getY(), top.getZ(),
                top.getY() - 20, false);
        BlockPos bodem = SafariDier.waterPlek(h.getLevel(), top.getX(), top.getY(), top.getZ(),
                top.getY() - 20, true);
        // This is relative to the structure origin. With water at 2..7, the middle band 3..5
        // excludes both the surface and the floor.
        int y = vis.getY() - h.absolutePos(BlockPos.ZERO).getY();
        h.assertTrue(y >= 3 && y <= 5,
                "a fish swims in the middle (rel. y 3..5), not at the top: " + y);
        // The lowest water block, relative y 2, lies directly on the stone.
        h.assertTrue(bodem.getY() - h.absolutePos(BlockPos.ZERO).getY() == 2,
                "a starfish lies on the bottom");
        h.succeed();
    }

    /** Een aquarium is nooit bijna leeg: regenboogvissen leven in een school en
     *  kwallen hebben een minimum; decoratie en gewone dieren hebben dat niet. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void safariAquariumNooitBijnaLeeg(GameTestHelper h) {
        ParkData d = ParkData.get();
        // These are the minimum counts per species: a school of 8 rainbow fish and 3 jellyfish.
        // Decoration and ordinary animals have 0.
        h.assertTrue(Populatie.minimum(d.soort("regenboogvis")) == 8, "rainbow fish: a school");
        h.assertTrue(Populatie.minimum(d.soort("kwal")) == 3, "jellyfish: at least 3");
        h.assertTrue(Populatie.minimum(d.soort("anemoon")) == 0, "the anemone is decoration");
        h.assertTrue(Populatie.minimum(d.soort("leeuw")) == 0, "a lion: just its family");
        h.succeed();
    }

    /** De ranger wijst het Safari Busstation: de windrichtingen kloppen, het
     *  busstation staat op de Superkompas en de parade heeft twee pinguïnjongen. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void safariRangerWijstHetBusstation(GameTestHelper h) {
        // Negative z is north and positive x is east, so (200, -200) is northeast.
        h.assertTrue("noord".equals(BeverbeekRanger.richting(0, -300)), "north");
        h.assertTrue("oost".equals(BeverbeekRanger.richting(300, 0)), "east");
        h.assertTrue("zuid".equals(BeverbeekRanger.richting(0, 300)), "south");
        h.assertTrue("west".equals(BeverbeekRanger.richting(-300, 0)), "west");
        h.assertTrue("noordoost".equals(BeverbeekRanger.richting(200, -200)), "northeast");
        // A negative category means the Superkompas does not list the name.
        h.assertTrue(SuperkompasItem.categoryOf("safari_busstation") >= 0,
                "the Superkompas lists the busstation");
        h.assertTrue(Parade.BABYS.size() == 2,
                "two little penguins walk in the parade");
        h.succeed();
    }
}
