package nl.qualero.guhs.feature.safari.kern;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.network.ModNetworking;

/**
 * Stuurt de safaristand van een speler naar zijn kant.
 */
public final class SafariSync {
	/** De laatst ontvangen stand; begint leeg, zodat lezers nooit null krijgen. */
	public static volatile CompoundTag stand = new CompoundTag();

	/** Wie er wacht op een nieuwe stand. */
	public static volatile Consumer<CompoundTag> ontvanger = t -> {
	};

	/** De hele stand in één pakket; gestuurd bij inloggen, wereldwissel en na elke verandering. */
	public record Stand(CompoundTag data) implements CustomPacketPayload {
		/**
		 * The payload id must be the same on both sides, or the packet is not recognised.
		 */
		public static final CustomPacketPayload.Type<Stand> TYPE = new CustomPacketPayload.Type<>(Guhs.id("safari_stand"));

		public static final StreamCodec<FriendlyByteBuf, Stand> STREAM_CODEC =
				StreamCodec.composite(ByteBufCodecs.COMPOUND_TAG, Stand::data, Stand::new);

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}

		public static void handle(Stand p, IPayloadContext context) {
			// The stand is set before the listener is called, so a listener reading
			// SafariSync.stand already sees the new state. Each packet replaces the whole state
			// and is never merged.
			SafariSync.stand = p.data();
			SafariSync.ontvanger.accept(p.data());
		}
	}

	/** De stand van deze speler naar z'n kant sturen. */
	public static void stuur(ServerPlayer p) {
		// A copy is sent so that later server changes to the record do not alter the packet.
		ModNetworking.sendTo(p, new Stand(SafariSpeler.tag(p.level().getServer(), p.getUUID()).copy()));
	}

	public static void payloads(PayloadRegistrar registrar) {
		// This is registered server-to-client only.
		registrar.playToClient(Stand.TYPE, Stand.STREAM_CODEC, (payload, context) -> Stand.handle(payload, context));
	}

	// ========================================================================
	// Gebeurtenissen

	/** Bij inloggen meteen de stand sturen. */
	static void bijInloggen(PlayerEvent.PlayerLoggedInEvent event) {
		// The instanceof check skips any player that is not a ServerPlayer, such as client-side
		// copies.
		if (event.getEntity() instanceof ServerPlayer p) {
			stuur(p);
		}
	}

	static void bijWereldWissel(PlayerEvent.PlayerChangedDimensionEvent event) {
		// The stand is sent again after every dimension change.
		if (event.getEntity() instanceof ServerPlayer p) {
			stuur(p);
		}
	}

	private SafariSync() {
	}
}
