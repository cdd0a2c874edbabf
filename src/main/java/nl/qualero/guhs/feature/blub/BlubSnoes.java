package nl.qualero.guhs.feature.blub;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.dromen.DromenFeature;
import nl.qualero.guhs.network.ModNetworking;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Snoes-vlag: of de speler de Blub ooit geholpen heeft. De vlag staat in de opgeslagen data van de speler en wordt
 * naar de client gesynct.
 */
public final class BlubSnoes {
	private BlubSnoes() {
	}

	/** Data-sleutel: heb je de Blub ooit geholpen? */
	public static final String KEY = "guhs_snoes_geholpen";

	public static boolean heeft(Player player) {
		// On the client this reads the synced copy, which stays false until the first Vlag
		// arrives.
		if (player.level().isClientSide()) return Client.geholpen;
		// A missing key counts as never having helped.
		return GuhQuests.saved(player).getBooleanOr(KEY, false);
	}

	public static void zet(ServerPlayer player, boolean ja) {
		// Every write is synced right away so the client copy follows.
		GuhQuests.saved(player).putBoolean(KEY, ja);
		sync(player);
	}

	/**
	 * Zichtbaar voor deze speler? Tamme Blubben altijd, in de droomwereld ook, en verder alleen als je de vlag hebt.
	 */
	public static boolean zichtbaar(BlubGuhEntity blub, Player player) {
		// The tame check and the dream check come before the flag, so they decide visibility
		// without the flag being synced.
		if (blub.isTame()) return true;
		if (inDroom(blub.level())) return true;
		return heeft(player);
	}

	/** Is dit de droomwereld? */
	public static boolean inDroom(Level level) {
		return DromenFeature.isDroom(level);
	}

	public static void sync(ServerPlayer player) {
		ModNetworking.sendTo(player, new Vlag(heeft(player)));
	}

	public static final class Client {
		private Client() {
		}

		/** De vlag aan de client-kant — gevuld door {@link Vlag}. */
		public static volatile boolean geholpen;
	}

	/** Server → client: de snoes-vlag. */
	public record Vlag(boolean geholpen) implements CustomPacketPayload {
		public static final Type<Vlag> TYPE = new Type<>(Guhs.id("blub_snoes"));
		public static final StreamCodec<FriendlyByteBuf, Vlag> STREAM_CODEC = StreamCodec.composite(
				ByteBufCodecs.BOOL, Vlag::geholpen,
				Vlag::new);

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}

		public static void handle(Vlag p, IPayloadContext context) {
			// This is written from the packet handler and read elsewhere. Volatile makes the new
			// value visible across threads.
			Client.geholpen = p.geholpen();
		}
	}

	static void register(PayloadRegistrar registrar) {
		registrar.playToClient(Vlag.TYPE, Vlag.STREAM_CODEC, Vlag::handle);
	}

	static void events() {
		// Stuurt de vlag naar de client bij het inloggen.
		NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
			// Client-side player entities are skipped.
			if (e.getEntity() instanceof ServerPlayer sp) sync(sp);
		});
	}
}
