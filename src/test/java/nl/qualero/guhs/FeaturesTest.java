/*
 * Starts a server with the mod under target/run and checks what the features handed over while
 * loading. The client-bound payload map must hold the BlubSnoes flag type. The GUHS tab must list
 * kaas knabbels first, then every stack Features.creative offers, in that order. Both tests read
 * the one static server that start() sets up.
 */
package nl.qualero.guhs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.StandInServer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.feature.Features;
import nl.qualero.guhs.feature.blub.BlubSnoes;
import nl.qualero.guhs.registry.ModCreativeTabs;
import nl.qualero.guhs.registry.ModItems;

/** What the features hand to the host when the mod loads: their payloads and their creative-tab stacks. */
class FeaturesTest {
	private static StandInServer server;

	@BeforeAll
	static void start() {
		// Set before StandInServer.start() is called; every test class in this document sets the
		// same directory first.
		System.setProperty("fml.gameDir", "target/run");
		server = StandInServer.start();
	}

	@Test
	void theFeaturesPayloadsAreRegistered() {
		assertTrue(PayloadRegistrar.TO_CLIENT.containsKey(BlubSnoes.Vlag.TYPE));
	}

	@Test
	void theGuhsTabShowsEveryFeaturesStacks() {
		// Copied into an ArrayList because List.of cannot be added to. Features.creative then
		// appends each stack's item in the order it offers them.
		List<Item> expected = new ArrayList<>(List.of(ModItems.KAAS_KNABBELS.get()));
		Features.creative(s -> expected.add(s.getItem()));
		List<Item> shown = server.creativeTabs().get(ModCreativeTabs.GUHS_TAB.getKey()).stream().map(ItemStack::getItem).toList();
		// More than 100 guards against Features.creative offering nothing, which would let the
		// prefix check below pass on the single knabbels item alone.
		assertTrue(expected.size() > 100, "stacks: " + expected.size());
		// The tab shows its own stacks first, then those that listeners of the tab event add.
		assertTrue(shown.size() >= expected.size() && shown.subList(0, expected.size()).equals(expected),
				"the tab shows " + shown.size() + " stacks, from the features " + expected.size());
	}
}
