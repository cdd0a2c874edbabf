package nl.qualero.guhs.feature.vadsrijk.wezens;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;

import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.world.TikWacht;

/**
 * GameTests voor TikWacht en de opruim-tik van {@link Sfeer}.
 */
public class VadsrijkTikWachtGameTests {

	private static final String BATCH = "vadsrijk_tikwacht";

	/**
	 * {@code TikWacht.alle} slaat null-entries over en geeft een lege lijst bij een null-bron.
	 */
	@GuhTest(template = "empty", batch = BATCH)
	public static void alleSlaatNullOver(GameTestHelper helper) {
		ServerLevel sl = helper.getLevel();
		Entity a = EntityType.ARMOR_STAND.create(sl, EntitySpawnReason.COMMAND);
		Entity b = EntityType.ARMOR_STAND.create(sl, EntitySpawnReason.COMMAND);
		List<Entity> metNull = new ArrayList<>(Arrays.asList(a, null, b, null));
		List<Entity> l = TikWacht.alle(metNull);
		// This also checks that the non-null entries keep their order.
		helper.assertTrue(l.size() == 2 && l.get(0) == a && l.get(1) == b,
			"the nulls are dropped: " + l.size());
		helper.assertTrue(TikWacht.alle(null).isEmpty(), "no source = an empty list");
		helper.succeed();
	}

	/**
	 * Entiteiten weggooien terwijl over {@code TikWacht.alle(getAllEntities())} gelopen wordt.
	 */
	@GuhTest(template = "empty", batch = BATCH)
	public static void weggooienTijdensLopen(GameTestHelper helper) {
		ServerLevel sl = helper.getLevel();
		List<Entity> gemaakt = new ArrayList<>();
		for (int i = 0; i < 12; i++) {
			Entity e = helper.spawn(EntityType.ARMOR_STAND, new BlockPos(1, 2, 1));
			e.addTag("guhs_vr_sfeer_test");
			gemaakt.add(e);
		}
		int weg = 0;
		// Discarding inside the loop must not disturb iteration, so all 12 have to be reached.
		for (Entity e : TikWacht.alle(sl.getAllEntities())) {
			if (e.entityTags().contains("guhs_vr_sfeer_test")) { e.discard(); weg++; }
		}
		helper.assertTrue(weg == 12, "all 12 discarded while walking: " + weg);
		helper.assertTrue(gemaakt.stream().allMatch(Entity::isRemoved), "they are really gone");
		helper.succeed();
	}

	/**
	 * De opruim-tik van {@link Sfeer} gooit niet en haalt getagde wezens zonder speler in de buurt weg.
	 */
	@GuhTest(template = "empty", batch = BATCH)
	public static void sfeerOpruimTik(GameTestHelper helper) {
		ServerLevel sl = helper.getLevel();
		List<Entity> gemaakt = new ArrayList<>();
		for (int i = 0; i < 6; i++) {
			Entity e = helper.spawn(EntityType.ARMOR_STAND, new BlockPos(1, 2, 1));
			e.addTag(Sfeer.TAG);
			gemaakt.add(e);
		}
		// het weghalen alleen controleren als er echt geen speler dichtbij is
		boolean geenPlayerDichtbij = gemaakt.stream().allMatch(e -> sl.getNearestPlayer(e, 64) == null);
		// Runs one tick later, so the spawned stands are in the level when the cleanup runs.
		helper.runAfterDelay(1, () -> {
			boolean ok = TikWacht.veilig("test:sfeer", () -> {
				long t = sl.getGameTime();
				// When t % 200 == 100, tick() runs ruimOp itself and fills nothing, since such t
				// never divides by 40. Either way the cleanup runs exactly once.
				if (t % 200 != 100) Sfeer.ruimOp(sl); else Sfeer.tick(sl); // forceer het pad, wat de game-time ook is
			});
			helper.assertTrue(ok, "Sfeer's cleanup never throws");
			if (geenPlayerDichtbij) {
				helper.assertTrue(gemaakt.stream().allMatch(Entity::isRemoved),
					"critters without a player within 64 blocks are removed");
			}
			helper.succeed();
		});
	}

	/**
	 * {@code TikWacht.veilig} vangt gooiende hooks op, telt de fouten en laat een rustige hook gewoon lopen.
	 */
	@GuhTest(template = "empty", batch = BATCH)
	public static void veiligSlikt(GameTestHelper helper) {
		// Dereferencing a null reference throws a NullPointerException on purpose.
		boolean eerste = TikWacht.veilig("test:gooit", () -> { Entity e = null; e.entityTags(); });
		boolean tweede = TikWacht.veilig("test:gooit", () -> { throw new IllegalStateException("test"); });
		helper.assertTrue(!eerste && !tweede, "both throws were caught");
		// This only requires at least one counted failure for this key, not exactly two.
		helper.assertTrue(TikWacht.fouten("test:gooit") >= 1L, "the second one is counted for the rate-limited log");
		helper.assertTrue(TikWacht.veilig("test:goed", () -> {}), "a quiet hook runs normally");
		helper.succeed();
	}
}
