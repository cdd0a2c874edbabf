package nl.qualero.guhs.feature.vadsrijk.kleding;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;

/**
 * Welke dingen een speler in de kast te zien krijgt, aan de hand
 * van de zone waar ze bij horen.
 */
public final class Garderobe {

	/** Per puzzel-id het gebied waarin zijn beloning thuishoort. */
	static final Map<String, Integer> PUZZEL_ZONE = Map.of(
			"pz_vleugels_sterrenstof", 1,
			"pz_cape_sneeuwvlok", 2,
			"pz_vleugels_poollicht", 2,
			"pz_cape_honingraat", 3,
			"pz_vleugels_lantaarnmot", 3,
			"pz_cape_mos", 3);

	/** Per geheime bron het gebied waarin zijn beloning thuishoort. */
	static final Map<String, Integer> GEHEIM_ZONE = Map.of(
			"zweefvlucht", 3,
			"kleermakers", 3);
	/**
	 * Matches a single digit only, so "zone12" would be read as zone 1.
	 */
	private static final Pattern ZONE = Pattern.compile("zone(\\d)");

	/** Verschuiving van de poort voor wie de verborgen poort heeft gevonden. */
	public static final int VERBORGEN = 90;

	private Garderobe() {}

	/** De hoogste zone uit het ding zelf, zijn bron en de puzzel- of geheimtabel. */
	public static int zone(Cosmetica.Ding d) {
		// Takes the highest of all sources. KAAP_SNEEUWVLOK has zone 0 but gets 2 from
		// PUZZEL_ZONE.
		int z = d.zone();
		String b = d.bron();
		if (b.startsWith("puzzel:")) {
			// "puzzel:" and "geheim:" are both 7 characters, so substring(7) leaves just the id.
			z = Math.max(z, PUZZEL_ZONE.getOrDefault(b.substring(7), 0));
		} else if (b.startsWith("geheim:")) {
			z = Math.max(z, GEHEIM_ZONE.getOrDefault(b.substring(7), 0));
		}
		// Scans every source form; a "boek:zone3:50" source yields 3.
		Matcher m = ZONE.matcher(b);
		while (m.find()) z = Math.max(z, Integer.parseInt(m.group(1)));
		return z;
	}

	/**
	 * Of een ding in de kast getoond wordt: wat je hebt altijd,
	 * anders alleen tot en met de open poort.
	 */
	public static boolean zichtbaar(Cosmetica.Ding d, boolean heb, int poort) {
		int z = zone(d);
		// Met de verborgen poort: ook de verborgen zone, en de gewone tot poort - VERBORGEN.
		if (poort >= VERBORGEN) {
			// A poort of 94 (90 + 4) shows zone 90 plus zones 0 to 4.
			return heb || z == VERBORGEN || z <= poort - VERBORGEN;
		}
		// Zone 0 items are shown whenever poort is at least 0.
		return heb || z <= poort;
	}

	/** De hoogste open zone; 6 als de zonepoort niet beschikbaar is. */
	public static int poort() {
		try {
			return ZonePoort.open();
		} catch (RuntimeException | LinkageError e) {
			// If ZonePoort throws or cannot be linked, zones up to 6 count as open.
			return 6;
		}
	}

	/** De poort van deze speler, verhoogd met VERBORGEN als hij de verborgen poort vond. */
	public static int poort(ServerPlayer p) {
		return Questlog.vlag(p, "pp_gevonden")
				? VERBORGEN + poort()
				: poort();
	}

	static void commando(RegisterCommandsEvent event) {
		// Registers /guhs garderobe. getPlayerOrException throws for a source that is not a
		// player.
		event.getDispatcher().register(Commands.literal("guhs")
				.then(Commands.literal("garderobe").executes(c -> {
					Kledingkast.open(c.getSource().getPlayerOrException(), null);
					return 1;
				})));
	}
}
