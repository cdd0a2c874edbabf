package nl.qualero.guhs.feature.bouwhulp.gereedschap;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;

import nl.qualero.guhs.feature.bouwhulp.vormen.Mix;
import nl.qualero.guhs.feature.safari.kern.SafariSpeler;

/**
 * De patronen van de kwast. Gewone patronen kiezen een index in de
 * blokkenlijst; dierpatronen geven een kleur per positie en zijn pas
 * open als de speler dat dier gefotografeerd heeft.
 */
public final class Patronen {

	/** De patronen van de kwast. */
	public enum Patroon {
		/**
		 * Order matters: van and IDS both follow the declaration order, so stored indices change
		 * meaning if it is reordered.
		 */
		VERLOOP(null), STREEP(null), DAMBORD(null), GUHGEZICHT(null),
		ZEBRA("zebra"), GIRAFFE("giraffe"), LUIPAARD("luipaard"),
		JACHTLUIPAARD("jachtluipaard"), PINGUIN("pinguin"),
		PANDA("reuzenpanda"), RODE_PANDA("rode_panda"),
		SABELTAND("sabeltandtijger");

		/** De diersoort die gefotografeerd moet zijn, of null voor een gewoon patroon. */
		@Nullable
		public final String soort;

		Patroon(@Nullable String soort) { this.soort = soort; }

		/**
		 * Wraps any int. For example, -1 gives SABELTAND and 12 gives VERLOOP.
		 */
		public static Patroon van(int i) { return values()[Math.floorMod(i, values().length)]; }

		/** Of dit een dierpatroon is. */
		public boolean dier() { return soort != null; }

		/** Of de speler dit patroon mag gebruiken: dieren moeten op de foto staan. */
		public boolean open(@Nullable ServerPlayer p) {
			// With no player, every pattern counts as open.
			return soort == null || p == null
					|| SafariSpeler.gefotografeerd(p.level().getServer(), p.getUUID()).contains(soort);
		}
	}

	/** De namen van de patronen in kleine letters. */
	public static final List<String> IDS = Arrays.stream(Patroon.values())
			.map(p -> p.name().toLowerCase(Locale.ROOT)).toList();

	/** Het werkveld: de kleinste en de grootste hoek. */
	public record Doos(int x0, int y0, int z0, int x1, int y1, int z1) {

		/** Waar op de hoogte (0 onder, 1 boven) ligt laag y van deze doos? */
		double t(int y) {
			// A box one layer high would divide by zero, so it gets the middle value.
			return y1 == y0 ? 0.5 : (double) (y - y0) / (y1 - y0);
		}

	}

	/** Het gezicht, acht bij acht, als tekeningetje bewaard; bovenste regel bovenaan. */
	private static final String[] GEZICHT = {
			"........", "..#..#..", "..#..#..", "........",
			".#....#.", "..####..", "........", "........"};

	/**
	 * De index in de blokkenlijst (n blokken) voor een positie. plat:
	 * het gezicht ligt in het x-z-vlak in plaats van rechtop.
	 */
	public static int index(Patroon p, BlockPos pos, Doos d, int n, boolean plat) {
		int x = pos.getX(), y = pos.getY(), z = pos.getZ();
		return switch (p) {
			// floorMod keeps the result in 0..n-1 for negative coordinates too. n must be at least
			// 1.
			case STREEP -> Math.floorMod(y, n);
			case DAMBORD -> Math.floorMod(x + y + z, n);
			case GUHGEZICHT -> {
				// Upright, u is x+z, so the face shows on walls running along either x or z.
				int u = plat ? x : x + z, v = plat ? z : y;
				// Row 7 minus v puts higher v on the top line. The face repeats every 8 blocks.
				char c = GEZICHT[7 - Math.floorMod(v, 8)].charAt(Math.floorMod(u, 8));
				// With a single block in the list, the face falls back to index 0 and does not
				// show.
				yield c == '#' ? Math.min(1, n - 1) : 0;
			}
			// VERLOOP and the animal patterns all give index 0 here.
			default -> 0;
		};
	}

	/**
	 * De kleur voor een positie bij een dierpatroon. Alle patronen
	 * hangen alleen af van de positie en de doos.
	 */
	public static DyeColor kleur(Patroon p, BlockPos pos, Doos d) {
		int x = pos.getX(), y = pos.getY(), z = pos.getZ();
		double t = d.t(y);
		return switch (p) {
			case ZEBRA -> {
				// brede strepen over de dieprichting, op en neer meanderend
				double s = (x + z) * 0.5 + Math.sin(y * 0.45) * 1.3;
				// s grows 0.5 per block of x+z, so each stripe of 1.4 in s is about 2.8 blocks
				// wide.
				yield Math.floorMod((int) Math.floor(s / 1.4), 2) == 0
						? DyeColor.BLACK : DyeColor.WHITE;
			}
			case GIRAFFE -> {
				// vlakken met witte randen ertussen, de vlakken afwisselend
				double[] v = voronoi(x, y, z, 4);
				// A small gap between the nearest and second-nearest point means the position is
				// near a cell border.
				if (v[1] - v[0] < 0.7) yield DyeColor.WHITE;       // rand tussen twee vlakken
				// The cell number decides the colour, so about one cell in three is brown.
				yield Math.floorMod((int) v[2], 3) == 0
						? DyeColor.BROWN : DyeColor.ORANGE;
			}
			case LUIPAARD -> {
				// ronde rozetten op lichte vacht
				double d0 = voronoi(x, y, z, 3.5)[0];
				yield d0 < 0.6 ? DyeColor.ORANGE : d0 < 1.15 ? DyeColor.BLACK : DyeColor.YELLOW;
			}
			case JACHTLUIPAARD -> {
				// kleinere, scherpere vlekken, en geen rozet-ringen
				double d0 = voronoi(x, y, z, 2.6)[0];
				yield d0 < 0.55 ? DyeColor.BLACK : DyeColor.YELLOW;
			}
			case PINGUIN -> {
				// oranje onderaan, witte buik in het midden, verder zwart
				double cx = (d.x0() + d.x1()) / 2.0, cz = (d.z0() + d.z1()) / 2.0;
				// At least 1, so a box one block wide does not divide by zero.
				double breed = Math.max(1, Math.max(d.x1() - d.x0(), d.z1() - d.z0()) / 2.0);
				// The sum of the x and z distances gives a diamond-shaped belly; r above 0.75 lies
				// outside it.
				double r = (Math.abs(x - cx) + Math.abs(z - cz)) / breed; // ruit
				yield t < 0.08 ? DyeColor.ORANGE : (t > 0.68 || r > 0.75) ? DyeColor.BLACK : DyeColor.WHITE;
			}
			case PANDA -> {
				// zwarte vlekken op witte vacht
				double d0 = voronoi(x, y, z, 6)[0];
				yield d0 < 1.6 ? DyeColor.BLACK : DyeColor.WHITE;
			}
			case RODE_PANDA -> {
				// zwarte onderkant, daarboven oranje en bruine banden
				yield t < 0.12 ? DyeColor.BLACK
						: Math.floorMod(y, 4) < 2 ? DyeColor.ORANGE : DyeColor.BROWN;
			}
			case SABELTAND -> {
				// zwarte strepen die over de flank meekomen, witte buik
				yield t < 0.15 ? DyeColor.WHITE
						: Math.floorMod((int) Math.floor((x + z) * 0.6 + Math.sin(y * 0.5) * 1.5), 4) == 0
						? DyeColor.BLACK : DyeColor.ORANGE;
			}
			default -> DyeColor.WHITE;
		};
	}

	/**
	 * Voronoi in 3D: de afstanden tot de twee dichtstbijzijnde punten,
	 * en een getal van de cel van het dichtste punt.
	 */
	static double[] voronoi(int x, int y, int z, double cel) {
		// Works in cell units; the 3x3x3 neighbouring cells each hold one point placed by the
		// hash.
		double fx = x / cel, fy = y / cel, fz = z / cel;
		int cx = (int) Math.floor(fx), cy = (int) Math.floor(fy), cz = (int) Math.floor(fz);
		double d1 = 9, d2 = 9;
		int beste = 0;
		for (int a = -1; a <= 1; a++) {
			for (int b = -1; b <= 1; b++) {
				for (int c = -1; c <= 1; c++) {
					int h = Mix.hash(cx + a, cy + b, cz + c);
					// Each hash byte gives an offset of 0 to 1 inside its cell.
					double px = (cx + a) + (h & 0xff) / 255.0;
					double py = (cy + b) + ((h >> 8) & 0xff) / 255.0;
					double pz = (cz + c) + ((h >> 16) & 0xff) / 255.0;
					// Scaled back by cel/2, so the returned distances are half the distance in
					// blocks.
					double d = Math.sqrt((px - fx) * (px - fx) + (py - fy) * (py - fy) + (pz - fz) * (pz - fz)) * cel / 2;
					if (d < d1) { d2 = d1; d1 = d; beste = h; }
					else if (d < d2) d2 = d;
				}
			}
		}
		// Java's % keeps the sign of h, so abs keeps the cell number in 0..999.
		return new double[]{d1, d2, Math.abs(beste % 1000)};
	}

	private Patronen() {}

}
