package nl.qualero.guhs.feature.vadsrijk.zone5.wezens;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;

import org.slf4j.LoggerFactory;

/**
 * Externe aansluiting van de wezens op de rest van de server. Meldingen gaan
 * naar de geregistreerde luisteraars en naar [NpcApi]:
 *
 * <ul>
 *   <li>een gewonnen sparringspel → [NpcApi] meldt ("z5_sparren", "gewonnen")</li>
 *   <li>een baasmelding → [NpcApi] meldt ("z5_baas", met het baas-id)</li>
 * </ul>
 */
public final class Z5WezensApi {

	/** Luisteraars voor een gewonnen sparringspel, met een getal. */
	public static final List<BiConsumer<ServerPlayer, Integer>> GESPARD = new CopyOnWriteArrayList<>();

	/** Luisteraars voor zone-5-baasmeldingen, met het baas-id. */
	public static final List<BiConsumer<ServerPlayer, String>> BAAS = new CopyOnWriteArrayList<>();

	private Z5WezensApi() {
	}

	/** Meldt een gewonnen sparringspel aan de luisteraars en aan [NpcApi]. */
	public static void gespard(ServerPlayer p, int vragenOver) {
		// Listeners run first, each inside veilig, so an exception from one is logged and the
		// later listeners and the NpcApi report still run.
		for (BiConsumer<ServerPlayer, Integer> h : GESPARD) {
			veilig(() -> h.accept(p, vragenOver));
		}
		veilig(() -> NpcApi.meld(p, "z5_sparren", "gewonnen"));
	}

	/** Meldt een baas aan de luisteraars en aan [NpcApi]. */
	public static void baas(ServerPlayer p, String id) {
		for (BiConsumer<ServerPlayer, String> h : BAAS) {
			veilig(() -> h.accept(p, id));
		}
		// Each listener above and the NpcApi call are guarded separately.
		veilig(() -> NpcApi.meld(p, "z5_baas", id));
	}

	/** Een kapotte hook mag de wezenverwerking nooit om zeep helpen. */
	private static void veilig(Runnable r) {
		try {
			r.run();
		} catch (RuntimeException e) {
			LoggerFactory.getLogger("guhs/z5wezens").warn("z5wezens hook failed", e);
		}
	}
}
