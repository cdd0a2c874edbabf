package nl.qualero.guhs.feature.kermisritten;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * Welke attractie het is, met alle maten en standen op elk moment.
 *
 * Het draaien zit los van de rit: de rit loopt een vast profiel af en hier
 * wordt uitgerekend waar elke stoel dan precies is.
 */
public enum KermisritSoort {
    /** Twee gondels aan weerszijden van een draaiende arm, elk met drie stoelen. */
    BOOSTER("booster", new RitProfiel(800, 120, 6), 6, 44, 48,
            new Vec3(3.0, 1.0, 9.0), new Vec3(0.0, 1.0, 8.0)) {
        // Seats 0-2 hang under gondola 0 and seats 3-5 under gondola 1, 2.5 below its centre,
        // spread in z by -1, 0, +1. For example, i = 4 is gondola 1 at z + 0.
        @Override
        Vec3 stoel(int i, double t) {
            /* Drie stoelen naast elkaar onder elke gondel. */
            Vec3 midden = gondel(i / 3, t);
            return new Vec3(midden.x, midden.y - 2.5, midden.z + (i % 3) - 1.0);
        }
    },
    /** Stoeltjes aan touwen die met de vaart naar buiten zwaaien. */
    ZWEEFMOLEN("zweefmolen", new RitProfiel(700, 100, 8), 12, 24, 22,
            new Vec3(3.0, 1.0, 11.0), new Vec3(0.0, 1.0, 11.0)) {
        @Override
        Vec3 stoel(int i, double t) {
            // At rest (uit = 0) a seat hangs at radius 10 and height 6. At full swing, 38°, the
            // radius grows to about 13.7.
            double hoek = zweefHoek(i, t);
            double uit = zweefUit(t);
            double r = ZWEEF_R + ZWEEF_TOUW * Math.sin(uit);
            return new Vec3(r * Math.cos(hoek), ZWEEF_TOP - ZWEEF_TOUW * Math.cos(uit), r * Math.sin(hoek));
        }
    },
    /** Een rad met cabines van twee stoelen die rechtop blijven hangen. */
    REUZENRAD("reuzenrad", new RitProfiel(1200, 160, 2), 16, 36, 22,
            new Vec3(3.0, 1.0, 6.0), new Vec3(0.0, 1.0, 5.0)) {
        @Override
        Vec3 stoel(int i, double t) {
            // Two seats per cabin give 16 seats for 8 cabins. z stays fixed at ±0.6, so the seats
            // remain level.
            Vec3 midden = cabine(i / 2, t);
            return new Vec3(midden.x, midden.y - 2.5, (i % 2 == 0) ? -0.6 : 0.6);
        }
    },
    /** Drie armen met elk een draaiend kruis van drie stoelen. */
    TWISTER("twister", new RitProfiel(800, 120, 7), 9, 12, 16,
            new Vec3(3.0, 1.0, 12.5), new Vec3(0.0, 1.0, 12.0)) {
        @Override
        Vec3 stoel(int i, double t) {
            // Three seats per arm, 120° apart on the cross, always at height 1.5.
            int arm = i / 3;
            Vec3 naaf = twisterNaaf(arm, t);
            double b = twisterKruis(arm, t) + (i % 3) * Math.PI * 2.0 / 3.0;
            return new Vec3(naaf.x + KRUIS_R * Math.cos(b), 1.5, naaf.z + KRUIS_R * Math.sin(b));
        }
    };

    public static final double BOOSTER_AS_Y = 40.5;
    public static final double BOOSTER_AS_Z = 4.0;
    public static final double BOOSTER_ARM = 20.0;
    public static final double BOOSTER_RUST = Math.toRadians(58.0);

    public static final double ZWEEF_R = 10.0;
    public static final double ZWEEF_TOP = 12.0;
    public static final double ZWEEF_TOUW = 6.0;
    public static final double ZWEEF_UIT = Math.toRadians(38.0);

    public static final double RAD_AS_Y = 19.5;
    public static final double RAD_R = 13.0;

    public static final double TWIST_ARM = 7.5;
    public static final double KRUIS_R = 3.4;

    /**
     * These counts must agree with stoelen: 8 × 2 = 16, 12, 3 × 3 = 9, and the booster's 2 × 3 =
     * 6. A higher index would call gondel, cabine or zweefHoek with values outside the ride.
     */
    public static final int RAD_CABINES = 8;
    public static final int ZWEEF_STOELEN = 12;
    public static final int TWIST_ARMEN = 3;

    public final String id;
    public final RitProfiel profiel;
    public final int stoelen;
    /** Hoogte en bereik van de rit in blokken. */
    public final int hoogte;
    public final int bereik;
    /** Plek van het loket (stoel -1), ten opzichte van het blok. */
    public final Vec3 loket;
    /** Waar rijders na afloop uitstappen, ten opzichte van het blok. */
    public final Vec3 uitstap;

    /**
     * stoelen sets the array length in KermisritBlockEntity, so it must match how stoel() splits
     * the index.
     */
    KermisritSoort(String id, RitProfiel profiel, int stoelen, int hoogte, int bereik,
            Vec3 loket, Vec3 uitstap) {
        this.id = id;
        this.profiel = profiel;
        this.stoelen = stoelen;
        this.hoogte = hoogte;
        this.bereik = bereik;
        this.loket = loket;
        this.uitstap = uitstap;
    }

    /** Id van het blok van deze soort. */
    public String blokId() {
        return "kermisrit_" + id;
    }

    abstract Vec3 stoel(int i, double t);

    /** Waar zitplek {@code index} naartoe draait; {@code -1} is het loket. */
    public Vec3 plek(int index, double t) {
        // The ticket booth stands still and does not depend on t.
        return index < 0 ? loket : stoel(index, t);
    }

    /** Draait een plek ten opzichte van het blok mee met de richting van het blok. */
    public static Vec3 draai(Vec3 v, Direction facing) {
        // Positions are defined facing south. NORTH turns them 180° and EAST and WEST 90°. For
        // example, (3, 1, 9) facing EAST becomes (9, 1, -3). Any other direction is left unturned.
        return switch (facing) {
            case NORTH -> new Vec3(-v.x, v.y, -v.z);
            case EAST -> new Vec3(v.z, v.y, -v.x);
            case WEST -> new Vec3(-v.z, v.y, v.x);
            default -> v;
        };
    }

    public double armHoek(double t) {
        return BOOSTER_RUST + profiel.hoek(t);
    }

    /** Waar gondel {@code g} zit, 0 en 1 aan weerszijden van de as. */
    public Vec3 gondel(int g, double t) {
        double a = armHoek(t);
        double s = g == 0 ? BOOSTER_ARM : -BOOSTER_ARM;
        return new Vec3(s * Math.cos(a), BOOSTER_AS_Y + s * Math.sin(a), BOOSTER_AS_Z);
    }

    public double zweefHoek(int i, double t) {
        return i * Math.PI * 2.0 / ZWEEF_STOELEN + Math.toRadians(7.4) + profiel.hoek(t);
    }

    /** Hoe ver de touwen uitzwaaien, naar gelang de vaart. */
    public double zweefUit(double t) {
        return ZWEEF_UIT * profiel.vaartNu(t);
    }

    public double radHoek(double t) {
        return profiel.hoek(t);
    }

    /** Midden van cabine {@code g} aan het rad. */
    public Vec3 cabine(int g, double t) {
        // π/8 is half the gap between 8 cabins (π/4), so at hoek 0 the cabins sit between the
        // axes.
        double a = g * Math.PI * 2.0 / RAD_CABINES + Math.PI / 8.0 + radHoek(t);
        return new Vec3(RAD_R * Math.cos(a), RAD_AS_Y + RAD_R * Math.sin(a), 0.0);
    }

    public double twisterHoek(double t) {
        return Math.toRadians(25.0) + profiel.hoek(t);
    }

    public Vec3 twisterNaaf(int arm, double t) {
        double a = twisterHoek(t) + arm * Math.PI * 2.0 / TWIST_ARMEN;
        return new Vec3(TWIST_ARM * Math.cos(a), 0.0, TWIST_ARM * Math.sin(a));
    }

    /** Het kruis aan een arm draait tegen de arm in. */
    public double twisterKruis(int arm, double t) {
        // The -3 × hoek together with the arm's own +hoek makes the cross turn backwards at twice
        // the arm's speed.
        return twisterHoek(t) + arm * Math.PI * 2.0 / TWIST_ARMEN
                + Math.toRadians(40.0) - 3.0 * profiel.hoek(t);
    }
}
