package nl.qualero.guhs.feature.mijnspellen.kegelgrot;

import java.util.ArrayList;
import java.util.List;

/**
 * De bowlingregels, los van alles Minecraft. Klassiek tienkamp: tien frames met elk twee worpen,
 * het tiende frame geeft bij een strike of spare een derde worp. Strikes en spares geven bonuspunten.
 */
public final class Bowling
{
	public static final int FRAMES = 10;

	/** Aantal kegels per opstelling. */
	public static final int KEGELS = 10;

	/** Alle worpen, in volgorde. */
	private final List<Integer> worpen = new ArrayList<>();

	/** Voeg een worp toe. Het aantal gegooide kegels wordt begrensd op wat er staat. */
	public void gooi(int kegels)
	{
		// Throwing after the last frame is an error, not a no-op.
		if (klaar())
			throw new IllegalStateException("the game is over");
		int max = staand();
		// The count is clamped to 0 through the pins still standing, so after a 3, gooi(9) records
		// 7.
		worpen.add(Math.max(0, Math.min(max, kegels)));
	}

	public List<Integer> worpen()
	{
		return List.copyOf(worpen);
	}

	/** {frame, worp} voor de volgende worp; {10, 0} als het spel klaar is. */
	public int[] positie()
	{
		int i = 0;
		for (int f = 0; f < FRAMES; f++)
		{
			if (f < FRAMES - 1)
			{
				if (i >= worpen.size())
					return new int[] { f, 0 };
				if (worpen.get(i) == KEGELS)
					i += 1;
				else if (i + 1 >= worpen.size())
					return new int[] { f, 1 };
				else
					i += 2;
				continue;
			}
			// het tiende frame
			int n = worpen.size() - i;
			int toegestaan = 2;
			// && binds before ||, so a strike, or two balls that make a spare, earns a third ball.
			// After X then 3 in the tenth frame, n is 2 and the position is {9, 2}.
			if (n >= 1 && worpen.get(i) == KEGELS || n >= 2 && worpen.get(i) + worpen.get(i + 1) == KEGELS)
				toegestaan = 3;
			if (n >= 2 && worpen.get(i) == KEGELS)
				toegestaan = 3; // strike: twee bonusworpen
			return n >= toegestaan ? new int[] { FRAMES, 0 } : new int[] { f, n };
		}
		return new int[] { FRAMES, 0 };
	}

	public boolean klaar()
	{
		return positie()[0] >= FRAMES;
	}

	/** Hoeveel kegels je nu neer kunt knallen. */
	public int staand()
	{
		int[] pos = positie();
		if (pos[0] >= FRAMES)
			return 0;
		int start = frameStart(pos[0]);
		if (pos[0] < FRAMES - 1)
			return pos[1] == 0 ? KEGELS : KEGELS - worpen.get(start);
		// tiende frame
		int ball = pos[1];
		if (ball == 0)
			return KEGELS;
		int a = worpen.get(start);
		if (ball == 1)
			return a == KEGELS ? KEGELS : KEGELS - a;
		int b = worpen.get(start + 1);
		// Third ball of the tenth frame: a fresh rack after a spare or after two strikes. After X
		// then 7, only 3 stand.
		return a == KEGELS ? b == KEGELS ? KEGELS : KEGELS - b : KEGELS;
	}

	/** Na een volle strike (of na spare bij een derde worp) worden de kegels weer opgezet. */
	public boolean nieuweKegels()
	{
		return !klaar() && staand() == KEGELS;
	}

	/**
	 * Only called for the current frame, so every earlier frame is complete. Past the end of the
	 * list it counts two balls per frame.
	 */
	private int frameStart(int frame)
	{
		int i = 0;
		for (int f = 0; f < frame; f++)
			if (i < worpen.size() && worpen.get(i) == KEGELS)
				i += 1;
			else
				i += 2;
		return i;
	}

	/** De totaalstand per frame, null waar de bonusworpen nog ontbreken. */
	public Integer[] stand()
	{
		Integer[] out = new Integer[FRAMES];
		int totaal = 0;
		int i = 0;
		// Stops at the first frame whose bonus balls are missing, so that entry and all later ones
		// stay null.
		for (int f = 0; f < FRAMES && i < worpen.size(); f++)
		{
			int a = worpen.get(i);
			if (f == FRAMES - 1)
			{
				int n = worpen.size() - i;
				boolean bonus = a == KEGELS || n >= 2 && a + worpen.get(i + 1) == KEGELS;
				int nodig = bonus ? 3 : 2;
				if (n >= nodig)
				{
					for (int k = 0; k < nodig; k++)
						totaal += worpen.get(i + k);
					out[f] = totaal;
				}
				break;
			}
			if (a == KEGELS)
			{
				if (i + 2 >= worpen.size())
					break;
				// A strike takes the next two balls as bonus. X, 3, 4 gives 17 for frame 0 and 24
				// for frame 1.
				totaal += KEGELS + worpen.get(i + 1) + worpen.get(i + 2);
				i += 1;
			}
			else
			{
				if (i + 1 >= worpen.size())
					break;
				int b = worpen.get(i + 1);
				if (a + b == KEGELS)
				{
					if (i + 2 >= worpen.size())
						break;
					totaal += KEGELS + worpen.get(i + 2); // spare: volgende worp als bonus
				}
				else
					totaal += a + b;
				i += 2;
			}
			out[f] = totaal;
		}
		return out;
	}

	/** Het eindtotaal; bij een onvoltooid spel de laatste bekende stand. */
	public int score()
	{
		int s = 0;
		// Totals are running, so the last non-null entry is the score so far.
		for (Integer t : stand())
			if (t != null)
				s = t;
		return s;
	}

	public int strikes()
	{
		// Counts the X marks, so bonus strikes in the tenth frame count too.
		return (int)symbolen().chars().filter(c -> c == 'X').count();
	}

	/** Klassieke scorenotatie per frame: X voor strike, / voor spare, - voor mis. */
	public String symbolen()
	{
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (int f = 0; f < FRAMES && i < worpen.size(); f++)
		{
			if (f > 0)
				sb.append(" | ");
			if (f < FRAMES - 1)
			{
				int a = worpen.get(i);
				if (a == KEGELS)
				{
					sb.append('X');
					i += 1;
					continue;
				}
				sb.append(teken(a));
				if (i + 1 < worpen.size())
				{
					int b = worpen.get(i + 1);
					sb.append(a + b == KEGELS ? "/" : teken(b));
				}
				i += 2;
				continue;
			}
			// het tiende frame
			List<Integer> t = worpen.subList(i, worpen.size());
			// A ball is fresh as the first of the frame, after a strike or after a spare. Only a
			// fresh ball can show X.
			boolean vers = true; // is deze worp een verse start?
			for (int k = 0; k < t.size(); k++)
			{
				if (k > 0)
					sb.append(' ');
				int w = t.get(k);
				if (vers)
				{
					sb.append(w == KEGELS ? "X" : teken(w));
					vers = w == KEGELS;
				}
				else
				{
					sb.append(t.get(k - 1) + w == KEGELS ? "/" : teken(w));
					vers = t.get(k - 1) + w == KEGELS;
				}
			}
			i = worpen.size();
		}
		return sb.toString();
	}

	private static String teken(int n)
	{
		return n == 0 ? "-" : String.valueOf(n);
	}
}
