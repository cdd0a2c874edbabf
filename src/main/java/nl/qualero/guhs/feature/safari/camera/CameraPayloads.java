package nl.qualero.guhs.feature.safari.camera;

import io.netty.buffer.ByteBuf;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/**
 * De berichten van de camera:
 *
 * - Naar de client: de uitslag van een foto.
 * - Naar de server: wat de speler wil laten afdrukken.
 */
public final class CameraPayloads {

	/** Krijgt aan de clientkant elke uitslag binnen. */
	public static volatile Consumer<Uitslag> ontvanger = u -> {
	};

	/** Prefix waarmee een afdrukverzoek om een schilderij vraagt. */
	public static final String SCHILDERIJ = "schilderij:";

	/**
	 * The server sends this to the client, where handle only passes it on to ontvanger, which does
	 * nothing until it is replaced.
	 */
	public record Uitslag(CompoundTag foto, int vorige, int munten, int missies) implements CustomPacketPayload {

		public static final Type<Uitslag> TYPE = new Type<>(Guhs.id("safari_foto"));

		/**
		 * Both sides read and write the fields in this order, so the order can only change on both
		 * at once.
		 */
		public static final StreamCodec<FriendlyByteBuf, Uitslag> STREAM_CODEC = StreamCodec.composite(
				ByteBufCodecs.COMPOUND_TAG, Uitslag::foto,
				ByteBufCodecs.VAR_INT, Uitslag::vorige,
				ByteBufCodecs.VAR_INT, Uitslag::munten,
				ByteBufCodecs.VAR_INT, Uitslag::missies,
				Uitslag::new
		);

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}

		static void handle(Uitslag p, IPayloadContext context) {
			ontvanger.accept(p);
		}
	}

	/** Een soort om af te drukken, of met de {@link #SCHILDERIJ}-prefix een schilderij. */
	public record Afdrukken(String soort) implements CustomPacketPayload {

		public static final Type<Afdrukken> TYPE = new Type<>(Guhs.id("safari_afdrukken"));

		/**
		 * The field is a bare UTF-8 string, and only its prefix tells a painting from a print.
		 */
		public static final StreamCodec<ByteBuf, Afdrukken> STREAM_CODEC = ByteBufCodecs.STRING_UTF8.map(Afdrukken::new,
				Afdrukken::soort);

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}

		static void handle(Afdrukken p, IPayloadContext context) {
			// A context without a ServerPlayer drops the request unhandled.
			if (context.player() instanceof ServerPlayer sp) {
				if (p.soort().startsWith(SCHILDERIJ)) {
					// The prefix is cut off, so "schilderij:leeuw" passes on just "leeuw".
					SafariFotoItem.schilderij(sp, p.soort().substring(SCHILDERIJ.length()));
				} else {
					SafariFotoItem.afdrukken(sp, p.soort());
				}
			}
		}
	}

	public static void payloads(PayloadRegistrar registrar) {
		// Uitslag only goes server to client and Afdrukken only client to server.
		registrar.playToClient(Uitslag.TYPE, Uitslag.STREAM_CODEC, Uitslag::handle);
		registrar.playToServer(Afdrukken.TYPE, Afdrukken.STREAM_CODEC, Afdrukken::handle);
	}

	private CameraPayloads() {
	}
}
