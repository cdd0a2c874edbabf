package nl.qualero.guhs.feature.vadsrijk.kleding;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.BoekIndeling;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.GoudenVeren;

/**
 * Legt de bron van elk ding naast wat een speler heeft gehaald,
 * en ontgrendelt wat daarmee binnen bereik komt.
 */
public final class Bronnen {

	private Bronnen() {}

	/**
	 * Doorloopt alle dingen in volgorde van registratie. Geeft het
	 * aantal dingen dat net openging. Wat er al open was telt niet
	 * mee.
	 */
	public static int check(ServerPlayer p) {
		// Shared by every item in this pass, so each zone's book percentage is computed at most
		// once per call even when many sources name the same zone.
		Map<String, Integer> boek = new HashMap<>();
		int nieuw = 0;
		for (Cosmetica.Ding d : Cosmetica.alle()) {
			// Items already owned are skipped without testing their source, so they never add to
			// the returned count.
			if (Kledingkast.heeft(p, d.id())) continue;
			// An item counts only when ontgrendel also returns true.
			if (gehaald(p, d.bron(), boek) && Kledingkast.ontgrendel(p, d.id(), true)) nieuw++;
		}
		return nieuw;
	}

	/**
	 * Soort verdienste en de grens die wordt gevraagd, aan de
	 * hand van de tekst zoals in Cosmetica vastgelegd.
	 */
	static boolean gehaald(ServerPlayer p, String bron, Map<String, Integer> boekCache) {
		try {
			// Whole-string sources are matched before splitting, so "verhaal:vahoegnir" never
			// reaches the switch, which has no "verhaal" case.
			if (bron.equals("start")) return true;
			if (bron.equals("binnen")) return Vadsrijk.in(p) || !Spelers.data(p).xp.isEmpty();
			if (bron.equals("verhaal:vahoegnir")) return Questlog.vlag(p, "zone3_klaar");
			String[] t = bron.split(":");
			return switch (t[0]) {
				case "vlag" -> Questlog.vlag(p, t[1]);
				// "boek:zone2:100" gives zone "zone2" and threshold 100. An unknown zone is cached
				// as -1, so even a threshold of 0 fails.
				case "boek" -> procent(p, t[1], boekCache) >= Integer.parseInt(t[2]);
				case "level" -> Spelers.level(p) >= Integer.parseInt(t[1]);
				// Reached once the feather count hits the threshold, or at any count if heeftGoud
				// is true.
				case "veren" -> GoudenVeren.aantal(p) >= Integer.parseInt(t[1]) || GoudenVeren.heeftGoud(p);
				case "kills" -> Kledingkast.kills(p) >= Integer.parseInt(t[1]);
				case "alleboeken" -> {
					var zones = Voltooiing.zones();
					// An empty zone list gives false rather than the true that allMatch returns
					// for an empty stream.
					yield !zones.isEmpty() && zones.stream()
							// Zones zonder titel en die uit ERNA tellen niet mee.
							.filter(z -> !z.titelId().isEmpty()
									&& !BoekIndeling.ERNA.containsKey(z.id()))
							.allMatch(z -> procent(p, z.id(), boekCache) >= 100);
				}
				case "puzzel" ->
						// Via reflectie; zonder de puzzels is het nooit gehaald.
						puzzelGedaan(p, t[1]);
				default -> false; // onbekende bron
			};
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** Of de puzzel opgelost is; false als de puzzels er niet zijn. */
	static boolean puzzelGedaan(ServerPlayer p, String id) {
		try {
			// Loaded by name, so this class runs without the puzzels package. LinkageError covers
			// a class that is present but cannot be linked.
			Class<?> c = Class.forName("nl.qualero.guhs.feature.vadsrijk.puzzels.PuzzelSpeler");
			// Only Boolean.TRUE counts; a null or non-Boolean result is false.
			return Boolean.TRUE.equals(c.getMethod("ontgrendeld", ServerPlayer.class, String.class)
					.invoke(null, p, id));
		} catch (ReflectiveOperationException | LinkageError e) {
			return false;
		}
	}

	/** Het voltooiingspercentage van een zoneboek, per zone maar één keer geteld. */
	static int procent(ServerPlayer p, String zone, Map<String, Integer> cache) {
		return cache.computeIfAbsent(zone, z -> {
			Voltooiing.ZoneBoek b = Voltooiing.zone(z);
			if (b == null) return -1; // een onbekende zone, en daarmee nooit klaar
			Voltooiing.Telling t = Voltooiing.tel(p, b);
			// With nothing done the result is 0, whatever procent() would report.
			return t.klaar() == 0 ? 0 : t.procent();
		});
	}
}
