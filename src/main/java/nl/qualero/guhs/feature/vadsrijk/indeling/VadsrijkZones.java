package nl.qualero.guhs.feature.vadsrijk.indeling;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * De indeling van Vadsrijk in zones: per zone een rechthoekig gebied
 * (grenzen in blokken) en een verschuiving van zone- naar wereld-coördinaten.
 */
public final class VadsrijkZones {
	// Verschuiving per zone, gelijk aan dx/dz in Zone.
	public static final int KAMP_DX = -384;
	public static final int KAMP_DZ = 0;
	public static final int Z1_DX = 0;
	public static final int Z1_DZ = 0;
	public static final int Z2_DX = 704;
	public static final int Z2_DZ = 1344;
	public static final int Z3_DX = 1404;
	public static final int Z3_DZ = -576;
	public static final int Z4_DX = 0;
	public static final int Z4_DZ = 0;
	public static final int Z5_DX = 0;
	public static final int Z5_DZ = 0;
	public static final int Z6_DX = 0;
	public static final int Z6_DZ = 0;
	public static final int Z7_DX = 3840;
	public static final int Z7_DZ = -1920;
	public static final int Z8_DX = 0;
	public static final int Z8_DZ = 0;
	public static final int Z9_DX = 0;
	public static final int Z9_DZ = 0;
	/** Vanaf deze hoogte gaat Z5 voor binnen haar gebied. */
	public static final int Z5_VANAF_Y = 150;

	private VadsrijkZones() {
	}

	/** Eén zone — id, verschuiving naar de wereld en grenzen van het gebied. */
	public enum Zone {
		//                 id       dx      dz    minX   minZ  maxX  maxZ
		KAMP("kamp", -384, 0, -512, 832, -193, 1215),

		Z1("z1", 0, 0, -704, -704, 767, 639),
		Z2("z2", 704, 1344, 384, -1472, 1023, -769),
		Z3("z3", 1404, -576, 1024, -1024, 1727, -129),
		Z4("z4", 0, 0, 1728, -768, 2559, -257),
		Z5("z5", 0, 0, 2432, -768, 3199, -257),
		Z6("z6", 0, 0, 3264, -1152, 4287, -385),
		Z7("z7", 3840, -1920, 3520, -2496, 4479, -1601),
		Z8("z8", 0, 0, 4544, -832, 5823, 127),
		Z9("z9", 0, 0, 5568, -1664, 6335, -833);

		public final String id;
		public final int dx, dz;
		/** Gebied: alles tussen (inclusief) deze grenzen hoort bij deze zone. */
		public final int minX, minZ, maxX, maxZ;

		Zone(String id, int dx, int dz, int minX, int minZ, int maxX, int maxZ) {
			this.id = id;
			this.dx = dx;
			this.dz = dz;
			this.minX = minX;
			this.minZ = minZ;
			this.maxX = maxX;
			this.maxZ = maxZ;
		}

		/** Ligt x,z (blokken) in dit gebied? */
		public boolean inVak(double x, double z) {
			// Bounds are whole blocks and inclusive. Comparing below maxX + 1 keeps fractional
			// positions inside the last block, so x = 767.9 still lies in Z1.
			return x >= minX && x < maxX + 1 && z >= minZ && z < maxZ + 1;
		}

		/** Zone-coördinaten → wereld. */
		public BlockPos wereld(int x, int y, int z) {
			return new BlockPos(x + dx, y, z + dz);
		}

		public Vec3 wereld(double x, double y, double z) {
			return new Vec3(x + dx, y, z + dz);
		}

		/** Terug van wereld naar zone-coördinaten. */
		public BlockPos lokaal(BlockPos p) {
			// This is the inverse of wereld(int, int, int), and y is never shifted.
			return p.offset(-dx, 0, -dz);
		}
	}

	// Per zone de landrand als {x0, z0, x1, z1}.
	public static final int[] LAND_KAMP = {-488, 886, -258, 1106};
	public static final int[] LAND_Z1 = {-640, -650, 640, 650};
	public static final int[] LAND_Z2 = {434, -1436, 974, -806};
	public static final int[] LAND_Z3 = {1166, -897, 1725, -338};
	public static final int[] LAND_Z4 = {1740, -716, 2540, -266};
	public static final int[] LAND_Z5 = {2440, -660, 3150, -380};
	public static final int[] LAND_Z6 = {3280, -1060, 4180, -460};
	public static final int[] LAND_Z7 = {3520, -2478, 4479, -1601};
	public static final int[] LAND_Z8 = {4544, -832, 5823, 127};
	public static final int[] LAND_Z9 = {5568, -1664, 6335, -833};

	/**
	 * In welke zone ligt positie x,z? Z5 overlapt met Z4 en Z6 en wordt daarom pas als laatste bekeken.
	 */
	@Nullable
	public static Zone zoneVan(double x, double z) {
		// values() runs in declaration order, so in any overlap the earlier zone wins. Z5 is
		// skipped here so that Z4 keeps the strip x 2432..2559 it shares with Z5. Outside every
		// zone the result is null.
		for (Zone zo : Zone.values()) {
			if (zo != Zone.Z5 && zo.inVak(x, z)) {
				return zo;
			}
		}
		return Zone.Z5.inVak(x, z) ? Zone.Z5 : null;
	}

	/**
	 * Als {@link #zoneVan(double, double)}, maar vanaf y=150 binnen het gebied van Z5 (de Klauwantheror) is het altijd Z5.
	 */
	@Nullable
	public static Zone zoneVan(double x, double y, double z) {
		// From y = 150 upward (inclusive, the value of Z5_VANAF_Y), Z5 wins over Z4 in their
		// shared strip.
		if (y >= 150.0 && Zone.Z5.inVak(x, z)) {
			return Zone.Z5;
		}
		return zoneVan(x, z);
	}

	/**
	 * Hoe dicht x,z bij zone zo ligt: 1 binnen de zone, aflopend naar 0 op afstand fade (blokken) buiten de rand.
	 */
	public static float nabij(Zone zo, double x, double z, double fade) {
		// This is the distance outside the rectangle per axis, and it is 0 inside. For example,
		// for Z1 with fade 18, x = 777 lies 9 past maxX + 1 = 768. With z inside, the result is 1
		// - 9/18 = 0.5.
		double dx = Math.max(Math.max(zo.minX - x, x - (zo.maxX + 1)), 0);
		double dz = Math.max(Math.max(zo.minZ - z, z - (zo.maxZ + 1)), 0);
		// The result is clamped to 0..1, so any distance of fade or more gives 0.
		return (float) Math.max(0, Math.min(1, 1 - Math.hypot(dx, dz) / fade));
	}

	public static boolean in(Zone zo, double x, double z) {
		return zo.inVak(x, z);
	}

	/** x,z ligt in het kamp. */
	public static boolean inKamp(double x, double z) {
		return Zone.KAMP.inVak(x, z);
	}

	/** Korte toegangen per zone. */
	public static boolean inZone1(double x, double z) {
		return Zone.Z1.inVak(x, z);
	}

	public static boolean inZone2(double x, double z) {
		return Zone.Z2.inVak(x, z);
	}

	public static boolean inZone3(double x, double z) {
		return Zone.Z3.inVak(x, z);
	}

	public static boolean inZone4(double x, double z) {
		return Zone.Z4.inVak(x, z);
	}

	public static boolean inZone6(double x, double z) {
		return Zone.Z6.inVak(x, z);
	}

	public static boolean inZone7(double x, double z) {
		return Zone.Z7.inVak(x, z);
	}

	public static boolean inZone8(double x, double z) {
		return Zone.Z8.inVak(x, z);
	}

	public static boolean inZone9(double x, double z) {
		return Zone.Z9.inVak(x, z);
	}

	/** Kamp-coördinaten → wereld. */
	public static BlockPos kamp(int x, int y, int z) {
		// This is the same shift as Zone.KAMP and KAMP_DX.
		return new BlockPos(x + -384, y, z + 0);
	}

	public static Vec3 kampV(double x, double y, double z) {
		return new Vec3(x + -384.0, y, z + 0.0);
	}

	/**
	 * Kamp-coördinaten → wereld met een geleidelijke verschuiving: geen tot z=500, volledig vanaf z=860.
	 */
	public static Vec3 kampMeng(double x, double y, double z) {
		// m runs from 0 at z = 500 to 1 at z = 860. At z = 680, m = 0.5 and x shifts by -192. z
		// itself never moves, because the KAMP dz is 0.
		double m = Math.max(0, Math.min(1, (z - 500) / 360));
		return new Vec3(x + -384.0 * m, y, z + 0.0 * m);
	}

	/** Zone 2-coördinaten → wereld. */
	public static BlockPos z2(int x, int y, int z) {
		return new BlockPos(x + 704, y, z + 1344);
	}

	public static Vec3 z2V(double x, double y, double z) {
		return new Vec3(x + 704.0, y, z + 1344.0);
	}

	/** Zone 3-coördinaten → wereld. */
	public static BlockPos z3(int x, int y, int z) {
		return new BlockPos(x + 1404, y, z + -576);
	}
}
