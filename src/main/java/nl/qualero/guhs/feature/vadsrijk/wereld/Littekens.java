package nl.qualero.guhs.feature.vadsrijk.wereld;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

/**
 * De vlag die de kaart kleurt: per speler zone1_klaar uit de npc-data, alleen
 * gestuurd als die verandert of als het verzoek altijd sturen vraagt.
 */
public final class Littekens {

	public static final String SLEUTEL = "zone1_klaar";
	/** Door de client in te vullen ontvanger van de vlag. */
	public static Consumer<Boolean> ontvanger = klaar -> {
	};
	/**
	 * Holds the last flag value sent per player UUID. A missing entry means the next check always
	 * sends.
	 */
	private static final Map<UUID, Boolean> GESTUURD = new HashMap<>();

	/** Server -> client: is zone 1 klaar? */
	public record Vlag(boolean klaar) implements CustomPacketPayload {

		public static final CustomPacketPayload.Type<Vlag> TYPE = new CustomPacketPayload.Type(Guhs.id("vr_wereld_littekens"));
		public static final StreamCodec<ByteBuf, Vlag> STREAM_CODEC = ByteBufCodecs.BOOL.map(Vlag::new, Vlag::klaar);

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	private Littekens() {
	}

	public static boolean klaar(ServerPlayer speler) {
		// A missing key reads as false.
		return Spelers.data(speler).extra("npc").getBooleanOr(SLEUTEL, false);
	}

	/** Zet de vlag en stuur 'm direct naar de speler. */
	public static void zetKlaar(ServerPlayer speler, boolean klaar) {
		Spelers.data(speler).extra("npc").putBoolean(SLEUTEL, klaar);
		// This is a forced send, so the client hears it even when the value is unchanged. Outside
		// the rijk only the stored flag changes and nothing is sent.
		controleer(speler, true);
	}

	static void controleer(ServerPlayer speler, boolean altijd) {
		if (!Vadsrijk.in(speler)) {
			// buiten het rijk: vergeet wat er gestuurd is
			GESTUURD.remove(speler.getUUID());
			return;
		}
		boolean klaar = klaar(speler);
		Boolean laatst = GESTUURD.get(speler.getUUID());
		// laatst is tested for null first, because comparing it with klaar unboxes it and compares
		// values.
		if (altijd || laatst == null || laatst != klaar) {
			GESTUURD.put(speler.getUUID(), klaar);
			PacketDistributor.sendToPlayer(speler, new Vlag(klaar));
		}
	}

	static void vergeet(UUID speler) {
		GESTUURD.remove(speler);
	}
}
