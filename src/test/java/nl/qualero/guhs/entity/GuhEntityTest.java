/*
 * Works with the player's own guhs on a shared server. The first test feeds two tame guhs knabbels
 * by clicking them, then ticks until a baby appears. The second saves a guh's backpack to tagged
 * output and loads it into a new guh. The first test relies on /guhs raket bemanning to place the
 * guhs that the click lines act on.
 */
package nl.qualero.guhs.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.fml.loading.StandInServer;

import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModItems;

/** The player's own guhs: fed with kaas knabbels they fall in love, and two in love get a baby. */
class GuhEntityTest {
	private static StandInServer server;

	@BeforeAll
	static void start() {
		System.setProperty("fml.gameDir", "target/run");
		server = StandInServer.start();
	}

	@Test
	void twoTameGuhsFedWithKnabbelsGetABaby() {
		// Places three tame guhs beside the player, as FeatureCommandsTest checks; the click lines
		// below expect them to be there.
		server.command("/guhs raket bemanning");
		server.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.KAAS_KNABBELS.get(), 5));
		assertTrue(server.runLine("click 1").get(0).endsWith("(in love)"));
		assertTrue(server.runLine("click 2").get(0).endsWith("(in love)"));
		// Each feeding click uses one knabbel: 5 in hand, two clicks, 3 left.
		assertEquals(3, server.player().getMainHandItem().getCount());
		// Forty ticks give the pair time to breed. Within 8 blocks the count must then be exactly
		// four: the three from the command plus one baby.
		server.tick(40);
		List<GuhEntity> guhs = server.level().getEntitiesOfClass(GuhEntity.class, server.player().getBoundingBox().inflate(8));
		assertEquals(4, guhs.size());
		assertEquals(1, guhs.stream().filter(GuhEntity::isBaby).count());
	}

	@Test
	void whatIsInTheBackpackIsStillThereAfterSavingAndLoading() {
		GuhEntity guh = ModEntities.GUH.get().create(server.level(), EntitySpawnReason.COMMAND);
		guh.getBackpack().setItem(0, new ItemStack(ModItems.KAAS_KNABBELS.get(), 3));
		// The output carries the level's registry access so registry-bound data such as the
		// stack's item can be written; problems are discarded, not reported.
		TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, server.level().registryAccess());
		guh.saveWithoutId(out);
		// A second guh, made with the LOAD reason and filled from the saved result, so the checks
		// read only what survived the round trip. Neither guh is added to the level.
		GuhEntity terug = ModEntities.GUH.get().create(server.level(), EntitySpawnReason.LOAD);
		terug.load(TagValueInput.create(ProblemReporter.DISCARDING, server.level().registryAccess(), out.buildResult()));
		ItemStack stack = terug.getBackpack().getItem(0);
		assertTrue(stack.is(ModItems.KAAS_KNABBELS.get()));
		assertEquals(3, stack.getCount());
	}
}
