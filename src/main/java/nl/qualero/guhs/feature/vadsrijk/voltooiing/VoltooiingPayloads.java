/*
 * Defines the network payloads for the completion book and campfire journeys, and wires them to
 * their handlers. The four server-to-player payloads are passed to swappable static consumers,
 * which do nothing until the player side assigns its own. The two player-to-server payloads go to
 * server-side handlers, but only when the sender is a ServerPlayer. Each record pairs a Type id
 * with a StreamCodec built with composite over its fields. register must run on the registrar
 * before any of these packets can be sent or received.
 */
package nl.qualero.guhs.feature.vadsrijk.voltooiing;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/**
 * Pakketten voor het voltooiingsboek en de kampvuurreizen.
 */
public final class VoltooiingPayloads {
	/** Ontvangt de inhoud van het boek aan de kant van de speler. */
	public static Consumer<Boek> boekOntvanger = b -> {};
	/** Ontvangt een bereikte mijlpaal. */
	public static Consumer<Toast> toastOntvanger = t -> {};
	/** Een reis begint. */
	public static Consumer<Reis> reisOntvanger = r -> {};
	/** De reis is voorbij. */
	public static Consumer<ReisKlaar> reisKlaarOntvanger = r -> {};

	private VoltooiingPayloads() {}

	/**
	 * Each lambda reads its ontvanger field when a packet arrives, not when it is registered, so a
	 * consumer assigned after registration still receives every later packet.
	 */
	static void register(PayloadRegistrar r) {
		r.playToClient(Boek.TYPE, Boek.STREAM_CODEC, (p, ctx) -> boekOntvanger.accept(p));
		r.playToClient(Toast.TYPE, Toast.STREAM_CODEC, (p, ctx) -> toastOntvanger.accept(p));
		r.playToClient(Reis.TYPE, Reis.STREAM_CODEC, (p, ctx) -> reisOntvanger.accept(p));
		r.playToClient(ReisKlaar.TYPE, ReisKlaar.STREAM_CODEC, (p, ctx) -> reisKlaarOntvanger.accept(p));
		// A sender that is not a ServerPlayer is ignored. Otherwise the chosen id goes to
		// KampvuurReizen.opKies exactly as received.
		r.playToServer(ReisKies.TYPE, ReisKies.STREAM_CODEC, (p, ctx) -> {
			if (ctx.player() instanceof ServerPlayer sp) nl.qualero.guhs.feature.vadsrijk.voltooiing.KampvuurReizen.opKies(sp, p.id());
		});
		// Only the sending player is passed on. VoltooiingRegistry.open decides what to show.
		r.playToServer(Open.TYPE, Open.STREAM_CODEC, (p, ctx) -> {
			if (ctx.player() instanceof ServerPlayer sp) nl.qualero.guhs.feature.vadsrijk.voltooiing.VoltooiingRegistry.open(sp);
		});
	}

	/**
	 * Sends to one player only. Voltooiing uses this for milestone toasts.
	 */
	static void stuur(ServerPlayer p, net.minecraft.network.protocol.common.custom.CustomPacketPayload s) { net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p, s); }

	/** Server → speler: de inhoud van het boek. */
	public record Boek(CompoundTag data) implements CustomPacketPayload {
		/**
		 * Each payload's id must differ from every other registered id. Otherwise the two types
		 * could not be told apart on arrival.
		 */
		public static final Type<Boek> TYPE = new Type<>(Guhs.id("vr_voltooiing_boek"));
		/**
		 * The tag is written whole. The field order in composite sets the byte order, so both
		 * sides must run the same codec.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Boek> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.COMPOUND_TAG, Boek::data, Boek::new);
		@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
	}

	/** Server → speler: "[zone] — zoveel procent". */
	public record Toast(String zoneKey, int procent) implements CustomPacketPayload {
		public static final Type<Toast> TYPE = new Type<>(Guhs.id("vr_voltooiing_toast"));
		/**
		 * The zone key is written before the percentage. Voltooiing.vier sends MIJLPALEN[nu] only
		 * for nu 1 to 3, so procent is 25, 50 or 75, and each fits in one VAR_INT byte.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Toast> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.STRING_UTF8, Toast::zoneKey, ByteBufCodecs.VAR_INT, Toast::procent, Toast::new);
		@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
	}

	/** Speler → server: doe het boek open. */
	public record Open(String zone) implements CustomPacketPayload {
		public static final Type<Open> TYPE = new Type<>(Guhs.id("vr_voltooiing_open"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Open> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.STRING_UTF8, Open::zone, Open::new);
		@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
	}

	/** Server → speler: een reis begint. */
	public record Reis(CompoundTag data) implements CustomPacketPayload {
		public static final Type<Reis> TYPE = new Type<>(Guhs.id("vr_kampvuur_reis"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Reis> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.COMPOUND_TAG, Reis::data, Reis::new);
		@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
	}

	/** Speler → server: de held koos een plek. */
	public record ReisKies(String id) implements CustomPacketPayload {
		public static final Type<ReisKies> TYPE = new Type<>(Guhs.id("vr_kampvuur_reis_kies"));
		public static final StreamCodec<RegistryFriendlyByteBuf, ReisKies> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.STRING_UTF8, ReisKies::id, ReisKies::new);
		@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
	}

	/** Server → speler: de reis is klaar. */
	public record ReisKlaar(int ticks) implements CustomPacketPayload {
		public static final Type<ReisKlaar> TYPE = new Type<>(Guhs.id("vr_kampvuur_reis_klaar"));
		/**
		 * The tick count is written as a VAR_INT, so small counts take fewer bytes.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, ReisKlaar> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, ReisKlaar::ticks, ReisKlaar::new);
		@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
	}
}
