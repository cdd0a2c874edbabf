package nl.qualero.guhs.feature.vadsrijk.vfx;

import net.minecraft.world.phys.Vec3;

/** Telegraph-vormen; [#raakt] is de hitcheck.
 *
 * Vlak = horizontaal op de bodem, gericht met `richting`:
 * - KEGEL: `r` bereik, hele hoek `hoek` (in graden)
 * - LIJN: `lengte`×`breedte` strip
 * - DONUT: tussen `r` en `r2`
 * - VEILIG: binnen de radius is veilig
 * - KRUIS: twee haaks kruisende strips die elk `lengte` naar beide kanten reiken, `breedte` breed */
public record Vorm(Vorm.Soort soort, double r, double r2, double hoek,
                   double lengte, double breedte) {

    public enum Soort {CIRKEL, KEGEL, LIJN, DONUT, VEILIG, KRUIS}

    public static Vorm cirkel(double radius) {
        return new Vorm(Soort.CIRKEL, radius, 0, 0, 0, 0);
    }

    public static Vorm kegel(double radius, double hoek) {
        return new Vorm(Soort.KEGEL, radius, 0, hoek, 0, 0);
    }

    public static Vorm lijn(double lengte, double breedte) {
        return new Vorm(Soort.LIJN, 0, 0, 0, lengte, breedte);
    }

    public static Vorm donut(double binnen, double buiten) {
        return new Vorm(Soort.DONUT, binnen, buiten, 0, 0, 0);
    }

    public static Vorm veilig(double radius) {
        return new Vorm(Soort.VEILIG, radius, 0, 0, 0, 0);
    }

    /** Kruis: twee haaks kruisende strips, elk `lengte` naar beide kanten en `breedte` breed. */
    public static Vorm kruis(double lengte, double breedte) {
        return new Vorm(Soort.KRUIS, 0, 0, 0, lengte, breedte);
    }

    /** Hitcheck. */
    public boolean raakt(Vec3 anker, double richting, Vec3 p) {
        double dx = p.x - anker.x;
        double dz = p.z - anker.z;
        double d2 = dx * dx + dz * dz;
        return switch (soort) {
            case CIRKEL -> d2 <= r * r;
            case KEGEL -> {
                if (d2 > r * r) {
                    yield false;
                }
                // Within 0.6 blocks of the apex always counts as a hit, because the angle from
                // atan2 is unreliable that close to the anchor.
                if (d2 < 0.6 * 0.6) {
                    yield true;
                }
                double hoekVerschil = Math.atan2(dz, dx) - richting;
                // Wraps the difference into -π..π. A raw difference of 350 degrees becomes -10.
                hoekVerschil = Math.atan2(Math.sin(hoekVerschil), Math.cos(hoekVerschil));
                // hoek is the full opening angle, split evenly per side: 70 degrees allows ±35.
                yield Math.abs(hoekVerschil) <= Math.toRadians(hoek) / 2;
            }
            // A line starts at the anchor and runs forward only, unlike the cross.
            case LIJN -> strip(dx, dz, richting, 0, lengte);
            case DONUT -> d2 >= r * r && d2 <= r2 * r2;
            // Inverted: everything outside the radius is hit, and the exact edge counts as safe.
            case VEILIG -> d2 > r * r;
            case KRUIS -> strip(dx, dz, richting, -lengte, lengte)
                    || strip(dx, dz, richting + Math.PI / 2, -lengte, lengte);
        };
    }

    private boolean strip(double dx, double dz, double richting, double van, double tot) {
        double ux = Math.cos(richting);
        double uz = Math.sin(richting);
        // langs is the distance along the direction. dwars is the signed distance sideways from
        // the axis.
        double langs = dx * ux + dz * uz;
        double dwars = -dx * uz + dz * ux;
        return langs >= van && langs <= tot && Math.abs(dwars) <= breedte / 2;
    }

    /** Maximale afstand vanaf het anker. */
    public double bereik() {
        return switch (soort) {
            case CIRKEL, KEGEL, VEILIG -> r;
            // Strip corners reach slightly further than lengte. lijn(14, 3) has corners at about
            // 14.08.
            case LIJN, KRUIS -> lengte;
            case DONUT -> r2;
        };
    }
}
