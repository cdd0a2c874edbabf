package nl.qualero.guhs.feature.einde2.h2water;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/**
 * Netwerkpakketten voor H2 water: de toestand en het tijdelijk blanco tonen
 * van spelers.
 */
public final class E2H2WaterPayloads {

	/** De toestand voor de client: soort wordt lokaal bewaard. */
	public record Toestand(int soort) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Toestand> TYPE =
			new CustomPacketPayload.Type<>(Guhs.id("einde2_h2_water_toestand"));
		public static final StreamCodec<FriendlyByteBuf, Toestand> STREAM_CODEC =
			StreamCodec.composite(ByteBufCodecs.VAR_INT, Toestand::soort, Toestand::new);

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}

		public static void handle(Toestand payload, IPayloadContext context) {
			// The value is only stored, and it stays until wis resets it to 0.
			Client.toestand = payload.soort();
		}
	}

	/**
	 * Een speler is voor het opgegeven aantal ticks blanco.
	 */
	public record Blanco(java.util.UUID speler, int ticks) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Blanco> TYPE =
			new CustomPacketPayload.Type<>(Guhs.id("einde2_h2_water_blanco"));
		public static final StreamCodec<FriendlyByteBuf, Blanco> STREAM_CODEC =
			StreamCodec.composite(
				net.minecraft.core.UUIDUtil.STREAM_CODEC, Blanco::speler,
				ByteBufCodecs.VAR_INT, Blanco::ticks,
				Blanco::new);

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}

		public static void handle(Blanco payload, IPayloadContext context) {
			net.minecraft.world.level.Level level = context.player().level();
			// Stores an absolute client game time. With ticks 40 at time 1000, the player is
			// blanco through tick 1040.
			Client.BLANCO.put(payload.speler(), level.getGameTime() + payload.ticks());
		}
	}

	/** Client-kant: de huidige toestand en tot welke speltijd spelers blanco zijn. */
	public static final class Client {
		/**
		 * Shared fields: volatile and a concurrent map so values written by the packet handlers
		 * are seen by other readers.
		 */
		public static volatile int toestand;
		public static final java.util.Map<java.util.UUID, Long> BLANCO = new java.util.concurrent.ConcurrentHashMap<>();

		/** Is deze speler nu blanco? Ruimt verlopen vermeldingen op. */
		public static boolean blanco(java.util.UUID speler, long nu) {
			Long tot = BLANCO.get(speler);
			if (tot == null) {
				return false;
			}
			// Strictly greater, so the tick equal to tot still counts as blanco. Entries are
			// removed only when queried or by wis.
			if (nu > tot) {
				BLANCO.remove(speler);
				return false;
			}
			return true;
		}

		public static void wis() {
			toestand = 0;
			BLANCO.clear();
		}

		private Client() {}
	}

	/** Registreert de pakketten naar de client. */
	public static void register(PayloadRegistrar registrar) {
		registrar.playToClient(Toestand.TYPE, Toestand.STREAM_CODEC, (payload, context) -> Toestand.handle(payload, context));
		registrar.playToClient(Blanco.TYPE, Blanco.STREAM_CODEC, (payload, context) -> Blanco.handle(payload, context));
	}

	/** Stuurt alleen naar echte spelers met een verbinding. */
	static void stuur(ServerPlayer p, CustomPacketPayload payload) {
		// Fake players have no client, and a player without a connection cannot receive a packet.
		if (!(p instanceof net.neoforged.neoforge.common.util.FakePlayer)
				&& p.connection != null) {
			nl.qualero.guhs.network.ModNetworking.sendTo(p, payload);
		}
	}

	/** Stuurt het blanco-pakket naar alle spelers binnen 48 blokken. */
	static void blanco(ServerPlayer p, int ticks) {
		Blanco b = new Blanco(p.getUUID(), ticks);
		for (ServerPlayer q : p.level().players()) {
			// Only players in the same level. p itself is at distance 0 and always receives the
			// packet too.
			if (q.distanceToSqr(p) < 48.0 * 48.0) {
				stuur(q, b);
			}
		}
	}

	private E2H2WaterPayloads() {}
}
