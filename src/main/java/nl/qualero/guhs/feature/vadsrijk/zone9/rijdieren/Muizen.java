package nl.qualero.guhs.feature.vadsrijk.zone9.rijdieren;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Twee muizen die aan weerszijden van een koets over de grond meelopen.
 */
public final class Muizen {

	/** Loodrecht op de rijrichting, aan de zijkanten, in blokken. */
	public static final double OPZIJ = 1.65;
	/** Vooruit langs de rijrichting, in blokken. */
	public static final double VOOR = 0.35;
	/** Achter de koets: de plek als er naast de koets geen grond is. */
	public static final double ACHTER = 2.1;
	/**
	 * Sideways offset of the fallback spot behind the carriage, in blocks, mirrored per side.
	 */
	public static final double ACHTER_ZIJ = 0.65;

	/** Hoe ver boven en onder de koets naar grond gezocht wordt. */
	public static final double HOOG = 1.4;
	public static final double LAAG = 3.0;

	/** Eén muis. */
	public static final class Muis {

		public double x;
		public double y;
		public double z;

		public double xo;
		public double yo;
		public double zo;

		public float yaw;
		public float yawO;

		/** Het uitfaden, 0 weg, 1 vol zichtbaar. */
		public float zicht;
		public float zichtO;

		/**
		 * Nog geen plek: het eerste geldige tikje zet de muis direct op het
		 * doel, anders glijdt ze vanaf de oorsprong aan.
		 */
		boolean nieuw = true;

		/**
		 * De muis tussen twee tikjes, lineair geïnterpoleerd voor de cliënt.
		 */
		public Vec3 op(float zacht) {
			return new Vec3(Mth.lerp(zacht, xo, x), Mth.lerp(zacht, yo, y), Mth.lerp(zacht, zo, z));
		}
	}

	public final Muis[] muizen = {new Muis(), new Muis()};

	/**
	 * De grondhoogte bij deze plek, gezocht van {@link #HOOG} boven tot
	 * {@link #LAAG} onder {@code y}. In vloeistof iets onder het oppervlak.
	 * NaN als er geen loopbare grond is of er te weinig ruimte boven staat.
	 */
	public static double grond(Level wereld, double x, double y, double z) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		int bx = Mth.floor(x);
		int bz = Mth.floor(z);

		// Scans top down, so the highest ground wins: at y 64.2 it checks blocks 65 down to 61.
		for (int hoog = Mth.floor(y + HOOG); hoog >= Mth.floor(y - LAAG); hoog--) {
			pos.set(bx, hoog, bz);
			FluidState vloeistof = wereld.getFluidState(pos);
			// Fluid ends the search at once, even with solid ground below it; the mouse sits 0.35
			// below the fluid surface.
			if (!vloeistof.isEmpty())
				return hoog + vloeistof.getHeight(wereld, pos) - 0.35;

			VoxelShape vorm = wereld.getBlockState(pos).getCollisionShape(wereld, pos);
			if (vorm.isEmpty())
				continue;

			// Te hoog om op te stappen.
			double top = hoog + vorm.max(Direction.Axis.Y);
			// A top more than HOOG above the carriage gives NaN straight away; lower blocks are
			// not tried.
			if (top - y > HOOG)
				return Double.NaN;

			// Boven de grond moet ruimte zijn, tenzij het om hetzelfde blok gaat.
			pos.set(bx, Mth.floor(top + 0.4), bz);
			VoxelShape boven = wereld.getBlockState(pos).getCollisionShape(wereld, pos);
			if (!boven.isEmpty() && pos.getY() + boven.min(Direction.Axis.Y) - top <= 0.75 && pos.getY() != hoog)
				return Double.NaN;
			return top;
		}
		return Double.NaN;
	}

	/**
	 * De doelplek van één muis aan kant {@code zij} (-1 of 1): eerst naast
	 * de koets, anders schuin erachter. Null als geen van beide grond heeft.
	 */
	public static double[] doel(Level wereld, Vec3 koets, float gierDeg, int zij) {
		Vec3 voren = Vec3.directionFromRotation(0f, gierDeg);
		// Horizontal perpendicular of voren: at yaw 0 voren is (0, 0, 1) and this is (-1, 0, 0).
		Vec3 rechts = new Vec3(-voren.z, 0, voren.x);

		// Order matters: the side spot beside the carriage is tried before the one behind it.
		double[][] plekken = {
				{OPZIJ * zij, VOOR},
				{ACHTER_ZIJ * zij, -ACHTER}};
		for (double[] plek : plekken) {
			double x = koets.x + rechts.x * plek[0] + voren.x * plek[1];
			double z = koets.z + rechts.z * plek[0] + voren.z * plek[1];
			double hoog = grond(wereld, x, koets.y, z);
			if (!Double.isNaN(hoog))
				return new double[]{x, hoog, z};
		}
		return null;
	}

	/** Tikt beide muizen, elk aan een eigen kant van de koets. */
	public void tik(Entity koets) {
		// Mouse 0 takes side -1 and mouse 1 side 1, so the two never share a spot.
		for (int i = 0; i < 2; i++)
			tik(this.muizen[i], i == 0 ? -1 : 1, koets);
	}

	private static void tik(Muis m, int zij, Entity koets) {
		// Vorige waarden bewaren voor de interpolatie.
		m.xo = m.x;
		m.yo = m.y;
		m.zo = m.z;
		m.yawO = m.yaw;
		m.zichtO = m.zicht;

		double[] doel = doel(koets.level(), koets.position(), koets.getYRot(), zij);
		// Position is left as it was; from fully visible the fade takes 5 ticks.
		if (doel == null) {
			// Geen plek: uitfaden, 0.2 per tik.
			m.zicht = Math.max(0f, m.zicht - 0.2f);
			return;
		}
		m.zicht = Math.min(1f, m.zicht + 0.2f);

		// Nieuw, te ver weg of onzichtbaar geweest: direct op het doel zetten.
		double verre = (doel[0] - m.x) * (doel[0] - m.x) + (doel[2] - m.z) * (doel[2] - m.z);
		// Snaps when more than 5 blocks away (squared, so 25) or hidden last tick. Old values are
		// set too, so interpolation draws no streak.
		if (m.nieuw || verre > 5 * 5 || m.zichtO <= 0f) {
			m.nieuw = false;
			m.x = m.xo = doel[0];
			m.y = m.yo = doel[1];
			m.z = m.zo = doel[2];
			m.yaw = m.yawO = koets.getYRot();
			return;
		}

		// Meebewegen met de koets en een deel van de rest naar het doel toe.
		double kx = koets.getX() - koets.xo;
		double kz = koets.getZ() - koets.zo;
		// Follows 90% of the carriage step, then closes 28% of what is left: step 1 and gap 2 give
		// 0.9 + 1.1 * 0.28 = 1.208.
		m.x += kx * 0.9 + (doel[0] - m.x - kx * 0.9) * 0.28;
		m.z += kz * 0.9 + (doel[2] - m.z - kz * 0.9) * 0.28;

		// Hoogte: de grond onder de nieuwe plek, anders de doelhoogte,
		// met hooguit een halve blok per tik.
		double hoog = grond(koets.level(), m.x, koets.getY(), m.z);
		double naar = Double.isNaN(hoog) ? doel[1] : hoog;
		// Half the height difference, capped at 0.5: a 3 block drop moves 0.5 this tick.
		m.y += Mth.clamp((naar - m.y) * 0.5, -0.5, 0.5);

		// Kijkrichting volgt de looprichting, bij stilstand die van de koets.
		double kijkX = m.x - m.xo;
		double kijkZ = m.z - m.zo;
		// Under 0.04 blocks of movement this tick counts as standing still. Minus 90 turns atan2's
		// angle into the game's yaw.
		float kijk = kijkX * kijkX + kijkZ * kijkZ > 0.04 * 0.04
				? (float) (Mth.atan2(kijkZ, kijkX) * Mth.RAD_TO_DEG) - 90f
				: koets.getYRot();
		// Eases 30% toward the target. wrapDegrees takes the short way across the ±180 seam.
		m.yaw = m.yawO + Mth.wrapDegrees(kijk - m.yawO) * 0.3f;
	}

	/**
	 * De plek van de muis ten opzichte van de koets in modelassen (rechts,
	 * omhoog, vooruit), plus het draaiverschil in radialen.
	 */
	public static float[] inModel(Vec3 muis, float gierMuis, Vec3 koets, float gierKoets) {
		Vec3 voren = Vec3.directionFromRotation(0f, gierKoets);
		Vec3 rechts = new Vec3(-voren.z, 0, voren.x);
		Vec3 ver = muis.subtract(koets);
		return new float[]{
				(float) ver.dot(rechts),
				(float) ver.y,
				(float) ver.dot(voren),
				Mth.wrapDegrees(gierKoets - gierMuis) * Mth.DEG_TO_RAD};
	}
}
