/*
 * Registers the network messages of the class screen: three client-to-server requests and one
 * server-to-client state message. Vraag and Schiet carry no data and trigger KlasseBalie.boom and
 * Basisaanval.verzoek. Actie carries a kind and an argument string for KlasseBalie.actie. Staat
 * carries the compound tag built by KlasseBalie.staat and, on the client, is handed to the
 * replaceable staatOntvanger hook.
 */
package nl.qualero.guhs.feature.vadsrijk.klassen;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/**
 * Pakketjes voor het Klassensysteem.
 */
public final class KlassenPayloads {
	/** Krijgt de staat aan de clientkant; standaard doet hij niets. */
	public static Consumer<Staat> staatOntvanger = s -> {};

	private KlassenPayloads() {
	}

	static void register(PayloadRegistrar r) {
		// Each server handler acts only when the context player is a ServerPlayer; otherwise the
		// packet is ignored.
		r.playToServer(Schiet.TYPE, Schiet.STREAM_CODEC, (paket, context) -> {
			if (context.player() instanceof ServerPlayer p) {
				Basisaanval.verzoek(p);
			}
		});
		r.playToServer(Vraag.TYPE, Vraag.STREAM_CODEC, (paket, context) -> {
			if (context.player() instanceof ServerPlayer p) {
				KlasseBalie.boom(p);
			}
		});
		r.playToServer(Actie.TYPE, Actie.STREAM_CODEC, KlassenPayloads::actie);
		// Client code must replace staatOntvanger to see states; with the default hook, received
		// states are discarded.
		r.playToClient(Staat.TYPE, Staat.STREAM_CODEC, (paket, context) -> staatOntvanger.accept(paket));
	}

	private static void actie(Actie a, IPayloadContext c) {
		if (c.player() instanceof ServerPlayer p) {
			KlasseBalie.actie(p, a.soort(), a.arg());
		}
	}

	/** Vraagt het boomscherm op. */
	public record Vraag() implements CustomPacketPayload {
		public static final Type<Vraag> TYPE = new Type<>(Guhs.id("vr_klassen_vraag"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Vraag> STREAM_CODEC =
				StreamCodec.unit(new Vraag());

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/** Vraagt een basisaanval aan. */
	public record Schiet() implements CustomPacketPayload {
		public static final Type<Schiet> TYPE = new Type<>(Guhs.id("vr_klassen_schiet"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Schiet> STREAM_CODEC =
				StreamCodec.unit(new Schiet());

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/**
	 * Een knopdruk uit het scherm.
	 * soort: tab / koop / respec / wapen / kies / spec_scherm / spec_kies / spec_wissel / adv.
	 */
	public record Actie(String soort, String arg) implements CustomPacketPayload {
		public static final Type<Actie> TYPE = new Type<>(Guhs.id("vr_klassen_actie"));
		/**
		 * The field order here fixes the wire order: soort first, then arg, each as a UTF-8
		 * string.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Actie> STREAM_CODEC =
				StreamCodec.composite(
						ByteBufCodecs.STRING_UTF8, Actie::soort,
						ByteBufCodecs.STRING_UTF8, Actie::arg,
						Actie::new);

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/** De server naar het scherm. */
	public record Staat(CompoundTag tag) implements CustomPacketPayload {
		public static final Type<Staat> TYPE = new Type<>(Guhs.id("vr_klassen_staat"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Staat> STREAM_CODEC =
				StreamCodec.composite(
						ByteBufCodecs.COMPOUND_TAG, Staat::tag,
						Staat::new);

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}
}
