/*
 * Read-only checks of a player's zone 7 progress for other features, plus the hook list that
 * Z7Verhaal.zone7Klaar runs once the zone is finished.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.verhaal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;

public final class Z7VerhaalApi {

	/** Haken die draaien zodra zone 7 klaar is. */
	public static final List<Consumer<ServerPlayer>> ZONE7_KLAAR = new CopyOnWriteArrayList<>();

	private Z7VerhaalApi() {
	}

	public static boolean zone7Klaar(ServerPlayer p) {
		return Questlog.vlag(p, Z7Verhaal.VLAG_ZONE7);
	}

	public static boolean luid(ServerPlayer p) {
		return Z7Verhaal.luid(p);
	}

	public static int wijkenKlaar(ServerPlayer p) {
		int n = 0;
		// A district counts as done when the last quest in its Z7Haken.KETENS chain is complete;
		// each chain must hold at least one quest.
		for (List<String> keten : Z7Haken.KETENS.values()) {
			if (Questlog.klaar(p, keten.get(keten.size() - 1)))
				n++;
		}
		return n;
	}

	public static boolean wijkKlaar(ServerPlayer p, String wijk) {
		List<String> keten = Z7Haken.KETENS.get(wijk);
		return keten != null && Questlog.klaar(p, keten.get(keten.size() - 1));
	}
}
