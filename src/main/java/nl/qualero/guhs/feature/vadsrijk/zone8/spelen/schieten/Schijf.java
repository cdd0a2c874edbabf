package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.schieten;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * De doelen per pijl (twee rondes schijf, dan draaibord, guh en appel)
 * en hun beweging. Bewegingen zijn pure functies van de spel-tick,
 * zodat beeld en trefregel precies dezelfde baan lopen.
 */
public final class Schijf {

	public static final int PIJLEN = 15;
	public static final int RONDE = 5;

	public static final double HOOG = 1.8;
	public enum Vorm {SCHIJF, DRAAIBORD, GUH, APPEL}

	public record Doel(Vorm vorm, double ver, double straal) {}

	/**
	 * One row per round, one column per arrow within that round.
	 */
	private static final double[][] VER = {
			{20, 30, 40, 30, 40},
			{20, 25, 30, 25, 30},
			{22, 22, 20, 20, 24}
	};

	public static final double GUH_BREED = 0.7, GUH_HOOG = 1.35;
	/** Hoogte en straal van de knabbel op de guh. */
	public static final double KNABBEL_Y = 1.65, KNABBEL_R = 0.3;

	private Schijf() {}

	public static Doel doel(int pijl) {
		int ronde = pijl / RONDE, i = pijl % RONDE;
		// Rounds 0 and 1 use the target. In round 2, arrows 10–11 use the turning board, 12–13 the
		// guh and 14 the apple.
		Vorm v = ronde < 2 ? Vorm.SCHIJF : i < 2 ? Vorm.DRAAIBORD : i < 4 ? Vorm.GUH : Vorm.APPEL;
		// Straal: guh klein, appel middel, schijf en draaibord groot.
		return new Doel(v, VER[ronde][i], v == Vorm.GUH ? 0.3 : v == Vorm.APPEL ? 0.8 : 1.2);
	}

	/**
	 * Waar het midden van dit doel op tick {@code t} hangt, in de
	 * ruimte van het standpunt (x zijwaarts, y omhoog, z = afstand).
	 * De fase komt uit de seed, zodat elk potje anders beweegt.
	 */
	public static Vec3 midden(int pijl, double t, long seed) {
		Doel d = doel(pijl);
		int ronde = pijl / RONDE;
		// Six seed bits per arrow, shifted 3 per arrow so that neighbours overlap. The phase runs
		// 0 to 6.3, about one full sine cycle.
		double fase = ((seed >> (pijl * 3)) & 63) / 10.0;
		return switch (d.vorm) {
			case SCHIJF -> ronde == 0
					// Eerste ronde staat de schijf stil
					? new Vec3(0, HOOG, d.ver)
					// Tweede ronde schommelt ze zijwaarts
					: new Vec3(1.25 * Math.sin(t / 16.0 + fase), HOOG, d.ver);
			// Draaibord beweegt in een cirkel
			case DRAAIBORD -> new Vec3(0.9 * Math.cos(t / 14.0 + fase), 2.15 + 0.9 * Math.sin(t / 14.0 + fase), d.ver);
			case GUH -> new Vec3(0, KNABBEL_Y, d.ver); // hangt stil
			// Appel stuitert op en neer in een parabool
			case APPEL -> {
				// The double modulo keeps f in [0, 1), even for a negative value.
				double f = (((t / 34.0 + fase) % 1) + 1) % 1;
				// The peak is at f = 0.5, where 12.8 * 0.25 * 0.5 = 1.6, so the apple rises from
				// 0.6 to 2.2.
				yield new Vec3(0.8 * Math.sin(fase), 0.6 + 12.8 * f * (1 - f) * 0.5, d.ver);
			}
		};
	}

	/** Zijwind per tick; nul in de eerste ronde. */
	public static double wind(int pijl, long seed) {
		int ronde = pijl / RONDE;
		if (ronde == 0) return 0;
		// Vast per ronde, richting en sterkte uit de seed.
		int w = Math.floorMod(seed >> (7 + ronde * 5), 5) - 2;
		return (w == 0 ? 1 : w) * 0.0035;
	}

	/**
	 * Punten als de pijl tussen {@code a} en {@code b} het doelvlak kruist
	 * (0 bij mis, negatief bij het lijf van de guh), anders null.
	 */
	@Nullable
	public static Integer raak(int pijl, Vec3 a, Vec3 b, double t, long seed) {
		Doel d = doel(pijl);
		// Counts only a step that crosses the plane from the near side: a.z < ver <= b.z.
		if (a.z >= d.ver || b.z < d.ver) return null;
		// Waar breekt het vlak? Daar staat het doel op *dat* moment.
		double f = (d.ver - a.z) / (b.z - a.z);
		Vec3 p = a.add(b.subtract(a).scale(f));
		// The step runs from the previous tick to this one, so the target is taken at the crossing
		// moment. For example, f = 0.5 gives t - 0.5.
		Vec3 m = midden(pijl, t - 1 + f, seed);
		double af = Math.hypot(p.x - m.x, p.y - m.y);
		if (af <= d.straal) {
			// Guh raken geeft altijd de volle tien
			return d.vorm == Vorm.GUH ? 10 : Math.max(1, 10 - (int) Math.floor(af / d.straal * 10));
		}
		// Het lijf van de guh raken kost punten
		if (d.vorm == Vorm.GUH && Math.abs(p.x) <= GUH_BREED && p.y >= 0 && p.y <= GUH_HOOG) return -2;
		return 0;
	}
}
