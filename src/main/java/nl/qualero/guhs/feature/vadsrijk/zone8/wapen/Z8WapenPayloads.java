/*
 * Defines the network packets of the coat-of-arms drawing feature and connects them to their
 * handlers. Five record types go from server to player and are passed unchanged to the replaceable
 * static consumers. Four go from player to server and become calls on Z8Wapens, each run on the
 * server thread through op. Every record has its own TYPE and a StreamCodec whose field order is
 * the order on the wire, and all pixel arrays share one length-bounded codec.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.wapen;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/**
 * De kanalen van het wapenteken. Twee kanten: wat de speler maakt
 * (teken/opslaan/zijn wapen vragen) en wat het rijk toont en weet.
 */
public final class Z8WapenPayloads {

	// ------------------------------------------- statische consumers
	//  Standaard doen ze niets; wie de pakketten wil ontvangen,
	//  vervangt ze.
	public static java.util.function.Consumer<Open> open = p -> {};
	/**
	 * The handlers in register read these fields on every packet, not once at registration. A
	 * consumer assigned later therefore receives every packet that arrives after the assignment,
	 * and until then packets of that kind are dropped.
	 */
	public static java.util.function.Consumer<Antwoord> antwoord = p -> {};
	public static java.util.function.Consumer<Lijst> lijst = p -> {};
	public static java.util.function.Consumer<Data> data = p -> {};
	public static java.util.function.Consumer<Staat> staat = p -> {};

	/** Hoogstens 20000 bytes aan pixels. */
	private static final StreamCodec<ByteBuf, byte[]> PIXELS =
			ByteBufCodecs.byteArray(20000);

	private Z8WapenPayloads() {}

	/** Veilig versturen: geen verbinding, geen verzending. */
	static void stuur(ServerPlayer p, CustomPacketPayload pakket) {
		// stuur returns nothing, so a caller cannot tell whether the packet went out: a missing
		// connection and a RuntimeException while sending both end silently.
		if (p.connection == null) return;

		try {
			PacketDistributor.sendToPlayer(p, pakket);
		} catch (RuntimeException ignored) {
			// fouten bij het versturen worden genegeerd.
		}
	}

	/** Een handeling voor een serverspeler. */
	private interface Doet { void doe(ServerPlayer speler); }

	/**
	 * Packets whose context player is not a ServerPlayer are dropped here. For the rest, the
	 * action is queued on the server's executor instead of run inline, so the handler returns at
	 * once and the work happens later on the main thread.
	 */
	private static void op(IPayloadContext c, Doet doet) {
		if (!(c.player() instanceof ServerPlayer sp)) return;
		//  Uitvoeren op de serverthread.
		sp.level().getServer().execute(() -> doet.doe(sp));
	}

	/**
	 * Each payload type is registered once with its TYPE and STREAM_CODEC. Player-bound handlers
	 * ignore the context and only forward the decoded record, while server-bound ones go through
	 * op.
	 */
	static void register(PayloadRegistrar r) {
		// Server -> speler.
		r.playToClient(Lijst.TYPE, Lijst.STREAM_CODEC, (p, c) -> lijst.accept(p));
		r.playToClient(Open.TYPE, Open.STREAM_CODEC, (p, c) -> open.accept(p));
		r.playToClient(Antwoord.TYPE, Antwoord.STREAM_CODEC, (p, c) -> antwoord.accept(p));
		r.playToClient(Data.TYPE, Data.STREAM_CODEC, (p, c) -> data.accept(p));
		r.playToClient(Staat.TYPE, Staat.STREAM_CODEC, (p, c) -> staat.accept(p));

		// Speler -> server: teken opslaan / annuleren, voor iemand
		// opvragen.
		r.playToServer(Opslaan.TYPE, Opslaan.STREAM_CODEC, (p, c) ->
				op(c, sp -> Z8Wapens.opslaan(sp, p.token(), p.vorm(), p.pixels())));

		// Only the token travels here; what it refers to is decided by Z8Wapens.annuleer.
		r.playToServer(Annuleer.TYPE, Annuleer.STREAM_CODEC, (p, c) ->
				op(c, sp -> Z8Wapens.annuleer(sp, p.token())));

		r.playToServer(Vraag.TYPE, Vraag.STREAM_CODEC, (p, c) ->
				op(c, sp -> Z8Wapens.vraag(sp, p.maker())));

		r.playToServer(Doe.TYPE, Doe.STREAM_CODEC, (p, c) ->
				op(c, sp -> Z8Wapens.doe(sp, p.wat())));
	}

	/** Eén wapen in een lijst. */
	public record Rij(UUID maker, String naam, int versie,
					  boolean armschild, long ridder) {

		/**
		 * On the wire the order is maker, naam, versie, armschild, ridder. The name is limited to
		 * 64 characters by stringUtf8(64), and versie and ridder use variable-length encoding, so
		 * a ridder of 0 takes a single byte.
		 */
		public static final StreamCodec<ByteBuf, Rij> STREAM_CODEC =
				StreamCodec.composite(
						UUIDUtil.STREAM_CODEC, Rij::maker,
						ByteBufCodecs.stringUtf8(64), Rij::naam,
						ByteBufCodecs.VAR_INT, Rij::versie,
						ByteBufCodecs.BOOL, Rij::armschild,
						ByteBufCodecs.VAR_LONG, Rij::ridder,
						Rij::new
				);
	}

	/** Een lijst van wapens. */
	public record Lijst(boolean alles, List<Rij> rijen) implements CustomPacketPayload {

		public static final Type<Lijst> TYPE = new Type<>(Guhs.id("vr_z8_wapen_lijst"));
		/**
		 * The boolean alles is written before the rows, and a list holds at most 8192 rows; a
		 * longer list fails to encode or decode rather than being cut short.
		 */
		public static final StreamCodec<ByteBuf, Lijst> STREAM_CODEC =
				StreamCodec.composite(
						ByteBufCodecs.BOOL, Lijst::alles,
						Rij.STREAM_CODEC.apply(ByteBufCodecs.list(8192)), Lijst::rijen,
						Lijst::new
				);

		@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
	}

	/** Opent het tekenscherm met een vorm en pixels. */
	public record Open(int token, int vorm, byte[] pixels, boolean armschild)
			implements CustomPacketPayload {

		public static final Type<Open> TYPE = new Type<>(Guhs.id("vr_z8_wapen_open"));
		/**
		 * Pixels go through PIXELS, so an array over 20000 bytes cannot be sent in this packet.
		 */
		public static final StreamCodec<ByteBuf, Open> STREAM_CODEC =
				StreamCodec.composite(
						ByteBufCodecs.VAR_INT, Open::token,
						ByteBufCodecs.VAR_INT, Open::vorm,
						PIXELS, Open::pixels,
						ByteBufCodecs.BOOL, Open::armschild,
						Open::new
				);

		@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
	}

	/** Wel of niet gelukt, met een sleutel. */
	public record Antwoord(int token, boolean ok, String sleutel)
			implements CustomPacketPayload {

		public static final Type<Antwoord> TYPE = new Type<>(Guhs.id("vr_z8_wapen_antwoord"));
		/**
		 * The key string is limited to 128 characters.
		 */
		public static final StreamCodec<ByteBuf, Antwoord> STREAM_CODEC =
				StreamCodec.composite(
						ByteBufCodecs.VAR_INT, Antwoord::token,
						ByteBufCodecs.BOOL, Antwoord::ok,
						ByteBufCodecs.stringUtf8(128), Antwoord::sleutel,
						Antwoord::new
				);

		@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
	}

	/** Het wapen van een maker. */
	public record Data(UUID maker, int versie, int vorm, byte[] pixels)
			implements CustomPacketPayload {

		public static final Type<Data> TYPE = new Type<>(Guhs.id("vr_z8_wapen_data"));
		/**
		 * This shares the PIXELS limit with Open and Opslaan, so all three carry at most 20000
		 * pixel bytes.
		 */
		public static final StreamCodec<ByteBuf, Data> STREAM_CODEC =
				StreamCodec.composite(
						UUIDUtil.STREAM_CODEC, Data::maker,
						ByteBufCodecs.VAR_INT, Data::versie,
						ByteBufCodecs.VAR_INT, Data::vorm,
						PIXELS, Data::pixels,
						Data::new
				);

		@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
	}

	/** Aantal poorten en zalen van de speler. */
	public record Staat(int poorten, int zalen) implements CustomPacketPayload {

		public static final Type<Staat> TYPE = new Type<>(Guhs.id("vr_z8_wapen_staat"));
		public static final StreamCodec<ByteBuf, Staat> STREAM_CODEC =
				StreamCodec.composite(
						ByteBufCodecs.VAR_INT, Staat::poorten,
						ByteBufCodecs.VAR_INT, Staat::zalen,
						Staat::new
				);

		@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
	}

	// ------------------------------------------- van speler naar server

	/** Een getekend wapen opslaan. */
	public record Opslaan(int token, int vorm, byte[] pixels)
			implements CustomPacketPayload {

		public static final Type<Opslaan> TYPE = new Type<>(Guhs.id("vr_z8_wapen_opslaan"));
		/**
		 * This carries the drawing the player supplies. The 20000-byte PIXELS limit is applied
		 * while decoding, so a larger array is rejected before Z8Wapens.opslaan runs. vorm arrives
		 * as an integer that the codec does not check.
		 */
		public static final StreamCodec<ByteBuf, Opslaan> STREAM_CODEC =
				StreamCodec.composite(
						ByteBufCodecs.VAR_INT, Opslaan::token,
						ByteBufCodecs.VAR_INT, Opslaan::vorm,
						PIXELS, Opslaan::pixels,
						Opslaan::new
				);

		@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
	}

	public record Annuleer(int token) implements CustomPacketPayload {

		public static final Type<Annuleer> TYPE = new Type<>(Guhs.id("vr_z8_wapen_annuleer"));
		public static final StreamCodec<ByteBuf, Annuleer> STREAM_CODEC =
				StreamCodec.composite(ByteBufCodecs.VAR_INT, Annuleer::token, Annuleer::new);

		@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
	}

	/** Het wapen van een ander bekijken. */
	public record Vraag(UUID maker) implements CustomPacketPayload {

		public static final Type<Vraag> TYPE = new Type<>(Guhs.id("vr_z8_wapen_vraag"));
		/**
		 * Asks for the arms of the player with this UUID; any reply comes from Z8Wapens.vraag.
		 */
		public static final StreamCodec<ByteBuf, Vraag> STREAM_CODEC =
				StreamCodec.composite(UUIDUtil.STREAM_CODEC, Vraag::maker, Vraag::new);

		@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
	}

	/** Een actie op naam. */
	public record Doe(String wat) implements CustomPacketPayload {

		public static final Type<Doe> TYPE = new Type<>(Guhs.id("vr_z8_wapen_doe"));
		/**
		 * The action name is at most 16 characters and is passed as is to Z8Wapens.doe, which
		 * decides what each name means.
		 */
		public static final StreamCodec<ByteBuf, Doe> STREAM_CODEC =
				StreamCodec.composite(ByteBufCodecs.stringUtf8(16), Doe::wat, Doe::new);

		@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
	}
}
