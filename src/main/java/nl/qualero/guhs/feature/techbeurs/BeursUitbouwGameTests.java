/*
 * Two game tests share one check, draait, on the hall template: once unrotated and once turned by
 * one step. draait finds the single caretaker block entity, lets BeursUitbouw.vind locate its
 * hall, has the caretaker stamp the annex and the upper floor, and then reads blocks at hall
 * coordinates through Hal.wereld, so the same coordinates serve for either rotation. It then
 * force-loads the chunks under both stamped boxes and polls with succeedWhen until the machines
 * have vadskracht and run, a Wolkenschaapje is sheared and at least 16 tame guhs sit. The chunks
 * it forced are released inside that check, only once every assertion before them has passed.
 */
package nl.qualero.guhs.feature.techbeurs;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.bio.dieren.WolkenschaapjeEntity;
import nl.qualero.guhs.feature.kaaskas.KaaskasBlockEntity;
import nl.qualero.guhs.feature.techsaus.KnuffelsteenGeneratorBlockEntity;
import nl.qualero.guhs.feature.vadsbasis.KnabbelketelBlockEntity;
import nl.qualero.guhs.feature.vadskracht.VadsKracht;
import nl.qualero.guhs.feature.wereld.Bescherming;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * De techbeurs-uitbouw: het beheer vindt zijn hal en stempelt de aanbouw en de
 * bovenverdieping, waarna de machines vadskracht hebben en draaien, een
 * Wolkenschaapje geschoren is en de guhs zitten. Eén keer ongedraaid en één
 * keer gedraaid.
 */
public class BeursUitbouwGameTests {

	/**
	 * Template id of the hall structure that both tests place before draait runs.
	 */
	private static final String HAL = "techbeurs/guhtechniek_beurs";

	/** Machines die in de uitbouw moeten staan en vadskracht moeten hebben. */
	private static final Set<String> MACHINES = Set.of(
			"hapluikje", "knuffelsteen_generator", "bouwblokken_fabriek", "spinmachine",
			"verfbad", "knuffelrecycler", "scheerstal", "kleurmolen", "regenboogpers",
			"kaaskas", "oogster", "guhterminal", "bestelbalie",
			"mega_oven", "knabbel_weerstation", "draaimolen", "wolkenvanger",
			"fossiel_broedmachine", "sterrenkoepel");

	/**
	 * Collects the block entities whose position lies inside the box by walking each chunk the box
	 * touches. The chunk range comes from shifting block coordinates right by 4, e.g. x from 73 to
	 * 109 gives chunks 4 to 6; for negative values the shift floors, so -1 >> 4 is -1. isInside is
	 * inclusive on all sides.
	 */
	static List<BlockEntity> in(ServerLevel level, BoundingBox doos) {
		List<BlockEntity> out = new ArrayList<>();
		for (int cx = doos.minX() >> 4; cx <= doos.maxX() >> 4; cx++) {
			for (int cz = doos.minZ() >> 4; cz <= doos.maxZ() >> 4; cz++) {
				for (BlockEntity be : level.getChunk(cx, cz).getBlockEntities().values()) {
					if (doos.isInside(be.getBlockPos())) {
						out.add(be);
					}
				}
			}
		}
		return out;
	}

	/**
	 * Unrotated run; succeedWhen keeps polling until the 1600-tick timeout.
	 */
	@GuhTest(template = HAL, batch = "techbeurs_uitbouw", timeoutTicks = 1600)
	public static void beursUitbouwDraait(GameTestHelper helper) {
		draait(helper);
	}

	/**
	 * rotationSteps = 1 places the template turned one step, so the hall is found under a turned
	 * draaiing and every hal.wereld lookup below goes through that rotation.
	 */
	@GuhTest(template = HAL, batch = "techbeurs_uitbouw_gedraaid", timeoutTicks = 1600, rotationSteps = 1)
	public static void beursUitbouwGedraaid(GameTestHelper helper) {
		draait(helper);
	}

	private static void draait(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();

		// Het beheer vindt zijn hal en bouwt één keer uit.
		List<BeursBeheer.Kern> beheer = BeursGameTests.alle(helper, BeursBeheer.Kern.class);
		// The template must hold exactly one caretaker; get(0) below depends on this.
		helper.assertTrue(beheer.size() == 1, "one caretaker");
		BeursBeheer.Kern k = beheer.get(0);
		BeursUitbouw.Hal hal = BeursUitbouw.vind(level, k.getBlockPos());
		helper.assertTrue(hal != null, "the caretaker finds its hall");
		helper.assertTrue(k.uitbouw(level), "it stamps the annex and the floors");
		// Calls uitbouw a second time: now it must return false while the stored version equals
		// VERSIE, so a hall already at the current version is not stamped again.
		helper.assertTrue(k.uitbouwVersie() == BeursUitbouw.VERSIE && !k.uitbouw(level), "once: then it has the version");
		// De doorgang naar de aanbouw is open.
		helper.assertTrue(level.getBlockState(hal.wereld(new BlockPos(73, 2, 20))).isAir(),
				"the doorway into the annex");
		// Beide Gloeisterkernen van de nieuwe stukken staan er.
		for (BlockPos kern : List.of(new BlockPos(66, 12, 4), new BlockPos(36, 22, 37))) {
			helper.assertTrue(BuiltInRegistries.BLOCK.getKey(level.getBlockState(hal.wereld(kern)).getBlock())
					.getPath().equals("gloeisterkern"), "a Gloeisterkern at " + kern);
		}
		// Romp en motor van de Kaasraket staan op het platform.
		BlockPos raket = hal.wereld(BeursUitbouw.RAKET);
		helper.assertTrue(
				!level.getBlockState(raket.offset(0, 2, 2)).isAir()
						&& !level.getBlockState(raket.offset(0, 1, 0)).isAir(),
				"romp + motor of the Kaasraket stand on its platform");
		helper.assertTrue(
				BuiltInRegistries.BLOCK.getKey(level.getBlockState(hal.wereld(new BlockPos(7, 13, 20))).getBlock())
						.getPath().equals("wolkenstroom"),
				"the wolkenliftje of the Fabriekshal blows");
		// The two probe points fall inside the two stamped parts: (30, 23, 20) lies in BOVEN (y 11
		// to 38), and (90, 3, 20) lies in AANBOUW (x 73 to 109, y 0 to 13, z 6 to 35).
		helper.assertTrue(
				"guhtechniek_beurs".equals(Bescherming.structuurBij(level, hal.wereld(new BlockPos(30, 23, 20))))
						&& "guhtechniek_beurs".equals(Bescherming.structuurBij(level, hal.wereld(new BlockPos(90, 3, 20)))),
				"the new parts are protected");

		BoundingBox aanbouw = hal.doos(BeursUitbouw.AANBOUW);
		BoundingBox boven = hal.doos(BeursUitbouw.BOVEN);
		// minmax gives the smallest box holding both parts; it is used to search for the sheared
		// sheep.
		AABB alles = AABB.of(aanbouw).minmax(AABB.of(boven));
		List<long[]> geforceerd = new ArrayList<>();
		for (BoundingBox doos : List.of(aanbouw, boven)) {
			for (int cx = doos.minX() >> 4; cx <= doos.maxX() >> 4; cx++) {
				for (int cz = doos.minZ() >> 4; cz <= doos.maxZ() >> 4; cz++) {
					// setChunkForced returns true only when the forced state actually changed, so
					// chunks that were already forced, including chunks shared by both boxes on
					// their second visit, are not recorded and are not released later.
					if (level.setChunkForced(cx, cz, true)) {
						geforceerd.add(new long[] {cx, cz});
					}
				}
			}
		}

		// Wacht tot de machines draaien en de guhs zitten.
		helper.succeedWhen(() -> {
			List<BlockEntity> bes = new ArrayList<>(in(level, aanbouw));
			bes.addAll(in(level, boven));
			int machines = 0;
			for (BlockEntity be : bes) {
				String id = BuiltInRegistries.BLOCK.getKey(be.getBlockState().getBlock()).getPath();
				// Only the registry path is compared, so the namespace plays no part in the match.
				if (MACHINES.contains(id)) {
					machines++;
					helper.assertTrue(VadsKracht.heeftKracht(level, be.getBlockPos()),
							id + " at " + be.getBlockPos().toShortString() + " has vadskracht");
				}
				if (be instanceof KnuffelsteenGeneratorBlockEntity gen) {
					// The message carries saus, vadskracht, whether the caretaker has marked this
					// position, and the vadskracht rules, so a failing poll shows why the
					// generator did not run.
					helper.assertTrue(gen.gemaakt() > 0L,
							"the Knuffelsteen-generator made knuffelsteen (saus "
									+ gen.saus().getAmountAsLong(0) + ", vadskracht "
									+ VadsKracht.heeftKracht(level, gen.getBlockPos()) + ", looked after "
									+ k.gemerkt().contains(gen.getBlockPos()) + ", "
									+ VadsKracht.regels(level, gen.getBlockPos()) + ")");
				}
				if (be instanceof KnabbelketelBlockEntity ketel) {
					helper.assertTrue(ketel.brandt(), "the Knabbelketel at " + be.getBlockPos().toShortString()
							+ " burns");
				}
				if (be instanceof KaaskasBlockEntity kas) {
					helper.assertTrue(kas.saus().getAmountAsLong(0) > 0L, "the Kaaskas has kaassaus");
				}
				// De Komeetkern: zijn net draait.
				if (BuiltInRegistries.BLOCK.getKey(be.getBlockState().getBlock()).getPath().equals("komeetkern")) {
					helper.assertTrue(VadsKracht.net(level, be.getBlockPos()).draait(), "the Komeetkern's net runs");
				}
			}
			// Counts every matching block entity, so the 19 ids in MACHINES set the minimum.
			helper.assertTrue(machines >= MACHINES.size(),
					"every machine of the list is there: " + machines);
			// Een geschoren Wolkenschaapje, en de 16 guhs van de Mega-knuffelcentrale zitten.
			helper.assertTrue(level.getEntitiesOfClass(WolkenschaapjeEntity.class, alles,
					WolkenschaapjeEntity::isGeschoren).size() > 0, "the Scheerstal sheared a Wolkenschaapje");
			// Only tame, seated guhs inside the BOVEN box count toward the 16.
			long zitten = level.getEntitiesOfClass(GuhEntity.class, AABB.of(boven),
					g -> g.isTame() && g.isOrderedToSit()).size();
			helper.assertTrue(zitten >= 16L, "the 16 guhs of the Mega-knuffelcentrale sit: " + zitten);

			// Reached only after every assertion in this poll has passed; releases exactly the
			// chunks this test forced.
			for (long[] c : geforceerd) {
				level.setChunkForced((int) c[0], (int) c[1], false);
			}
		});

		// Removes the protection boxes registered under guhtechniek_beurs, which bescherm set for
		// both stamped parts with their margin.
		Bescherming.wisDozen(level, "guhtechniek_beurs");
	}
}
