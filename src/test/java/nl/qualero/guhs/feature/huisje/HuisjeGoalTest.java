/*
 * Builds a huisje next to the player with a chest, a dandelion in its garden and a guh moved in.
 * It ticks the server and counts the dandelions in the chest. HuisjeGoal.TEST_DAGDEEL pins the
 * part of day for that house, so the day test expects at least one flower and the night test
 * expects none. The @AfterEach takes everything down again, so each test starts from an empty spot
 * on the shared server.
 */
package nl.qualero.guhs.feature.huisje;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.fml.loading.StandInServer;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.klusjes.BloemetjesKlus;
import nl.qualero.guhs.feature.knus.Dagdeel;
import nl.qualero.guhs.registry.ModEntities;

/** A guh that lives in a huisje takes up the house jobs by itself: it picks the flowers in the garden and brings them to the chest. */
class HuisjeGoalTest {
	private static StandInServer server;
	/**
	 * Kept in fields so weg can find and remove what huisjeMetBloem built.
	 */
	private Huisje huisje;
	private GuhEntity guh;

	@BeforeAll
	static void start() {
		System.setProperty("fml.gameDir", "target/run");
		server = StandInServer.start();
	}

	/** A huisje beside the player with a chest, a dandelion in its garden and a guh living in it. */
	private ChestBlockEntity huisjeMetBloem(Dagdeel dagdeel) {
		var level = server.level();
		BlockPos hart = server.player().blockPosition().offset(0, 0, 8);
		huisje = new Huisje(level.dimension(), hart, server.player().getUUID(), 16, 4, new LinkedHashSet<>());
		Huisjes.zet(level.getServer(), huisje);
		// The part of day is keyed by the house's position, which is why weg removes the entry by
		// huisje.pos().
		HuisjeGoal.TEST_DAGDEEL.put(hart, dagdeel);
		level.setBlockAndUpdate(hart.east(), Blocks.CHEST.defaultBlockState());
		level.setBlockAndUpdate(hart.offset(4, 0, 3), Blocks.DANDELION.defaultBlockState());
		guh = ModEntities.GUH.get().create(level, EntitySpawnReason.COMMAND);
		// The guh starts two blocks west of the heart, centred on the block.
		guh.snapTo(hart.getX() - 2 + 0.5, hart.getY(), hart.getZ() + 0.5, 0, 0);
		level.addFreshEntity(guh);
		// trekIn must return true, or the guh is not a resident and neither test means anything.
		assertTrue(Huisjes.trekIn(huisje, guh), "the guh moves in");
		return (ChestBlockEntity) level.getBlockEntity(hart.east());
	}

	private static int paardenbloemen(ChestBlockEntity kist) {
		int n = 0;
		// Sums dandelion counts over all chest slots, as the wool count does in the other test.
		for (int i = 0; i < kist.getContainerSize(); i++) if (kist.getItem(i).is(Blocks.DANDELION.asItem())) n += kist.getItem(i).getCount();
		return n;
	}

	@AfterEach
	void weg() {
		guh.discard();
		HuisjeGoal.TEST_DAGDEEL.remove(huisje.pos());
		Huisjes.weg(server.level().getServer(), huisje);
		server.level().setBlockAndUpdate(huisje.pos().offset(4, 0, 3), Blocks.AIR.defaultBlockState());
		server.level().setBlockAndUpdate(huisje.pos().east(), Blocks.AIR.defaultBlockState());
		// BloemetjesKlus.vergeet runs last, after the guh, the house and the blocks are gone.
		BloemetjesKlus.vergeet();
	}

	@Test
	void aResidentPicksTheFlowersOfItsGardenIntoTheChest() {
		ChestBlockEntity kist = huisjeMetBloem(Dagdeel.DAG);
		// 200 ticks give the guh time to walk to the flower and back to the chest; the failure
		// message reports where it ended up.
		server.tick(200);
		assertTrue(paardenbloemen(kist) >= 1, "a dandelion in the chest; the guh is at " + guh.blockPosition());
	}

	@Test
	void atNightTheResidentsDoNoJobs() {
		ChestBlockEntity kist = huisjeMetBloem(Dagdeel.NACHT);
		server.tick(200);
		// At NACHT the chest must hold exactly zero dandelions after the same 200 ticks.
		assertEquals(0, paardenbloemen(kist));
	}
}
