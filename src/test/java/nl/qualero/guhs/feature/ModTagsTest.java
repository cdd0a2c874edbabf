/*
 * Checks that a player who clicks a verhuisdoos block holding a zeepje tucks their tamed guh in on
 * that box and is told that the dream starts on the badje island. Bedtime is switched on by
 * command before the click. It shares the one-server setup of the other tests, so everything it
 * changes is undone in the finally.
 */
package nl.qualero.guhs.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInServer;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.dromen.DroomSlapen;
import nl.qualero.guhs.feature.droomspul.DroomspulFeature;
import nl.qualero.guhs.registry.ModEntities;

/** The mod's own tags as a job reads them: the sleeping spots of #guhs:guh_slaapplekken and the dream islands of #guhs:droom_start/*. */
class ModTagsTest {
	static StandInServer server;

	@BeforeAll
	static void start() {
		System.setProperty("fml.gameDir", "target/run");
		server = StandInServer.start();
	}

	@Test
	void aGuhIsTuckedInOnABoxAndTheZeepjeItTakesAlongStartsTheDreamOnTheBadje() {
		ServerLevel level = server.level();
		ServerPlayer p = server.player();
		// The box stands three blocks east and three south of the player.
		BlockPos doos = p.blockPosition().offset(3, 0, 3);
		level.setBlockAndUpdate(doos, DroomspulFeature.DOOS_BLOKKEN.get("verhuisdoos").get().defaultBlockState());
		GuhEntity guh = ModEntities.GUH.get().create(level, EntitySpawnReason.COMMAND);
		// Two blocks east of the box and tamed by the player; the test expects the click to move
		// it onto the box.
		guh.snapTo(doos.getX() + 2, doos.getY(), doos.getZ(), 0, 0);
		guh.tame(p);
		level.addFreshEntity(guh);
		p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(DroomspulFeature.ZEEPJE.get()));
		BlockHitResult klik = new BlockHitResult(Vec3.atCenterOf(doos), Direction.UP, doos, false);
		// Bedtime is switched on before the click and off again in the finally.
		server.command("/guhs droom bedtijd aan");
		try {
			p.gameMode.useItemOn(p, level, p.getMainHandItem(), InteractionHand.MAIN_HAND, klik);
			assertTrue(DroomSlapen.isIngestopt(guh));
			assertEquals(doos, guh.blockPosition());
			// The last message received must be the instoppen.met translation; its third argument,
			// index 2, is a component whose key names the island.
			Component bericht = p.getReceivedMessages().getLast();
			TranslatableContents met = (TranslatableContents) bericht.getContents();
			assertEquals("gui.guhs.dromen.instoppen.met", met.getKey());
			assertEquals("gui.guhs.dromen.eiland.badje", ((TranslatableContents) ((Component) met.getArgs()[2]).getContents()).getKey());
		} finally {
			// Cleanup repeats the click sneaking with an empty hand before bedtime is switched
			// off, so no later test sees this guh tucked in or bedtime on.
			p.setShiftKeyDown(true);
			p.gameMode.useItemOn(p, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND, klik);
			p.setShiftKeyDown(false);
			server.command("/guhs droom bedtijd uit");
			p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
			guh.discard();
			level.setBlockAndUpdate(doos, Blocks.AIR.defaultBlockState());
		}
	}
}
