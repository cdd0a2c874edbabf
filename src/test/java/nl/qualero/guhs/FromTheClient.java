package nl.qualero.guhs;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.loading.StandInServer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Hands a payload from the player's client to its handler on the server, as the connection would. */
public final class FromTheClient {
	private FromTheClient() {
	}

	@SuppressWarnings("unchecked")
	public static <T extends CustomPacketPayload> void send(StandInServer server, T payload) {
		var r = (PayloadRegistrar.Registration<T>) PayloadRegistrar.TO_SERVER.get(payload.type());
		r.handler().handle(payload, new IPayloadContext() {
			@Override
			public Player player() {
				return server.player();
			}

			@Override
			public void reply(CustomPacketPayload m) {
			}
		});
	}
}
