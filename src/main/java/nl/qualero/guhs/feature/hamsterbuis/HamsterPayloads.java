package nl.qualero.guhs.feature.hamsterbuis;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.network.ModNetworking;

/**
 * Het netwerkverkeer van het station: de reiskeuze komt de server op, de gebouwde lijst
 * komt de klant af.
 */
public final class HamsterPayloads {

	/** Door de klant gezet; ontvangt de geopende stationsschermen. */
	public static volatile Consumer<Open> KLANT;

	private HamsterPayloads() {
	}

	/**
	 * Open only goes from server to client, and Actie only from client to server.
	 */
	public static void register(PayloadRegistrar registrar) {
		registrar.playToClient(Open.TYPE, Open.STREAM_CODEC,
				(payload, context) -> Open.handle(payload, context));
		registrar.playToServer(Actie.TYPE, Actie.STREAM_CODEC,
				(payload, context) -> Actie.handle(payload, context));
	}

	static void stuur(ServerPlayer p, CustomPacketPayload payload) {
		ModNetworking.sendTo(p, payload);
	}

	/** Laat de klant het scherm van een station openen; {@code data} draagt de inhoud. */
	public record Open(BlockPos station, CompoundTag data) implements CustomPacketPayload {

		public static final Type<Open> TYPE = new Type<>(Guhs.id("hamsterbuis_open"));

		public static final StreamCodec<FriendlyByteBuf, Open> STREAM_CODEC = StreamCodec.composite(
				BlockPos.STREAM_CODEC, Open::station,
				ByteBufCodecs.COMPOUND_TAG, Open::data,
				Open::new);

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}

		static void handle(Open payload, IPayloadContext context) {
			// KLANT is read once into a local, so a change after the null check cannot reach the
			// queued work. With no consumer set, the screen is not opened.
			Consumer<Open> k = KLANT;
			if (k != null) {
				// enqueueWork moves the call off the network thread onto the main thread.
				context.enqueueWork(() -> k.accept(payload));
			}
		}
	}

	/** Een handeling die de klant op een station wil uitvoeren. */
	public record Actie(BlockPos station, int actie, String tekst) implements CustomPacketPayload {

		public static final Type<Actie> TYPE = new Type<>(Guhs.id("hamsterbuis_actie"));

		/** Reis naar een ander station. */
		public static final int REIS = 0;

		/** Geeft het station een nieuwe naam. */
		public static final int HERNOEM = 1;

		/** Zet het station open of dicht voor anderen. */
		public static final int OPENBAAR = 2;

		public static final StreamCodec<FriendlyByteBuf, Actie> STREAM_CODEC = StreamCodec.composite(
				BlockPos.STREAM_CODEC, Actie::station,
				ByteBufCodecs.VAR_INT, Actie::actie,
				ByteBufCodecs.stringUtf8(64), Actie::tekst,
				Actie::new);

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}

		static void handle(Actie payload, IPayloadContext context) {
			context.enqueueWork(() -> {
				Player player = context.player();
				if (!(player instanceof ServerPlayer p)) {
					return;
				}
				// Alleen wie binnen acht blokken van het station staat, mag het bedienen.
				if (p.position().distanceToSqr(Vec3.atCenterOf(payload.station())) > 8 * 8) {
					return;
				}
				// The block at that position must still be a station. A block broken meanwhile, or
				// another block, ends the action here.
				if (!(p.level().getBlockEntity(payload.station()) instanceof Station.BlockEntityImpl s)) {
					return;
				}
				// The action number arrives unchecked. Values other than REIS, HERNOEM and
				// OPENBAAR are passed to actie as they are.
				s.actie(p, payload.actie(), payload.tekst());
			});
		}
	}
}
