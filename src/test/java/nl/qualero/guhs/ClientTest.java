package nl.qualero.guhs;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.neoforged.fml.loading.StandInClient;
import net.neoforged.fml.loading.StandInServer;

import nl.qualero.guhs.client.GuhKeys;
import nl.qualero.guhs.client.GuhRenderer;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModMenus;

/** Loads the mod as a client: its client side registers renderers, screens and keys, its own and the features'. */
class ClientTest {
	private static StandInClient client;

	@BeforeAll
	static void start() {
		System.setProperty("fml.gameDir", "target/run");
		client = StandInServer.startClient().client();
	}

	@Test
	void theClientSideRegistersItsRenderersScreensAndKeys() {
		assertInstanceOf(GuhRenderer.class, client.entityRenderers().get(ModEntities.GUH.get()));
		assertTrue(client.menuScreens().getScreens().containsKey(ModMenus.BANK_GUH.get()));
		assertTrue(client.keyMappings().getMappings().stream().anyMatch(k -> k.getCategory() == GuhKeys.CATEGORY),
				"a feature's key in the guhs category");
	}
}
