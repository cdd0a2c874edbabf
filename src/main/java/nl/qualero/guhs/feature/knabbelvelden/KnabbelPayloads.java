/*
 * Defines four network payloads for the pension feature and registers their codecs and handlers.
 * Two go to the client (Open, Vraag) and carry a CompoundTag straight to KnabbelveldenClient. The
 * other two go to the server (Actie, MeeNaarHuis) and are acted on only when the sending player is
 * a ServerPlayer. Each record pairs a Type id with a StreamCodec whose field order fixes the wire
 * layout. register wires all four, and must run from the RegisterPayloadHandlersEvent.
 */
package nl.qualero.guhs.feature.knabbelvelden;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.knabbelvelden.client.KnabbelveldenClient;

/**
 * De pakketten van het pensioen. Open opent het scherm met gegevens van de
 * server; actie stuurt wat de speler bij een portaal doet; vraag geeft de
 * client een vraag door; mee naar huis neemt een geest mee.
 */
public final class KnabbelPayloads {

	/**
	 * Server-to-client payload that carries a whole CompoundTag, so the client screen gets
	 * whatever the server packed, with no typed fields.
	 */
	public record Open(CompoundTag data) implements CustomPacketPayload {
		public static final Type<Open> TYPE = new Type<>(Guhs.id("knabbelvelden_open"));
		public static final StreamCodec<FriendlyByteBuf, Open> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.COMPOUND_TAG, Open::data,
			Open::new);

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}

		/**
		 * Runs on the client side because it is registered with playToClient; the context is not
		 * used.
		 */
		public static void handle(Open payload, IPayloadContext context) {
			KnabbelveldenClient.open(payload.data());
		}
	}

	/**
	 * The portal position travels as a packed long and is unpacked with BlockPos.of in handle;
	 * soort and bevestigd are passed on unchanged to Pensioen.actie.
	 */
	public record Actie(long portaal, int soort, List<UUID> guhs, boolean bevestigd) implements CustomPacketPayload {
		public static final Type<Actie> TYPE = new Type<>(Guhs.id("knabbelvelden_actie"));
		/**
		 * The composite writes and reads the fields in this order, so changing the order changes
		 * the wire format for both sides; the UUID list is capped at 512 entries and a longer list
		 * fails to encode or decode.
		 */
		public static final StreamCodec<FriendlyByteBuf, Actie> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_LONG, Actie::portaal,
			ByteBufCodecs.VAR_INT, Actie::soort,
			UUIDUtil.STREAM_CODEC.apply(ByteBufCodecs.list(512)), Actie::guhs,
			ByteBufCodecs.BOOL, Actie::bevestigd,
			Actie::new);

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}

		public static void handle(Actie payload, IPayloadContext context) {
			// Only a ServerPlayer is acted on, so the call into Pensioen always runs with a
			// server-side player and never on the client.
			if (context.player() instanceof ServerPlayer p) {
				Pensioen.actie(p, BlockPos.of(payload.portaal()), payload.soort(), payload.guhs(), payload.bevestigd());
			}
		}
	}

	public record Vraag(CompoundTag data) implements CustomPacketPayload {
		public static final Type<Vraag> TYPE = new Type<>(Guhs.id("knabbelvelden_vraag"));
		public static final StreamCodec<FriendlyByteBuf, Vraag> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.COMPOUND_TAG, Vraag::data,
			Vraag::new);

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}

		public static void handle(Vraag payload, IPayloadContext context) {
			KnabbelveldenClient.vraag(payload.data());
		}
	}

	/**
	 * Carries only an int, which handle passes with the sending player to Geesten.meeNaarHuis.
	 */
	public record MeeNaarHuis(int entity) implements CustomPacketPayload {
		public static final Type<MeeNaarHuis> TYPE = new Type<>(Guhs.id("knabbelvelden_mee"));
		public static final StreamCodec<FriendlyByteBuf, MeeNaarHuis> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, MeeNaarHuis::entity,
			MeeNaarHuis::new);

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}

		public static void handle(MeeNaarHuis payload, IPayloadContext context) {
			if (context.player() instanceof ServerPlayer p) {
				Geesten.meeNaarHuis(p, payload.entity());
			}
		}
	}

	static void register(RegisterPayloadHandlersEvent event) {
		// The string is the protocol version shared by all four payloads registered below.
		PayloadRegistrar registrar = event.registrar("1");
		registrar.playToClient(Open.TYPE, Open.STREAM_CODEC, Open::handle);
		registrar.playToServer(Actie.TYPE, Actie.STREAM_CODEC, Actie::handle);
		registrar.playToClient(Vraag.TYPE, Vraag.STREAM_CODEC, Vraag::handle);
		registrar.playToServer(MeeNaarHuis.TYPE, MeeNaarHuis.STREAM_CODEC, MeeNaarHuis::handle);
	}

	private KnabbelPayloads() {
	}
}
