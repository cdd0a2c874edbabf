package nl.qualero.guhs.feature.einde2.bouwaarde.client;

import net.neoforged.bus.api.IEventBus;

/** Client-kant van dit domein; er valt niets te registreren. */
public final class E2BouwAardeClient {

	private E2BouwAardeClient() {
	}

	/**
	 * Takes the mod bus but registers nothing on it.
	 */
	public static void init(IEventBus modBus) {
		// niets te registreren
	}
}
