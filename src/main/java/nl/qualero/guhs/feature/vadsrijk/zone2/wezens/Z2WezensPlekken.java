package nl.qualero.guhs.feature.vadsrijk.zone2.wezens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.zone2.wereld.Z2WereldPlekken;

/**
 * Plekken voor de zone-2-wezens: gebieden met een levelband, veilige plekken, de burcht en de paden.
 */
public final class Z2WezensPlekken {

	private Z2WezensPlekken() {
	}

	/** Een rechthoek in x/z met een levelband voor de wezens die er lopen. */
	public record Gebied(String id, int minX, int minZ, int maxX, int maxZ, int minLevel, int maxLevel) {
		public boolean bevat(double x, double z) {
			return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
		}
	}

	/** De hele zone 2. */
	public static final Gebied ZONE = new Gebied("zone2", 414, -1471, 994, -816, 20, 30);

	/** Neemt een gebied uit {@link Z2WereldPlekken} over, aan elke kant vier blokken ingekort. */
	private static Gebied uit(String id, String wereldId, int minLv, int maxLv) {
		for (Gebieden.Gebied g : Z2WereldPlekken.GEBIEDEN)
			if (g.id().equals(wereldId))
				return new Gebied(id, g.minX() + 4, g.minZ() + 4, g.maxX() - 4, g.maxZ() - 4, minLv, maxLv);
		// This runs during static initialisation, so a missing area id makes the whole class fail
		// to load.
		throw new IllegalStateException("no zone-2 area " + wereldId);
	}

	public static final Gebied GALMHELLINGEN = uit("galmhellingen", "z2_galmhellingen", 20, 23);
	public static final Gebied KNUFFELMEER = uit("knuffelmeer", "z2_knuffelmeer", 23, 26);
	public static final Gebied SPLINTERKLOOF = uit("splinterkloof", "z2_splinterkloof", 26, 29);
	/** De gebieden, van laag naar hoog level. */
	public static final List<Gebied> GEBIEDEN = List.of(GALMHELLINGEN, KNUFFELMEER, SPLINTERKLOOF);

	public static final int BOVEN_Y = 240, ONDER_Y = 40;

	/** Een cirkel in x/z waarbinnen het veilig is. */
	public record Veilig(BlockPos pos, int straal) {
		public boolean bevat(double x, double z) {
			double dx = x - pos.getX(), dz = z - pos.getZ();
			// The cast comes before the multiplication so the square is computed in double, not
			// int.
			return dx * dx + dz * dz <= (double) straal * straal;
		}
	}

	/** Een plek uit de wereld-bouw; ontbreekt die, dan de vaste positie in zone 2. */
	private static BlockPos plekOrZone(String id, int x, int z, int y) {
		BlockPos b = Z2WereldPlekken.plek(id);
		// The fallback takes its arguments as x, y, z, while this method takes x, z, y.
		return b != null ? b : VadsrijkZones.z2(x, y, z);
	}

	/** De burcht: voorhal, lichtkamers, spiegelgang en prismazalen. */
	public static final BlockPos BURCHT_MIDDEN = plekOrZone("burcht_spiegelgang", 0, -2909, 176);
	public static final BlockPos[] BURCHT = {
			plekOrZone("burcht_voorhal", 0, -2868, 176),
			plekOrZone("puzzel_lichtkamer_1", -7, -2894, 176),
			plekOrZone("puzzel_lichtkamer_4", 7, -2885, 176),
			plekOrZone("burcht_spiegelgang", 0, -2909, 176),
			plekOrZone("puzzel_prismazaal_2", -8, -2923, 176),
			plekOrZone("burcht_prismazaal", 0, -2928, 176)};
	public static final BlockPos MIKA_FORT = plekOrZone("mika_fort", 300, -2882, 153);

	/** Veilige plekken; de kampvuren uit de wereld-bouw komen erbij. */
	public static final List<Veilig> VEILIG = new ArrayList<>(List.of(
			new Veilig(VadsrijkZones.z2(0, 0, -2400), 92),
			new Veilig(VadsrijkZones.z2(0, 0, -2262), 48),
			// arena's van Galmwolf, Spiegelzucht en Boormeester
			new Veilig(plekOrZone("arena_galmwolf", 430, -2280, 121), 55),
			new Veilig(plekOrZone("arena_spiegelzucht", 0, -2963, 176), 40),
			new Veilig(plekOrZone("arena_boormeester", -500, -2836, 66), 40)));
	static {
		for (BlockPos k : Z2WereldPlekken.KAMPVUREN)
			VEILIG.add(new Veilig(k, 26));
	}

	/** De paden uit de wereld-bouw, op naam {@code pad_0}, {@code pad_1}, … */
	public static final Map<String, int[][]> PADEN;
	static {
		Map<String, int[][]> m = new LinkedHashMap<>();
		// LinkedHashMap keeps the pad_i names in the same order as the source list.
		for (int i = 0; i < Z2WereldPlekken.PADEN.size(); i++)
			m.put("pad_" + i, Z2WereldPlekken.PADEN.get(i));
		PADEN = Collections.unmodifiableMap(m);
	}
	/** Breedte van een pad. */
	public static final double PAD_BREEDTE = 2.8;

	/** Afstand van (x,z) tot het dichtstbijzijnde padsegment. */
	public static double padAfstand(double x, double z) {
		// If there are no segments at all, the result stays 1e9.
		double best = 1e9;
		for (int[][] pad : Z2WereldPlekken.PADEN) {
			// Paths with fewer than two points add no segments.
			for (int i = 0; i + 1 < pad.length; i++) {
				double ax = pad[i][0], az = pad[i][1], bx = pad[i + 1][0], bz = pad[i + 1][1];
				double dx = bx - ax, dz = bz - az, l2 = dx * dx + dz * dz;
				// Clamping t to 0..1 keeps the nearest point on the segment itself; a zero-length
				// segment measures to its single point.
				double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - ax) * dx + (z - az) * dz) / l2));
				best = Math.min(best, Math.hypot(x - (ax + t * dx), z - (az + t * dz)));
			}
		}
		return best;
	}

	/** Ligt (x,z) in een veilige plek, met elke straal vergroot met {@code extra}. */
	public static boolean veilig(double x, double z, int extra) {
		for (Veilig v : VEILIG) {
			double dx = x - v.pos().getX(), dz = z - v.pos().getZ(), r = v.straal() + extra;
			if (dx * dx + dz * dz <= r * r)
				return true;
		}
		return false;
	}

	/**
	 * Areas are checked from low to high level and the first match wins; null means outside every
	 * area.
	 */
	public static Gebied gebied(double x, double z) {
		for (Gebied g : GEBIEDEN)
			if (g.bevat(x, z))
				return g;
		return null;
	}
}
