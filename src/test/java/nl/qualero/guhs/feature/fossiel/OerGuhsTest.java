/*
 * Checks that hugging a MAMMOETGUH guh with an empty main hand adds one or two white wool to the
 * player's inventory, and that a second hug straight after adds nothing. The server is started
 * once for the class and shared, so the test counts the wool before and after each hug rather than
 * checking totals.
 */
package nl.qualero.guhs.feature.fossiel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.StandInServer;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.registry.ModEntities;

/** The Oerguhs as the player meets them: a hug of the Mammoet-guh gives wool, once in a while. */
class OerGuhsTest {
	private static StandInServer server;

	@BeforeAll
	static void start() {
		// Set before StandInServer.start() so the property is already in place when the server
		// comes up.
		System.setProperty("fml.gameDir", "target/run");
		server = StandInServer.start();
	}

	private static int wol(Inventory inv) {
		int n = 0;
		// Walks every slot and sums the stack counts, so wool spread over several stacks is
		// counted in full: stacks of 1 and 2 give 3.
		for (int i = 0; i < inv.getContainerSize(); i++) if (inv.getItem(i).is(Items.WHITE_WOOL)) n += inv.getItem(i).getCount();
		return n;
	}

	@Test
	void aHugOfTheMammoetGuhGivesWoolAndThenItRests() {
		var p = server.player();
		GuhEntity mammoet = ModEntities.GUH.get().create(server.level(), EntitySpawnReason.COMMAND);
		mammoet.setVariant(GuhVariant.MAMMOETGUH);
		mammoet.snapTo(p.getX() + 1, p.getY(), p.getZ(), 0, 0);
		server.level().addFreshEntity(mammoet);
		// Emptying the main hand stops anything the player held in an earlier test from taking
		// part in the hug.
		p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
		// The baseline matters because the shared player may already carry wool.
		int voor = wol(p.getInventory());

		p.interactOn(mammoet, InteractionHand.MAIN_HAND, mammoet.position());
		int na = wol(p.getInventory());
		assertTrue(na - voor >= 1 && na - voor <= 2, "one or two wool: " + (na - voor));

		// The second hug comes with no tick in between, so the wool count must stay exactly at na.
		p.interactOn(mammoet, InteractionHand.MAIN_HAND, mammoet.position());
		assertEquals(na, wol(p.getInventory()), "no more wool right after");
		mammoet.discard();
	}
}
