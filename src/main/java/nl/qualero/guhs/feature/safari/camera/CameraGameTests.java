/*
 * Game tests in the "safari" batch that check four things: how `Foto` turns points into stars and
 * writes its tag, how daily missions from `Missies` are chosen and matched, how `Fotograaf.kijk`
 * sees through stone, glass and water, and how `GuhNummers` numbers tamed guhs for each owner.
 * Each test checks its results with `helper.assertTrue` and ends with `succeed`. The sight test
 * spawns a lion and waits two ticks before casting its rays.
 */
package nl.qualero.guhs.feature.safari.camera;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.safari.SafariDier;
import nl.qualero.guhs.feature.safari.SafariFeature;
import nl.qualero.guhs.feature.safari.kriebel.KriebelBlokken;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.quest.GuhNummers;

/**
 * Gametests voor de camera: de sterren van een foto, wat de camera door blokken heen ziet, en de
 * nummers van getemde guhs.
 */
public class CameraGameTests {

	private static final String BATCH = "safari";
	private static final String VLOER = "px_test_16";

	/** Punten, sterren, de foto-tag en de missies van de dag. */
	@GuhTest(template = "empty", batch = BATCH)
	public static void sterren(GameTestHelper helper) {
		// The last four numbers are `afstand`, `midden`, `actiePunt` and `extra`, which `punten`
		// adds up: `niks` 0, `ver` 1, `twee` 2+1=3, `mooi` 2+1+1+1=5. `sterren` maps at most 1 to
		// one star, at most 3 to two, and anything higher to three.
		var niks = new Foto("leeuw", "man", "savanne", "idle", false, false, false, 1, 1, 0, 0, 0, 0);
		var ver = new Foto("leeuw", "man", "savanne", "idle", false, false, false, 1, 1, 1, 0, 0, 0);
		var twee = new Foto("leeuw", "man", "savanne", "idle", false, false, false, 1, 1, 2, 1, 0, 0);
		var mooi = new Foto("rode_panda", "vrouw", "bamboe", "slaap", true, true, false, 2, 1, 2, 1, 1, 1);

		helper.assertTrue(niks.sterren() == 1 && ver.sterren() == 1,
				"0 and 1 point: 1 star");
		helper.assertTrue(twee.sterren() == 2,
				"3 points: 2 stars");
		helper.assertTrue(mooi.punten() == 5 && mooi.sterren() == 3,
				"5 points: 3 stars");

		// For `mooi`, `slaapt` gives the action "slaap", `afstand` 2 sets `Dichtbij`, and `zelfde`
		// 2 sets `Familie`.
		CompoundTag tag = mooi.tag(7L, "Dev");
		helper.assertTrue("slaap".equals(tag.getStringOr("Actie", ""))
						&& tag.getBooleanOr("Baby", false)
						&& tag.getBooleanOr("Dichtbij", false)
						&& tag.getBooleanOr("Familie", false)
						&& tag.getIntOr("Sterren", 0) == 3,
				"the photo tag keeps action, baby, close, family, stars");
		// A walking zebra that is not asleep gets an empty action word, the same as "idle".
		helper.assertTrue("".equals(new Foto("zebra", "vrouw", "savanne", "walk", false, false, false, 1, 1, 0, 0, 0, 0).actieWoord()),
				"walking is no special action");

		// The same seed is asked for twice, so the list must be the same each time: three
		// missions, each of a different kind.
		List<Missies.Missie> a = Missies.van(123L);
		List<Missies.Missie> b = Missies.van(123L);
		helper.assertTrue(a.size() == 3 && a.equals(b)
						&& a.stream().map(Missies.Missie::soort).distinct().count() == 3L,
				"three different missions per day");

		// `mooi` sleeps with three stars; `twee` is awake with two, so it fails the same mission.
		helper.assertTrue(new Missies.Missie(Missies.Soort.SLAPEND_3, "", "").klopt(mooi),
				"a sleeping 3-star photo");
		helper.assertTrue(!new Missies.Missie(Missies.Soort.SLAPEND_3, "", "").klopt(twee),
				"not an awake 2-star one");
		// The zone mission compares its last argument with the photo's zone, which is "bamboe" for
		// `mooi`.
		helper.assertTrue(new Missies.Missie(Missies.Soort.ZONE, "", "bamboe").klopt(mooi),
				"an animal from the bamboo mountains");
		helper.succeed();
	}

	/**
	 * Een leeuw in beeld: vrij zichtbaar, achter steen, achter glas, en achter de eigen glassoorten
	 * met water erachter.
	 */
	@GuhTest(template = VLOER, batch = BATCH, timeoutTicks = 40)
	public static void zicht(GameTestHelper helper) {
		var plek = new BlockPos(10, 1, 8);
		SafariDier d = (SafariDier) helper.spawn((EntityType) SafariFeature.DIER.get(), plek);
		d.zet("leeuw", "man", helper.absolutePos(plek), 3, -1, -1, 0);
		// Without AI the lion stays where it was placed, on the line the test casts along.
		d.setNoAi(true);

		var camera = helper.absolutePos(new BlockPos(3, 1, 8));
		// The eye is 1.0 above the camera block, seven blocks west of the lion along x at the same
		// z.
		Vec3 oog = new Vec3(camera.getX() + 0.5, camera.getY() + 1.0, camera.getZ() + 0.5);

		helper.runAfterDelay(2L, () -> {
			// The direction is computed once and reused for every check, so only the blocks
			// between eye and lion change.
			Vec3 naar = d.getBoundingBox().getCenter().subtract(oog);
			var vrij = Fotograaf.kijk(helper.getLevel(), oog, naar, false);
			helper.assertTrue(vrij != null && "leeuw".equals(vrij.soort()),
					"a lion in plain sight is in the picture");

			// Een muur van steen.
			for (int y = 1; y <= 4; y++) {
				// The wall fills x=6, between the camera at x=3 and the lion at x=10, over z 5 to
				// 11 and y 1 to 4, so it crosses the line of sight.
				for (int z = 5; z <= 11; z++) {
					helper.setBlock(new BlockPos(6, y, z), Blocks.STONE.defaultBlockState());
				}
			}
			helper.assertTrue(Fotograaf.kijk(helper.getLevel(), oog, naar, false) == null,
					"a stone wall hides it");

			// Een muur van glas.
			for (int y = 1; y <= 4; y++) {
				for (int z = 5; z <= 11; z++) {
					helper.setBlock(new BlockPos(6, y, z), Blocks.GLASS.defaultBlockState());
				}
			}
			helper.assertTrue(Fotograaf.kijk(helper.getLevel(), oog, naar, false) != null,
					"through glass it can be seen");

			// De eigen glassoorten en gekleurd glas, met water erachter.
			for (Block glas : List.of((Block) KriebelBlokken.TERRARIUMGLAS.get(), (Block) KriebelBlokken.KASGLAS.get(),
					Blocks.PINK_STAINED_GLASS)) {
				for (int y = 1; y <= 4; y++) {
					for (int z = 5; z <= 11; z++) {
						helper.setBlock(new BlockPos(6, y, z), glas.defaultBlockState());
						// Water sits right behind the glass at x=7; each pass of the loop
						// overwrites the previous glass kind in the same cells.
						helper.setBlock(new BlockPos(7, y, z), Blocks.WATER.defaultBlockState());
					}
				}
				helper.assertTrue(Fotograaf.kijk(helper.getLevel(), oog, naar, false) != null,
						"through " + glas + " and water it can be seen");
			}

			// `yRot(1.2f)` turns the direction about 1.2 radians, roughly 69 degrees, around the
			// vertical axis, so the ray misses the lion.
			helper.assertTrue(Fotograaf.kijk(helper.getLevel(), oog, naar.yRot(1.2f), false) == null,
					"looking far away: not in the picture");
			helper.succeed();
		});
	}
	/**
	 * Getemde guhs krijgen per eigenaar een vast nummer, vanaf 1.
	 */
	@GuhTest(template = "empty", batch = BATCH)
	public static void guhNummers(GameTestHelper helper) {
		MinecraftServer server = helper.getLevel().getServer();
		// Fresh random ids keep this test apart from numbers already stored on the server.
		var eigenaar = UUID.randomUUID();
		var a = UUID.randomUUID();
		var b = UUID.randomUUID();

		// For a new owner, the first guh gets 1 and the next gets 2.
		int na = GuhNummers.getemd(server, eigenaar, a);
		int nb = GuhNummers.getemd(server, eigenaar, b);
		helper.assertTrue(na == 1 && nb == 2, "the first tamed guh is #1, the next #2 (was " + na + ", " + nb + ")");
		// Calling `getemd` again for `a` returns its stored 1 instead of giving out 3; `nummer`
		// only reads.
		helper.assertTrue(GuhNummers.getemd(server, eigenaar, a) == 1
						&& GuhNummers.nummer(server, eigenaar, b) == 2,
				"numbers stay");
		// A guh this owner never tamed gets 0.
		helper.assertTrue(GuhNummers.nummer(server, eigenaar, UUID.randomUUID()) == 0,
				"a guh that isn't theirs has no number");
		// The same guh `a` under a different owner starts again at 1, because the counts are kept
		// per owner.
		helper.assertTrue(GuhNummers.getemd(server, UUID.randomUUID(), a) == 1,
				"every owner counts from 1");
		helper.succeed();
	}
}
