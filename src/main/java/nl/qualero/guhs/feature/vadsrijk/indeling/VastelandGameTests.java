/*
 * Checks the mainland section of the map in one game test. The helper copies one chunk of a map
 * tile into a distant test area and counts block ids by substring. The test then asks Barrieres
 * which spots are passable, both with the GrauweNevel flags switched off and with them switched
 * on. It also checks translation keys, biome ids for fixed positions, and whether ZeeVulling
 * covers the seas around the continent.
 */
package nl.qualero.guhs.feature.vadsrijk.indeling;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import nl.qualero.guhs.feature.vadsrijk.biomen.VadsrijkBiomen;
import nl.qualero.guhs.feature.vadsrijk.kern.wereld.KaartFeature;
import nl.qualero.guhs.gametest.GuhTest;

public class VastelandGameTests {
	/**
	 * Batch name passed to the test annotation below.
	 */
	private static final String B = "vadsrijk_vasteland";

	/// Plaatst de chunk van de kaarttegel rond wx,wz op een testplek en telt per woord de blokken tussen y0 en y1 waarvan de id dat woord bevat.
	private static int[] tel(GameTestHelper helper, int wx, int wz, int y0, int y1, String... woorden) {
		ServerLevel sl = helper.getLevel();
		// Tiles are 64 blocks wide, and floorDiv and floorMod keep negative coordinates on the
		// correct tile. For example, wz=-1390 gives tz=-22 (since -22*64=-1408), an offset of 18
		// within the tile, and lcz=1.
		int tx = Math.floorDiv(wx, 64), tz = Math.floorDiv(wz, 64);
		int lcx = Math.floorMod(wx, 64) / 16, lcz = Math.floorMod(wz, 64) / 16;
		// An empty Optional becomes null here, so the assertion on the next line fails the test
		// with the tile coordinates.
		StructureTemplate t = KaartFeature.tegel(sl, tx, tz).orElse(null);
		helper.assertTrue(t != null, "mainland tile " + tx + "," + tz + " is in the map");
		// Each of the four chunk columns inside a tile gets its own test chunk, two apart, around
		// chunk 22000. For wx=3880, lcx=2 and cx=22004.
		int cx = 22000 + lcx * 2, cz = 22000 + lcz * 2;
		// Loads the target chunk before blocks are written into it.
		sl.getChunk(cx, cz);
		int x0 = cx * 16, z0 = cz * 16;
		// The bounding box spans the full world height but only this one chunk, so placement
		// writes no blocks outside it.
		BoundingBox chunk = new BoundingBox(x0, sl.getMinY(), z0, x0 + 15, sl.getMaxY(), z0 + 15);
		StructurePlaceSettings s = new StructurePlaceSettings().setBoundingBox(chunk).setIgnoreEntities(true).setKnownShape(true);
		// Shifts the tile origin back by lcx and lcz chunks, so the wanted chunk of the tile lands
		// exactly on x0,z0.
		BlockPos hoek = new BlockPos(x0 - lcx * 16, 0, z0 - lcz * 16);
		t.placeInWorld(sl, hoek, hoek, s, sl.getRandom(), 18);
		KaartFeature.vergeet(sl, tx, tz);
		int[] n = new int[woorden.length];
		BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
		// y0 is inclusive and y1 is exclusive. Matching is by substring, so "bricks" also counts
		// stone_bricks, and one block can add to several counters.
		for (int y = y0; y < y1; y++)
			for (int x = 0; x < 16; x++)
				for (int z = 0; z < 16; z++) {
					// Only the path of the registry key is compared, without the namespace.
					String id = BuiltInRegistries.BLOCK.getKey(sl.getBlockState(m.set(x0 + x, y, z0 + z)).getBlock()).getPath();
					for (int i = 0; i < woorden.length; i++)
						if (id.contains(woorden[i])) n[i]++;
				}
		return n;
	}

	@GuhTest(template = "empty", batch = B, timeoutTicks = 400)
	public static void vastelandLaadtEnSluit(GameTestHelper helper) {
		// Vadsstroom-brug: stenen dek met water eronder
		int[] brug = tel(helper, 3880, -1390, 50, 80, "stone_brick", "water");
		// Each threshold is a lower bound on the counts from tel, checked for the chunk that
		// contains the given spot.
		helper.assertTrue(brug[0] > 20 && brug[1] > 300, "the Vadsstroom bridge chunk: stone bricks " + brug[0] + ", water " + brug[1]);
		// west-tunnel: steen, zeelantaarns en water op de bodem
		int[] tunnel = tel(helper, 4552, -1400, 58, 80, "stone_brick", "sea_lantern", "water");
		helper.assertTrue(tunnel[0] > 30 && tunnel[1] >= 1 && tunnel[2] > 10, "the west tunnel chunk: stone bricks " + tunnel[0] + ", lights " + tunnel[1] + ", culvert water " + tunnel[2]);
		// Keizer-poort: tralies en deepslate
		int[] poort = tel(helper, 6085, -2670, 60, 200, "iron_bars", "deepslate");
		helper.assertTrue(poort[0] > 10 && poort[1] > 100, "a Keizer gate: bars " + poort[0] + ", deepslate " + poort[1]);
		// het watervalgordijn aan de west-mond
		int[] gordijn = tel(helper, 4446, -1400, 66, 76, "water");
		helper.assertTrue(gordijn[0] > 20, "the west mouth's waterfall curtain: water " + gordijn[0]);
		// karavaanrust, stal en brugwachtershuis
		int[] rust = tel(helper, 3698, -1236, 60, 75, "campfire", "barrel");
		helper.assertTrue(rust[0] >= 1 && rust[1] >= 3, "the caravan rest: campfire " + rust[0] + ", crates " + rust[1]);
		int[] stal = tel(helper, 3658, -1300, 60, 85, "hay_block", "dark_oak_stairs");
		helper.assertTrue(stal[0] >= 3 && stal[1] > 20, "the Pluimguh stable: hay " + stal[0] + ", roof " + stal[1]);
		int[] huis = tel(helper, 3896, -1361, 60, 85, "spruce_door", "bricks");
		helper.assertTrue(huis[0] >= 2 && huis[1] > 4, "the bridge-keeper's cottage: door " + huis[0] + ", chimney " + huis[1]);

		// Barrières: vrije plekken
		helper.assertTrue(Barrieres.vrij(3880, 67, -1390), "the Vadsstroom bridge (no-man's-land) is free");
		// A spot counts as free when Barrieres.vrij returns true for that x, y, z.
		helper.assertTrue(Barrieres.vrij(4000, 66, -1300), "the no-man's-land between zone 6 and 7 is free");
		helper.assertTrue(Barrieres.vrij(3730, 70, -760) && Barrieres.vrij(3840, 64, -1828), "zone 6 and zone 7 stay free");
		// nevel uit en paradijs open: kieszones en paradijs vrij
		try {
			// These are static flags, so they are changed for the whole server. The finally block
			// sets both back to true even when an assertion fails.
			GrauweNevel.aan = false;
			GrauweNevel.paradijsOpen = true;
			helper.assertTrue(Barrieres.vrij(5200, 70, -480) && Barrieres.vrij(5480, 76, -2280), "kieszone A and B are land");
			helper.assertTrue(Barrieres.vrij(4950, 66, -1250), "the paradise basin is open land");
			// binnenin beide tunnels vrij
			helper.assertTrue(Barrieres.vrij(4550, 66, -1399) && Barrieres.vrij(4950, 77, -1000), "inside both tunnels is open");
			helper.assertTrue(Barrieres.vrij(5170, 115, -1730), "the pass is open");
		} finally {
			// Everything after this block relies on the nevel being on again, which makes kieszone
			// A and B closed.
			GrauweNevel.aan = true;
			GrauweNevel.paradijsOpen = true;
		}
		// nevel aan: kieszone A en B dicht; paradijs en west-ingang open
		helper.assertTrue(!Barrieres.vrij(5200, 70, -480) && !Barrieres.vrij(5480, 76, -2280), "kieszone A and B lie behind the nevel");
		helper.assertTrue(Barrieres.vrij(4950, 66, -1250) && Barrieres.vrij(4405, 66, -1399), "the paradise and its west entrance are open");
		// de top van de bergring en de Keizerzone zijn dicht
		helper.assertTrue(!Barrieres.vrij(4950, 224, -1774), "the ring's crest is forbidden");
		helper.assertTrue(!Barrieres.vrij(4550, 217, -1399), "the ring above the west tunnel is forbidden");
		helper.assertTrue(!Barrieres.vrij(6250, 146, -3150), "the Keizerzone is forbidden");
		// de open zee ver voor de oostkust duwt terug
		helper.assertTrue(!Barrieres.vrij(7100, 62, -1000), "the open sea far off the east coast pushes back");
		// Checks the barrier kind as well as the blocking, for the same two forbidden spots as
		// above.
		helper.assertTrue("keizer".equals(Barrieres.soort(6250, 146, -3150, false)) && "bergring".equals(Barrieres.soort(4950, 224, -1774, false)), "barrier kinds");
		// teksten
		Language taal = Language.getInstance();
		// Each key must exist in the loaded language, or the barrier and sign texts would be
		// missing.
		helper.assertTrue(taal.has("vadsrijk.indeling.barriere.keizer") && taal.has("vadsrijk.indeling.barriere.bergring")
				&& taal.has("vadsrijk.indeling.barriere.vasteland") && taal.has("vadsrijk.vasteland.bord.a.1"), "texts");

		// biomen en hun namen
		String[][] bio = {
				{"4000", "-1300", "vl_niemandsland"},
				{"4900", "-1300", "vl_paradijs"},
				{"4950", "-1774", "vl_paradijsbergen"},
				{"5200", "-480", "ridderrijk_veld"},
				{"5480", "-2280", "vl_kieszone_b"},
				{"5080", "-3200", "vl_kieszone_c"},
				{"5980", "-1250", "boek"},
				{"6250", "-3150", "vl_keizerrijk"}};
		for (String[] b : bio) {
			// Each row holds x, z and the expected biome id. Every lookup is made at y=64.
			String id = VadsrijkBiomen.id(Integer.parseInt(b[0]), 64, Integer.parseInt(b[1]));
			helper.assertTrue(b[2].equals(id), "biome at " + b[0] + "," + b[1] + ": " + id + " (want " + b[2] + ")");
			// Every expected biome also needs a name key with the guhs vadsrijk prefix.
			helper.assertTrue(taal.has("biome.guhs.vadsrijk_" + b[2]), "biome name " + b[2]);
		}
		// A point far off the east coast must not get a mainland biome, which all start with
		// "vl_".
		helper.assertTrue(!VadsrijkBiomen.id(7100, 64, -1000).startsWith("vl_"), "the sea stays sea");
		// ZeeVulling dekt de zeeën rond het continent
		helper.assertTrue(ZeeVulling.inZee(7100, -4200) && ZeeVulling.inZee(3300, -4280), "ZeeVulling covers the continent's seas");
		// Reached only when no assertion above has failed.
		helper.succeed();
	}
}
