/*
 * Defines the network packets of the NPC quest system and registers each one with its handler. The
 * server sends the client these packets: markers, the log tag built by NpcLog.bouw, follower
 * lines, room tips and the travel map. Each is passed on unchanged to a static receiver field that
 * the client side can replace. The client sends the server a request for the log, a travel
 * destination or a follow choice; these are acted on only when the sending player is a
 * ServerPlayer. Each payload pairs a Type, whose id comes from Guhs.id, with a StreamCodec that
 * fixes the field order on the wire.
 */
package nl.qualero.guhs.feature.vadsrijk.npc;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

/** De netwerkpakketten van de NPC-quests: markers, logboek, volger, kamertips en reiskaart. */
public final class NpcPayloads {
	/**
	 * Receivers start as no-ops, so a packet that arrives before its field is replaced is dropped
	 * without error. The handler reads the field when each packet arrives, so a later assignment
	 * applies to every packet after it.
	 */
	public static Consumer<Markers> markerOntvanger = m -> {};
	public static Consumer<Log> logOntvanger = m -> {};
	public static Consumer<Volg> volgOntvanger = m -> {};
	public static Consumer<KamerTip> kamerOntvanger = m -> {};
	public static Consumer<Reiskaart> reiskaartOntvanger = m -> {};

	/**
	 * Static holder only; it is never instantiated.
	 */
	private NpcPayloads() {}

	// ---- pakketten ----

	static void register(final PayloadRegistrar r) {
		// Client-bound registrations ignore the context and forward the payload to whatever
		// receiver the field holds at that moment.
		r.playToClient(Markers.TYPE, Markers.STREAM_CODEC, (m, c) -> markerOntvanger.accept(m));
		r.playToClient(Log.TYPE, Log.STREAM_CODEC, (m, c) -> logOntvanger.accept(m));
		// The log request needs a server-side reply, so it goes to opVraag rather than to a
		// replaceable receiver.
		r.playToServer(LogVraag.TYPE, LogVraag.STREAM_CODEC, NpcPayloads::opVraag);
		r.playToClient(Volg.TYPE, Volg.STREAM_CODEC, (m, c) -> volgOntvanger.accept(m));
		r.playToClient(KamerTip.TYPE, KamerTip.STREAM_CODEC, (m, c) -> kamerOntvanger.accept(m));
		r.playToClient(Reiskaart.TYPE, Reiskaart.STREAM_CODEC, (m, c) -> reiskaartOntvanger.accept(m));
		// Server-bound handlers check the context player, and a sender that is not a ServerPlayer
		// is ignored. The fully qualified name is needed because the nested record Reiskaart hides
		// the class of the same name in this package.
		r.playToServer(ReisKies.TYPE, ReisKies.STREAM_CODEC, (m, c) -> {
			final Player speler = c.player();
			if (speler instanceof ServerPlayer sp) nl.qualero.guhs.feature.vadsrijk.npc.Reiskaart.kies(sp, m.id());
		});
		r.playToServer(VolgKeuze.TYPE, VolgKeuze.STREAM_CODEC, (m, c) -> {
			final Player speler = c.player();
			if (speler instanceof ServerPlayer sp) NpcVolg.keuze(sp, m);
		});
	}

	/** De client vraagt om het logboek; het antwoord is een {@link Log} die meteen opent. */
	private static void opVraag(final LogVraag v, final IPayloadContext c) {
		// Only players for whom Vadsrijk.in holds get an answer; others get nothing. The log is
		// rebuilt on every request, and open is true so the client shows it on arrival.
		if (c.player() instanceof ServerPlayer sp && Vadsrijk.in(sp)) stuur(sp, new Log(NpcLog.bouw(sp), true));
	}

	/** Stuurt een pakket naar één speler. */
	static void stuur(ServerPlayer speler, CustomPacketPayload pakket) {
		// Targets exactly one player; NpcMarkers.tick sends its Markers packet through here only
		// when the marker hash changed or the player was marked.
		PacketDistributor.sendToPlayer(speler, pakket);
	}

	/** ids = entiteit-ids; soort = per id de marker-code uit {@link NpcMarkers}. */
	public record Markers(
					int[] ids,
					byte[] soort) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Markers> TYPE = new CustomPacketPayload.Type<>(Guhs.id("vr_npc_markers"));
		/**
		 * Writes ids as a VarInt array, then soort as a byte array, each with its own length
		 * prefix. The codec does not check that both lengths match. NpcMarkers.tick fills them in
		 * parallel, so soort[i] is the marker for entity ids[i].
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Markers> STREAM_CODEC = StreamCodec.ofMember((m, b) -> {
			b.writeVarIntArray(m.ids);
			b.writeByteArray(m.soort);
		}, b -> new Markers(b.readVarIntArray(), b.readByteArray()));

		/**
		 * Returns TYPE, the id under which register bound this payload's codec and handler.
		 */
		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/** data = {@link NpcLog#bouw}; open = het logboek meteen openen. */
	public record Log(
					CompoundTag data,
					boolean open) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Log> TYPE = new CustomPacketPayload.Type<>(Guhs.id("vr_npc_log"));
		/**
		 * Encodes the tag, then the flag, in record-component order, and decodes them in the same
		 * order.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Log> STREAM_CODEC = StreamCodec.composite(
						ByteBufCodecs.COMPOUND_TAG, Log::data,
						ByteBufCodecs.BOOL, Log::open,
						Log::new);

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/** De stand van de volger: aan of uit, straal aan of uit, en de regels die getoond worden. */
	public record Volg(
					boolean aan,
					boolean straal,
					List<VolgRegel> regels) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Volg> TYPE = new CustomPacketPayload.Type<>(Guhs.id("vr_npc_volg"));
		/**
		 * list(16) limits the follower to 16 lines; a longer list is rejected by the codec.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Volg> STREAM_CODEC = StreamCodec.composite(
						ByteBufCodecs.BOOL, Volg::aan,
						ByteBufCodecs.BOOL, Volg::straal,
						VolgRegel.STREAM_CODEC.apply(ByteBufCodecs.list(16)), Volg::regels,
						Volg::new);

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/** Een kamertip: de taalsleutel van de tekst. */
	public record KamerTip(
					String tekstKey) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<KamerTip> TYPE = new CustomPacketPayload.Type<>(Guhs.id("vr_npc_kamertip"));
		public static final StreamCodec<RegistryFriendlyByteBuf, KamerTip> STREAM_CODEC = StreamCodec.composite(
						ByteBufCodecs.STRING_UTF8, KamerTip::tekstKey,
						KamerTip::new);

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/** De reiskaart: de huidige plek, de bestemmingen, een positie, de gebiedsnamen en de vuren. */
	public record Reiskaart(
					String hier,
					List<ReisPlek> plekken,
					int x,
					int z,
					List<ReisNaam> namen,
					List<ReisVuur> vuren
	) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Reiskaart> TYPE = new CustomPacketPayload.Type<>(Guhs.id("vr_npc_reiskaart"));
		/**
		 * The wire order follows the argument order. plekken may hold up to 16 items, namen up to
		 * 128 and vuren up to 1024. x and z are VarInts, so a negative coordinate takes the full
		 * five bytes.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Reiskaart> STREAM_CODEC = StreamCodec.composite(
						ByteBufCodecs.STRING_UTF8, Reiskaart::hier,
						ReisPlek.STREAM_CODEC.apply(ByteBufCodecs.list(16)), Reiskaart::plekken,
						ByteBufCodecs.VAR_INT, Reiskaart::x,
						ByteBufCodecs.VAR_INT, Reiskaart::z,
						ReisNaam.STREAM_CODEC.apply(ByteBufCodecs.list(128)), Reiskaart::namen,
						ReisVuur.STREAM_CODEC.apply(ByteBufCodecs.list(1024)), Reiskaart::vuren,
						Reiskaart::new);

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/** Een bestemming op de reiskaart met haar staat, een reden en een argument daarbij. */
	public record ReisPlek(
					String id,
					int staat,
					String reden,
					int arg
	) {
		/**
		 * Each destination carries its state as a plain int, plus a reason string and a number
		 * used with that reason.
		 */
		static final StreamCodec<RegistryFriendlyByteBuf, ReisPlek> STREAM_CODEC = StreamCodec.composite(
						ByteBufCodecs.STRING_UTF8, ReisPlek::id,
						ByteBufCodecs.VAR_INT, ReisPlek::staat,
						ByteBufCodecs.STRING_UTF8, ReisPlek::reden,
						ByteBufCodecs.VAR_INT, ReisPlek::arg,
						ReisPlek::new);
	}

	/** Een gebiedsnaam op de reiskaart, met zijn zone en positie. */
	public record ReisNaam(String gebied, int zone, int x, int z) {
		/**
		 * The order on the wire is gebied, zone, x, z, matching the record components.
		 */
		static final StreamCodec<RegistryFriendlyByteBuf, ReisNaam> STREAM_CODEC = StreamCodec.composite(
						ByteBufCodecs.STRING_UTF8, ReisNaam::gebied,
						ByteBufCodecs.VAR_INT, ReisNaam::zone,
						ByteBufCodecs.VAR_INT, ReisNaam::x,
						ByteBufCodecs.VAR_INT, ReisNaam::z,
						ReisNaam::new);
	}

	/** Een vuur op de reiskaart: positie en zone. */
	public record ReisVuur(int x, int z, int zone) {
		/**
		 * The order here is x, z, zone, which differs from ReisNaam, where the zone comes before
		 * the position.
		 */
		static final StreamCodec<RegistryFriendlyByteBuf, ReisVuur> STREAM_CODEC = StreamCodec.composite(
						ByteBufCodecs.VAR_INT, ReisVuur::x,
						ByteBufCodecs.VAR_INT, ReisVuur::z,
						ByteBufCodecs.VAR_INT, ReisVuur::zone,
						ReisVuur::new);

	}

	public record VolgRegel(
					String quest,
					boolean hoofd,
					Component titel,
					Component wat,
					Component waar,
					Optional<Component> extra,
					Optional<BlockPos> doel
	) {
		/**
		 * This codec is hand-written. Each Optional is preceded by a boolean presence flag. The
		 * decoder reads fields in exactly the write order, which relies on Java evaluating
		 * constructor arguments left to right. Any field added on one side must be added at the
		 * same place on the other side.
		 */
		static final StreamCodec<RegistryFriendlyByteBuf, VolgRegel> STREAM_CODEC = StreamCodec.ofMember((r, b) -> {
			b.writeUtf(r.quest);
			b.writeBoolean(r.hoofd);
			// Components use the trusted codec, as on the decoding side.
			ComponentSerialization.TRUSTED_STREAM_CODEC.encode(b, r.titel);
			ComponentSerialization.TRUSTED_STREAM_CODEC.encode(b, r.wat);
			ComponentSerialization.TRUSTED_STREAM_CODEC.encode(b, r.waar);
			b.writeBoolean(r.extra.isPresent());
			r.extra.ifPresent(c -> ComponentSerialization.TRUSTED_STREAM_CODEC.encode(b, c));
			b.writeBoolean(r.doel.isPresent());
			r.doel.ifPresent(b::writeBlockPos);
		}, b -> new VolgRegel(
						b.readUtf(), b.readBoolean(),
						ComponentSerialization.TRUSTED_STREAM_CODEC.decode(b),
						ComponentSerialization.TRUSTED_STREAM_CODEC.decode(b),
						ComponentSerialization.TRUSTED_STREAM_CODEC.decode(b),
						b.readBoolean() ? Optional.of(ComponentSerialization.TRUSTED_STREAM_CODEC.decode(b)) : Optional.empty(),
						b.readBoolean() ? Optional.of(b.readBlockPos()) : Optional.empty()));
	}

	/** client → server: wat de speler met de gekozen stap doet (zie {@link NpcVolg#keuze}). */
	public record VolgKeuze(
					int soort,
					String quest) implements CustomPacketPayload {
		/**
		 * These are the values of soort; NpcVolg.keuze receives the whole record together with the
		 * quest id.
		 */
		public static final int PIN = 0, TRACKER = 1, STRAAL = 2;
		public static final CustomPacketPayload.Type<VolgKeuze> TYPE = new CustomPacketPayload.Type<>(Guhs.id("vr_npc_volgkeuze"));
		public static final StreamCodec<RegistryFriendlyByteBuf, VolgKeuze> STREAM_CODEC = StreamCodec.composite(
						ByteBufCodecs.VAR_INT, VolgKeuze::soort,
						ByteBufCodecs.STRING_UTF8, VolgKeuze::quest,
						VolgKeuze::new);

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/** client → server: de speler koos plek {@code id} op de reiskaart ({@link nl.qualero.guhs.feature.vadsrijk.npc.Reiskaart#kies}). */
	public record ReisKies(String id) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<ReisKies> TYPE = new CustomPacketPayload.Type<>(Guhs.id("vr_npc_reis_kies"));
		public static final StreamCodec<RegistryFriendlyByteBuf, ReisKies> STREAM_CODEC = StreamCodec.composite(
				ByteBufCodecs.STRING_UTF8, ReisKies::id, ReisKies::new);

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/** client → server: vraag om het logboek ({@link NpcLog#bouw}). */
	public record LogVraag() implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<LogVraag> TYPE = new CustomPacketPayload.Type<>(Guhs.id("vr_npc_logvraag"));
		/**
		 * The unit codec writes no bytes and decodes every request to this one shared instance,
		 * which works because the record has no fields.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, LogVraag> STREAM_CODEC = StreamCodec.unit(new LogVraag());

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}
}
