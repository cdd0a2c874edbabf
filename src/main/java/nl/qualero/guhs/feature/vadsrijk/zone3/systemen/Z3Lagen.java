/*
 * Builds the ordered list of zone-3 areas: first the world places, then a final "z3_ring" that
 * covers the whole zone bounds for levels 30 to 50. op returns the first area that contains a
 * point, so a specific place takes precedence over the ring. registreer pushes the list to the
 * front of the global area list without changing its order.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.systemen;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden.Gebied;
import nl.qualero.guhs.feature.vadsrijk.zone3.wereld.Z3WereldPlekken;

/** Gebieden van zone 3: de wereldplekken plus een ring die de hele zone dekt. */
public final class Z3Lagen {
	public static final int STAM_X = 1404, STAM_Z = -576;
	public static final int ZONE_MIN_X = 1024, ZONE_MAX_X = 1727, ZONE_MIN_Z = -1024, ZONE_MAX_Z = -129;
	private Z3Lagen() {}

	public static final List<Gebied> GEBIEDEN = bouw();

	private static List<Gebied> bouw() {
		List<Gebied> l = new ArrayList<>();
		for (Z3WereldPlekken.Gebied3 g : Z3WereldPlekken.GEBIEDEN) l.add(kern(g.id(), g.cilinder(), g.a(), g.b(), g.c(), g.d(), g.minY(), g.maxY(), g.minLevel(), g.maxLevel(), g.stad()));
		// The ring comes last so it only catches points that no place covers. copyOf makes the
		// list unmodifiable.
		l.add(new Gebied("z3_ring", 1024, -1024, 1727, -129, 30, 50, false)); return List.copyOf(l);
	}

	public static Gebied kern(String id, boolean cilinder, int a, int b, int c, int d, int minY, int maxY, int lo, int hi, boolean stad) {
		if (!cilinder) return new Gebied(id,a,b,c,d,lo,hi,stad).metY(minY,maxY);
		// For a cylinder, a and b are the centre and d the half-width of a square box, clamped to
		// the zone bounds. With centre x 1050 and d 40, min x becomes 1024.
		return new Gebied(id, Math.max(ZONE_MIN_X,a-d), Math.max(ZONE_MIN_Z,b-d), Math.min(ZONE_MAX_X,a+d), Math.min(ZONE_MAX_Z,b+d), lo, hi, stad).metY(minY,maxY).metRing(a,b,c,d);
	}

	public static boolean inZone3(double x, double z) {
		return Z3WereldPlekken.inZone3(x, z);
	}

	@Nullable public static Gebied op(double x, double y, double z) {
		if (!inZone3(x, z)) return null;
		for (Gebied g : GEBIEDEN) if (g.bevat(x,y,z)) return g;
		return null;
	}

	/**
	 * Inserting from last to first at the front keeps the original order, so places stay ahead of
	 * the ring.
	 */
	public static void registreer() { for (int i = GEBIEDEN.size()-1; i >= 0; i--) Gebieden.voegVooraan(GEBIEDEN.get(i)); }
}
