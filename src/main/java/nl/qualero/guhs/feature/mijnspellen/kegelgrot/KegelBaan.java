package nl.qualero.guhs.feature.mijnspellen.kegelgrot;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * De kegelbaan, volledig los van Minecraft. De lengte van de baan is u, met op 0 de werplijn;
 * v loopt dwars over de baan.
 */
public final class KegelBaan
{
	public static final double HALF = 1.5;
	public static final double GOOT = 2.5;
	public static final double PUT = 15.5;
	public static final double EIND = 16.5;
	public static final double KOP = 12.5;
	public static final double AFSTAND = 0.5;
	/**
	 * Row spacing is AFSTAND times sin 60°, 0.5 × 0.866 = 0.433, so neighbouring pins form
	 * equilateral triangles.
	 */
	public static final double RIJ = 0.433;
	public static final double BAL_R = 0.2;
	public static final double KEGEL_R = 0.12;
	public static final double LIGGEND_R = 0.15;
	/** Balsnelheid per tik, van zacht tot hard gegooid. */
	public static final double MIN_SNELHEID = 0.16, MAX_SNELHEID = 0.5;

	/**
	 * De kegelbanen. RECHT is de strook met goten, BOCHTIG buigt als een sinus met muren langs de kanten,
	 * en HINDERNIS heeft muren, twee vaste palen en een schuif die heen en weer gaat.
	 */
	public enum Soort
	{
		RECHT, BOCHTIG, HINDERNIS
	}

	/** Maximale werphoek: 9°. */
	public static final double MAX_HOEK = Math.toRadians(9.0);
	public static final double HOOK = 0.0011, BOCHT = 1.0, BOCHT_VAN = 2.5, BOCHT_TOT = 11.0;
	/** De palen staan op ±PAAL_V, de schuif beweegt dwars over de baan. */
	public static final double PAAL_U = 7.0, PAAL_V = 1.0, PAAL_R = 0.3;
	public static final double SCHUIF_U = 10.0, SCHUIF_V = 1.1, SCHUIF_R = 0.35;
	public static final int SCHUIF_TIJD = 70;
	private static final int STAPPEN = 4;
	private static final int MAX_TIKKEN = 300;

	public static final class Kegel
	{
		public final int nr;
		public double u;
		public double v;
		public double du, dv;
		public boolean om;
		public boolean weg;
		public float ligHoek;

		Kegel(int nr, double u, double v)
		{
			this.nr = nr;
			this.u = u;
			this.v = v;
		}

		double straal()
		{
			return om ? LIGGEND_R : KEGEL_R;
		}

		boolean beweegt()
		{
			// Moving means a speed above 0.001 per substep.
			return du * du + dv * dv > 1e-6;
		}
	}

	public static final class Bal
	{
		public double u;
		public double v;
		public double du, dv;
		public double spin;
		public double rol;
		public boolean goot, weg;
	}

	public final Soort soort;
	private final List<Kegel> kegels = new ArrayList<>();
	private final Bal bal = new Bal();
	private boolean rolt;
	private int tikken;
	private long klok;
	private Random rng = new Random(1);
	/**
	 * Snapshot taken at release, so omgevallen counts only pins felled by this ball and not ones
	 * already down.
	 */
	private final boolean[] stondBijWorp = new boolean[10];
	/** Wat er deze tik gebeurde, als bits: 1 kegel om, 2 muur of obstakel geraakt, 4 in de goot. */
	private int gebeurd;

	public KegelBaan(Soort soort)
	{
		this.soort = soort;
		for (int i = 0; i < 10; i++)
		{
			double[] p = opstelling(i);
			kegels.add(new Kegel(i, p[0], p[1]));
		}
		bal.weg = true;
	}

	/** De driehoek: rijen van 1, 2, 3 en vervolgens 4. */
	public static double[] opstelling(int i)
	{
		// Indices run 0 to 9 row by row, with 0 the head pin. Pin 4: row 2, first index 3, k 1,
		// giving (13.366, 0).
		int rij = i == 0 ? 0 : i < 3 ? 1 : i < 6 ? 2 : 3;
		int eerste = rij * (rij + 1) / 2;
		int k = i - eerste;
		return new double[] { KOP + rij * RIJ, (k - rij / 2.0) * AFSTAND };
	}

	public List<Kegel> kegels()
	{
		return kegels;
	}

	public Bal bal()
	{
		return bal;
	}

	public boolean rolt()
	{
		return rolt;
	}

	public int gebeurd()
	{
		return gebeurd;
	}

	/** Nieuwe opstelling. Kegels die niet meer staan, blijven weg. */
	public void opzetten(boolean[] staand)
	{
		for (Kegel k : kegels)
		{
			double[] p = opstelling(k.nr);
			k.u = p[0];
			k.v = p[1];
			k.dv = 0;
			k.du = 0;
			k.om = !staand[k.nr];
			k.weg = !staand[k.nr];
		}
	}

	/** Alle liggende kegels weghalen, de anderen blijven (voor een spare). */
	public void vegen()
	{
		for (Kegel k : kegels)
		{
			if (k.om)
				k.weg = true;
			k.dv = 0;
			k.du = 0;
		}
	}

	public boolean[] staand()
	{
		boolean[] out = new boolean[10];
		for (Kegel k : kegels)
			out[k.nr] = !k.om && !k.weg;
		return out;
	}

	/** Het midden van de baan op lengte u; alleen de bochtige baan wijkt (sinusvormig) af. */
	public static double midden(Soort soort, double u)
	{
		if (soort != Soort.BOCHTIG || u <= BOCHT_VAN || u >= BOCHT_TOT)
			return 0;
		// Half a sine between u 2.5 and 11.0, widest (1.0) at u 6.75, and zero outside that range.
		return BOCHT * Math.sin(Math.PI * (u - BOCHT_VAN) / (BOCHT_TOT - BOCHT_VAN));
	}

	private static double helling(Soort soort, double u)
	{
		// Central difference of the lane centre over ±0.01.
		return (midden(soort, u + 0.01) - midden(soort, u - 0.01)) / 0.02;
	}

	/** Waar de schuif nu staat (v); hangt alleen van de klok af, dus voor iedereen gelijk. */
	public static double schuifV(long klok)
	{
		// The period is 70 ticks. At klok 0 and 35 the slider is at the centre.
		return SCHUIF_V * Math.sin(2.0 * Math.PI * (klok % SCHUIF_TIJD) / SCHUIF_TIJD);
	}

	/** De obstakels op dit moment, als (u, v, straal) – leeg voor de rechte en bochtige banen, anders de palen en schuif. */
	public static List<double[]> obstakels(Soort soort, long klok)
	{
		if (soort != Soort.HINDERNIS)
			return List.of();
		return List.of(new double[] { PAAL_U, -1.0, PAAL_R }, new double[] { PAAL_U, 1.0, PAAL_R }, new double[] { SCHUIF_U, schuifV(klok), SCHUIF_R });
	}

	/** Gooikracht 0 t/m 1 omrekenen naar snelheid. */
	public static double snelheid(float kracht)
	{
		// Force is clamped to 0..1. Force 0.5 gives 0.16 + 0.34 × 0.5 = 0.33.
		return MIN_SNELHEID + (MAX_SNELHEID - MIN_SNELHEID) * Math.max(0, Math.min(1, kracht));
	}

	/** De worp loslaten; de seed bepaalt hoe de kegels vallen. */
	public void gooi(double v0, double snelheid, double hoek, double spin, long seed, long klok)
	{
		double h = Math.max(-MAX_HOEK, Math.min(MAX_HOEK, hoek));
		bal.u = 0;
		bal.v = Math.max(-1.3, Math.min(1.3, v0));
		bal.du = Math.cos(h) * snelheid;
		bal.dv = Math.sin(h) * snelheid;
		bal.spin = Math.max(-1, Math.min(1, spin));
		bal.goot = bal.weg = false;
		bal.rol = 0;
		// Reseeding per throw makes the pin scatter depend only on the seed and the inputs, so the
		// same throw replays the same way.
		rng = new Random(seed);
		for (Kegel k : kegels)
			stondBijWorp[k.nr] = !k.om && !k.weg;
		rolt = true;
		tikken = 0;
		this.klok = klok;
	}

	/** Hoeveel kegels met deze worp neergelegd zijn. */
	public int omgevallen()
	{
		int n = 0;
		for (Kegel k : kegels)
			if (stondBijWorp[k.nr] && (k.om || k.weg))
				n++;
		return n;
	}

	/** Klein beetje simpele natuurkunde: gewone botsingen van bal met veld, obstakels en kegels. */
	public boolean tik()
	{
		gebeurd = 0;
		if (!rolt)
			return false;
		final double dt = 1 / 4.0;
		// Four substeps of a quarter tick each. klok advances once per tick, so the slider stands
		// still within one tick.
		for (int s = 0; s < STAPPEN; s++)
		{
			stapBal(dt);
			stapKegels(dt);
		}
		klok++;
		tikken++;
		// de worp is klaar als de bal weg is en alles stilligt, of als er te lang gerold is
		boolean beweegt = !bal.weg;
		for (Kegel k : kegels)
			beweegt |= !k.weg && k.beweegt();
		// A throw ends after 300 ticks even if something keeps creeping.
		if (!beweegt || tikken > MAX_TIKKEN)
		{
			rolt = false;
			for (Kegel k : kegels)
			{
				k.dv = 0;
				k.du = 0;
			}
			bal.weg = true;
		}
		return rolt;
	}

	private void stapBal(double dt)
	{
		if (bal.weg)
			return;
		// hook: de spin buigt de bal af, behalve in de goot
		if (!bal.goot)
			bal.dv += bal.spin * HOOK * dt;
		double f = 1 - 0.0015 * dt; // rolweerstand
		bal.du *= f;
		bal.dv *= f;
		bal.u += bal.du * dt;
		bal.v += bal.dv * dt;
		bal.rol += Math.hypot(bal.du, bal.dv) * dt / BAL_R;
		if (bal.goot)
		{
			// Once in the gutter, the ball runs at v = ±2.0 until the next throw and can no longer
			// hit pins.
			bal.v = Math.signum(bal.v) * 2.0; // in de goot naast de strook
			bal.dv = 0;
		}
		else if (soort == Soort.RECHT)
		{
			// voorbij de rand valt hij in de goot
			if (Math.abs(bal.v) > HALF && bal.u < PUT)
			{
				bal.goot = true;
				gebeurd |= 4;
			}
		}
		else if (muur(bal.u, bal.v, bal.du, BAL_R, bal))
			gebeurd |= 2;

		if (!bal.goot)
		{
			for (double[] o : obstakels(soort, klok))
				if (botsVast(bal, o[0], o[1], o[2] + BAL_R))
					gebeurd |= 2;
			for (Kegel k : kegels)
				if (!k.weg && raakt(bal.u, bal.v, BAL_R, k))
					stoot(bal, k);
		}

		// A speed below 0.02 per substep (0.0004 squared) also ends the ball.
		if (bal.u >= PUT || bal.du * bal.du + bal.dv * bal.dv < 0.0004)
			bal.weg = true;
	}

	/** Weer binnen de muren drukken op de banen zonder goten. */
	private boolean muur(double u, double v, double du, double r, Object wie)
	{
		double c = midden(soort, u);
		double grens = HALF - r;
		double rel = v - c;
		if (Math.abs(rel) <= grens)
			return false;
		double kant = Math.signum(rel);
		double nieuweV = c + kant * grens;
		double slope = helling(soort, u);
		if (wie instanceof Bal b)
		{
			b.v = nieuweV;
			// Lateral speed is measured against the lane direction, so on the curved lane a ball
			// following the bend is not bounced.
			double dvRel = b.dv - b.du * slope;
			// alleen terugkaatsen als hij naar de muur toe beweegt, met wat demping
			if (dvRel * kant > 0)
				b.dv = b.du * slope - dvRel * 0.6;
		}
		else if (wie instanceof Kegel k)
		{
			k.v = nieuweV;
			double dvRel = k.dv - k.du * slope;
			if (dvRel * kant > 0)
				k.dv = k.du * slope - dvRel * 0.4;
		}
		return true;
	}

	private static boolean raakt(double u, double v, double r, Kegel k)
	{
		double du = k.u - u;
		double dv = k.v - v;
		double rr = r + k.straal();
		return du * du + dv * dv < rr * rr;
	}

	/** De bal uit een vast rond obstakel duwen en zo nodig laten terugkaatsen. */
	private static boolean botsVast(Bal b, double ou, double ov, double rr)
	{
		double du = b.u - ou;
		double dv = b.v - ov;
		double d2 = du * du + dv * dv;
		// A ball centred exactly on the obstacle has no direction to be pushed along, so it is
		// left alone.
		if (d2 >= rr * rr || d2 < 1e-9)
			return false;
		double d = Math.sqrt(d2);
		double nu = du / d;
		double nv = dv / d;
		b.u = ou + nu * rr;
		b.v = ov + nv * rr;
		double vn = b.du * nu + b.dv * nv;
		if (vn < 0)
		{
			// Reflects the normal component with restitution 0.6 (factor 1 + 0.6), only while
			// moving into the obstacle.
			b.du -= 1.6 * vn * nu;
			b.dv -= 1.6 * vn * nv;
		}
		return true;
	}

	/** Botsing van de bal (zwaarder) met een kegel. */
	private void stoot(Bal b, Kegel k)
	{
		double du = k.u - b.u;
		double dv = k.v - b.v;
		double d = Math.max(1e-6, Math.hypot(du, dv));
		double nu = du / d;
		double nv = dv / d;
		double rel = (b.du - k.du) * nu + (b.dv - k.dv) * nv; // > 0 lopen ze naar elkaar toe
		// overlap altijd oplossen door de kegel van de bal weg te duwen
		double overlap = BAL_R + k.straal() - d;
		k.u += nu * overlap;
		k.v += nv * overlap;
		// Separating bodies only get their overlap pushed apart. A pin falls only when the ball is
		// closing in.
		if (rel <= 0)
			return;
		double mb = 5, mk = 1;
		double e = 0.75;
		// Impulse for masses 5 and 1 with restitution 0.75. With rel 0.3, j = 1.75 × 0.3 / 1.2 =
		// 0.4375: the ball loses 0.0875 and the pin gains 0.4375 along the normal.
		double j = (1 + e) * rel / (1 / mb + 1 / mk);
		b.du -= j / mb * nu;
		b.dv -= j / mb * nv;
		k.du += j / mk * nu;
		k.dv += j / mk * nv;
		valOm(k);
	}

	private void valOm(Kegel k)
	{
		// Only the first hit tips a pin and draws from rng, so the order of hits shapes the random
		// sequence.
		if (k.om)
			return;
		k.om = true;
		gebeurd |= 1;
		// een willekeurige draai van hooguit 20° om de bewegingsrichting
		double a = (rng.nextDouble() - 0.5) * Math.toRadians(40);
		double cu = k.du * Math.cos(a) - k.dv * Math.sin(a);
		double cv = k.du * Math.sin(a) + k.dv * Math.cos(a);
		k.du = cu;
		k.dv = cv;
		k.ligHoek = (float)Math.atan2(k.dv, k.du);
	}

	private void stapKegels(double dt)
	{
		for (Kegel k : kegels)
		{
			if (k.weg || !k.beweegt())
				continue;
			k.u += k.du * dt;
			k.v += k.dv * dt;
			// 0.9 per whole tick, spread as 0.9^0.25 over four substeps.
			double f = Math.pow(0.9, dt);
			k.du *= f;
			k.dv *= f;
			if (k.du * k.du + k.dv * k.dv < 1e-6)
				k.du = k.dv = 0;
			if (k.u >= PUT)
			{
				k.weg = true;
				k.om = true; // in de put telt hij als omgevallen
				continue;
			}
			// uit het veld geslagen
			if (soort == Soort.RECHT)
			{
				if (Math.abs(k.v) > HALF + 0.2)
				{
					// A pin knocked off the straight lane ends in the gutter, at most 2.35 from
					// the centre, sliding on at half speed.
					k.v = Math.signum(k.v) * Math.min(2.35, Math.abs(k.v));
					k.dv = 0;
					k.du *= 0.5;
				}
			}
			else
				muur(k.u, k.v, k.du, k.straal(), k);
			// onderling
			for (Kegel o : kegels)
			{
				if (o == k || o.weg || !raakt(k.u, k.v, k.straal(), o))
					continue;
				double du = o.u - k.u;
				double dv = o.v - k.v;
				double d = Math.max(1e-6, Math.hypot(du, dv));
				double nu = du / d;
				double nv = dv / d;
				double rel = (k.du - o.du) * nu + (k.dv - o.dv) * nv;
				double overlap = k.straal() + o.straal() - d;
				// Equal masses with restitution 0.7, so j is 0.85 of the closing speed.
				double j = rel > 0 ? 1.7 * rel / 2 : 0;
				if (o.om || j > 0.012)
				{
					o.u += nu * overlap / 2;
					o.v += nv * overlap / 2;
					k.u -= nu * overlap / 2;
					k.v -= nv * overlap / 2;
					if (rel <= 0)
						continue;
					k.du -= j * nu;
					k.dv -= j * nv;
					o.du += j * nu;
					o.dv += j * nv;
					if (!o.om)
						valOm(o);
				}
				else
				{
					// A gentle touch leaves a standing pin in place. Only the moving pin is pushed
					// out and bounces back with twice the impulse.
					k.u -= nu * overlap;
					k.v -= nv * overlap;
					k.du -= 2 * j * nu;
					k.dv -= 2 * j * nv;
				}
			}
		}
	}

	public long klok()
	{
		return klok;
	}
}
