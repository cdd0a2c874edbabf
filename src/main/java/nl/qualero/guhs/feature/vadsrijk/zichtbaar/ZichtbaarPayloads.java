package nl.qualero.guhs.feature.vadsrijk.zichtbaar;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/**
 * De draad van de zichtbare uitrusting. Server→client: de look-item-ids
 * (leeg per vrij slot) van één speler.
 */
public final class ZichtbaarPayloads {

	private ZichtbaarPayloads() {
	}

	/** Client-kant handler; standaard doet hij niets. */
	public static Consumer<Uitrusting> ontvanger = u -> {
	};

	static void register(PayloadRegistrar r) {
		// Reads ontvanger at receive time, so a handler set later still takes effect.
		r.playToClient(Uitrusting.TYPE, Uitrusting.STREAM_CODEC,
				(Uitrusting p, IPayloadContext c) -> ontvanger.accept(p));
	}

	/**
	 * Naar één client; fouten bij het sturen worden genegeerd.
	 */
	static void stuur(ServerPlayer naar, CustomPacketPayload s) {
		// Zonder verbinding niets sturen.
		if (naar.connection == null) {
			return;
		}
		try {
			// Send errors are dropped; callers cannot tell whether the packet left.
			PacketDistributor.sendToPlayer(naar, s);
		} catch (RuntimeException ignored) {
		}
	}

	/** Naar iedereen die {@code van} in beeld heeft en naar hemzelf; fouten worden genegeerd. */
	static void stuurRond(ServerPlayer van, CustomPacketPayload s) {
		try {
			// Includes the player himself, so his own client gets his look too.
			PacketDistributor.sendToPlayersTrackingEntityAndSelf(van, s);
		} catch (RuntimeException ignored) {
		}
	}

	/** Looks in de volgorde van Looks.VOLGORDE. */
	public record Uitrusting(UUID speler, List<String> looks) implements CustomPacketPayload {
		/**
		 * Both sides must register this same id for the payload to be recognised.
		 */
		public static final Type<Uitrusting> TYPE =
				new Type<>(Guhs.id("vr_u_zichtbaar_uitrusting"));
		/**
		 * The list codec allows at most 16 entries, so VOLGORDE must stay at 16 slots or fewer or
		 * encoding fails.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Uitrusting> STREAM_CODEC =
				StreamCodec.composite(
						UUIDUtil.STREAM_CODEC, Uitrusting::speler,
						// hoogstens 16 looks
						ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(16)),
						Uitrusting::looks,
						Uitrusting::new);

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}
}
