/*
 * Carries named feedback moments from the server to one client as a payload of a kind string plus
 * a CompoundTag of details. register binds the payload type and codec to a client-bound handler
 * that passes each received Moment to the static ontvanger. Client code can swap in its own
 * handler by replacing ontvanger.
 */
package nl.qualero.guhs.feature.vadsrijk.kern.beleving;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/**
 * Server → client: momenten voor de beleving.
 */
public final class BelevingPayloads {

	/** Client-side handler; standaard een no-op. */
	public static Consumer<Moment> ontvanger = m -> {};

	private BelevingPayloads() {}

	static void register(PayloadRegistrar r) {
		r.playToClient(Moment.TYPE, Moment.STREAM_CODEC,
				(m, c) -> ontvanger.accept(m));
	}

	static void stuur(ServerPlayer p, String soort, CompoundTag d) {
		// With no connection the moment is dropped without error.
		if (p.connection != null) PacketDistributor.sendToPlayer(p, new Moment(soort, d));
	}

	public record Moment(String soort, CompoundTag d) implements CustomPacketPayload {
		public static final Type<Moment> TYPE = new Type<>(Guhs.id("vr_kern_beleving"));
		/**
		 * Encodes soort as a UTF-8 string and then d as a compound tag, and decodes them in the
		 * same order into the record constructor.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Moment> STREAM_CODEC =
				StreamCodec.composite(ByteBufCodecs.STRING_UTF8, Moment::soort,
						ByteBufCodecs.COMPOUND_TAG, Moment::d, Moment::new);

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}
}
