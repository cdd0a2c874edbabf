package nl.qualero.guhs.feature.vadsrijk.kern;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;

import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;

/**
 * Basis-aanvalsduur per wapensoort (in seconden), vóór de Aanvalssnelheid-stat.
 * De Aanvalssnelheid-stat <b>versnelt</b> (de stat-% wordt bij 100% opgeteld) en
 * <b>kan negatief worden</b>: [−50..+150]% → 50% tot 250% snelheid.
 *
 * <p>De tabel op wapen-{@code id} gaat voor de tabel op {@code soort}
 * (knots, staf, …).
 *
 * <p>De <b>schadeklasse</b> zit hier mee: afstandswapens en magiewapens krijgen
 * elk een eigen schadefactor, melee blijft op 1.
 */
public final class Aanvalstempo {
	/** Basisduur (s) per wapensoort; onbekende soort → 1.0. */
	public static final Map<String, Double> SOORT = new java.util.HashMap<>(Map.ofEntries(
		// melee snel
		Map.entry("dolk", 0.7), Map.entry("kling", 0.7), Map.entry("zwaard", 1.0),
		// melee traag / zwaar
		Map.entry("knots", 1.4), Map.entry("hamer", 2.4),
		// afstand
		Map.entry("boog", 1.1), Map.entry("kruisboog", 2.0), Map.entry("katapult", 1.6),
		// magie — toverstok snel, staf middel, boek traag.
		Map.entry("toverstok", 0.9), Map.entry("staf", 1.3), Map.entry("boek", 1.6)));

	// specifiek op wapen-id — gaat voor de soort-tabel
	public static final Map<String, Double> TYPE = new java.util.HashMap<>(Map.of(
		"pluishamer", 3.5, "klodderkling", 0.7));

	public static final double VUIST = 0.6;

	/** Schadeklasse per wapensoort; soorten die hier ontbreken zijn MELEE. */
	public static final Map<String, Schade.Soort> AFSTAND = new java.util.HashMap<>(Map.of(
		"boog", Schade.Soort.AFSTAND, "kruisboog", Schade.Soort.AFSTAND,
		"katapult", Schade.Soort.AFSTAND,
		"toverstok", Schade.Soort.MAGIE, "staf", Schade.Soort.MAGIE, "boek", Schade.Soort.MAGIE));

	public static final double FACTOR_AFSTAND = 0.68, FACTOR_MAGIE = 0.79;

	private Aanvalstempo() {}

	/** Basis-aanvalsduur (s): type-specifiek (id) gaat voor soort; vuist 0.6; onbekend 1.0. */
	public static double seconden(@Nullable BasisType t) {
		// No weapon (null) counts as a bare fist, so the duration is VUIST, 0.6 s.
		if (t == null) return VUIST;
		final Double s = TYPE.get(t.id());
		// An entry in TYPE wins over the SOORT entry, whatever the weapon's soort. "pluishamer"
		// always gets 3.5 s.
		final Double d = s != null ? s : SOORT.get(t.soort());
		// A soort missing from both tables falls back to 1.0 s.
		return d != null ? d : 1.0;
	}

	/** De schadeklasse van een wapen (vuist = MELEE; onbekend = MELEE). */
	public static Schade.Soort schadeSoort(@Nullable BasisType t) {
		// Soorts not listed in AFSTAND, including melee ones like "zwaard", count as MELEE, so
		// their factor is 1.
		return t == null ? Schade.Soort.MELEE : AFSTAND.getOrDefault(t.soort(), Schade.Soort.MELEE);
	}

	/** De schadefactor van een schadeklasse: afstand 0.68, magie 0.79, anders 1. */
	public static double klasseFactor(Schade.Soort s) {
		return switch (s) {
			case AFSTAND -> FACTOR_AFSTAND;
			case MAGIE -> FACTOR_MAGIE;
			default -> 1.0;
		};
	}

	public static double klasseFactor(@Nullable BasisType t) {
		return klasseFactor(schadeSoort(t));
	}

	/**
	 * Snelheidsfactor (hoger = sneller). AS 0 = 1.0; positief versnelt,
	 * negatief vertraagt — [−50..150]% → [0.5..2.5]. Geclampt.
	 */
	public static double snelheid(double aanvalssnelheid) {
		// AS is clamped to -50..150 before use. AS 30 gives 1.3, AS -80 gives 0.5 and AS 200 gives
		// 2.5.
		return 1.0 + Math.max(-50, Math.min(150, aanvalssnelheid)) / 100.0;
	}

	/** Effectieve aanvalsduur (s) voor een speler met die AS. */
	public static double seconden(Player p, double aanvalssnelheid) {
		final Uitrusting u = Spelers.wapen(p);
		// The divisor is never below 0.5, so a duration can at most double. For example, a 2.4 s
		// hamer at AS 20 takes 2.4 / 1.2 = 2.0 s.
		return seconden(u == null ? null : u.basisType()) / snelheid(aanvalssnelheid);
	}

	/** Ticks (int, minimaal 2) voor een duur in seconden. */
	public static int ticks(double seconden) {
		// There are 20 ticks per second, so 0.7 s becomes 14 ticks. Anything under 0.075 s is
		// raised to the 2-tick floor.
		return Math.max(2, (int) Math.round(seconden * 20));
	}

	/** Nette 1-decimale duurtekst met komma ("1,0"). */
	public static String tekst(double seconden) {
		// ROOT always formats with a dot, so swapping it for a comma gives the same text in every
		// locale. For example, 0.96 becomes "1,0".
		return String.format(java.util.Locale.ROOT, "%.1f", seconden).replace('.', ',');
	}
}
