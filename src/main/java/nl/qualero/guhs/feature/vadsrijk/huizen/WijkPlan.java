package nl.qualero.guhs.feature.vadsrijk.huizen;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

/**
 * Het bouwplan van de wijken: waar het plein, de straten en de kavels liggen.
 *
 * <p>Iedere wijk is een plein met vier straten, in de volgorde {@link #ARMEN}.
 * Langs elke straat liggen zes kavels, drie aan elke kant: even nummers aan de
 * ene zijde, oneven aan de andere. Noord is richting −Z. Iedere wijk krijgt
 * zijn eigen stuk wereld, elke {@link #AFSTAND} blokken.
 */
public final class WijkPlan {

    private WijkPlan() {
    }

    // ── maten ────────────────────────────────────────────────────────────

    /** Kavels van een wijk: zes per arm. */
    public static final int KAVELS = 24;

    /** De breedte en diepte van een kavel. */
    public static final int KAVEL = 20;

    /** Hoe ver twee wijken uit elkaar staan. */
    public static final int AFSTAND = 1024;

    /** De hoogte van de bestrating. */
    public static final int GROND = 63;
    /** Het beloopbare maaiveld: één blok hoger. */
    public static final int VLOER = GROND + 1;

    /** De halve breedte van het plein in het hart van iedere wijk. */
    public static final int PLEIN = 12;

    /** Waar de straten beginnen, net buiten het plein. */
    public static final int STRAAT_BEGIN = PLEIN + 1;

    /** Waar de straten eindigen. */
    public static final int STRAAT_EIND = 89;

    /** Waar de kavels op een arm beginnen. */
    public static final int KAVEL_BEGIN = STRAAT_BEGIN + 13;

    /**
     * Lots start at lateral 4, right beside the paving that runs from -3 to 3.
     */
    public static final int ZIJ = 4; // Hoever naast de straatas de kavels beginnen
    /**
     * With a one-block gap, lots along an arm start at 26, 47 and 68 and end at 45, 66 and 87,
     * short of the street end at 89.
     */
    public static final int STAP = KAVEL + 1; // Kavel plus één blok tussenruimte
    /**
     * The reach is square; binnenWijk tests each axis on its own.
     */
    public static final int RAND = 100; // Hoe ver de wijk vanaf het midden reikt
    public static final int HOOGTE = 18;

    /** De vier armen: oost, zuid, west, noord. */
    public static final Direction[] ARMEN = {Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.NORTH};

    public static final int POORT_U = 9;
    public static final int POST_U = 11;
    public static final int POST_V = 1;

    /** Het middelpunt van wijk {@code wijk}: het midden van het plein, op vloerhoogte. */
    public static BlockPos midden(int wijk) {
        // Every centre lies on z 0 at floor height; only x depends on the wijk.
        return new BlockPos(wijk * AFSTAND, VLOER, 0);
    }

    /** Bij welke wijk {@code x} hoort. */
    public static int wijkVan(double x) {
        // The half-AFSTAND shift puts the boundaries midway between centres: x -512..511 is wijk
        // 0, 512 is wijk 1, and -513 is wijk -1.
        return Math.floorDiv((int) Math.floor(x) + AFSTAND / 2, AFSTAND);
    }

    /** Waar je belandt als je een wijk binnenkomt: tussen de poort en de fontein. */
    public static Vec3 aankomst(int wijk) {
        BlockPos mid = midden(wijk);
        // The player lands at z -5.5, between the gate row at z -10 and the fountain rim at z -3,
        // in the middle of block column x 0.
        return new Vec3(mid.getX() + 0.5, VLOER, mid.getZ() - ZIJ - 1.5);
    }

    /** True als {@code (x, z)} binnen {@link #RAND} blokken van het midden van zijn wijk ligt. */
    public static boolean binnenWijk(double x, double z) {
        int wijk = wijkVan(x);
        double dx = x - wijk * AFSTAND;
        double dz = z;
        return Math.abs(dx) <= RAND && Math.abs(dz) <= RAND;
    }

    /** True als {@code (x, y, z)} in de doorgang van de poort staat. */
    public static boolean inPoort(double x, double y, double z) {
        int wijk = wijkVan(x);
        double dx = x - wijk * AFSTAND;
        // The opening between the pillars at x ±2 is blocks -1..1, so x runs from -1.0 to 2.0. z
        // covers the gate row -10 with 0.3 to spare on its north side.
        return dx >= -1.0 && dx < 2.0 && z >= -10.3 && z < -9.0 && y >= 63.5 && y < 67.0;
    }

    /**
     * Een kavel met de rotatie die zijn tekening van vlak naar wereld draait, en
     * met u/v-coördinaten: u loopt langs de voorgevel, v van de straat naar binnen.
     */
    public record Kavel(int wijk, int nr, int minX, int minZ, Direction straat) {

        public int maxX() {
            return minX + KAVEL - 1;
        }

        public int maxZ() {
            return minZ + KAVEL - 1;
        }

        /** Een sleutel die uniek is over alle wijken. */
        public int sleutel() {
            // The key is wijk × 24 + nr, and it is unique because nr stays within 0..23. Wijk -1,
            // lot 5 gives -19.
            return wijk * KAVELS + nr;
        }

        /** De rotatie van de tekening naar de wereld, afhankelijk van de straatkant. */
        public Rotation rotatie() {
            // straat NORTH is the unrotated case: u runs east and v runs south into the lot.
            return switch (straat) {
                case EAST -> Rotation.CLOCKWISE_90;
                case SOUTH -> Rotation.CLOCKWISE_180;
                case WEST -> Rotation.COUNTERCLOCKWISE_90;
                default -> Rotation.NONE;
            };
        }

        /** De wereldkant van u: langs de voorgevel. */
        public Direction uRichting() {
            return rotatie().rotate(Direction.EAST);
        }

        /** De wereldkant van v: van de straat naar binnen. */
        public Direction vRichting() {
            return rotatie().rotate(Direction.SOUTH);
        }

        // De hoek waar lokaal (0,0) naartoe wijst.
        private int x0() {
            // For each rotation, one of u and v has no X step. With straat EAST, u is SOUTH and v
            // is WEST, so local (0,0) lies at (maxX, minZ), the street-side corner.
            return uRichting().getStepX() >= 0 && vRichting().getStepX() >= 0 ? minX : maxX();
        }

        private int z0() {
            return uRichting().getStepZ() >= 0 && vRichting().getStepZ() >= 0 ? minZ : maxZ();
        }

        /** De wereldpositie van {@code (u, y, v)} binnen de kavel. */
        public BlockPos wereld(int u, int y, int v) {
            Direction ru = uRichting(), rv = vRichting();
            return new BlockPos(x0() + u * ru.getStepX() + v * rv.getStepX(),
                    y,
                    z0() + u * ru.getStepZ() + v * rv.getStepZ());
        }

        /**
         * Als {@link #wereld(int, int, int)}, maar voor punten: de oorsprong ligt
         * op de buitenste hoek van het hoekblok.
         */
        public Vec3 wereld(double u, double y, double v) {
            Direction ru = uRichting(), rv = vRichting();
            // Where an axis runs negative, the origin moves one further out, to the outer face of
            // the corner block. In the EAST example, u = v = 0 gives x = maxX + 1.
            double ox = x0() + (ru.getStepX() >= 0 && rv.getStepX() >= 0 ? 0 : 1);
            double oz = z0() + (ru.getStepZ() >= 0 && rv.getStepZ() >= 0 ? 0 : 1);
            return new Vec3(ox + u * ru.getStepX() + v * rv.getStepX(),
                    y,
                    oz + u * ru.getStepZ() + v * rv.getStepZ());
        }

        /** (u, v) van een wereldpositie. */
        public int[] lokaal(BlockPos p) {
            Direction ru = uRichting(), rv = vRichting();
            int dx = p.getX() - x0(), dz = p.getZ() - z0();
            // u and v are unit axis directions, so this dot product inverts wereld(int, int, int).
            return new int[]{dx * ru.getStepX() + dz * ru.getStepZ(), dx * rv.getStepX() + dz * rv.getStepZ()};
        }

        public boolean bevat(double x, double z) {
            // The max side is half-open, so fractional positions inside the last block still
            // count.
            return x >= minX && x < maxX() + 1 && z >= minZ && z < maxZ() + 1;
        }

        /** True als {@code p} binnen de rand van de kavel ligt. */
        public boolean binnenHek(BlockPos p) {
            int[] lok = lokaal(p);
            // Local 1..18 leaves out the outer ring of the 20×20 lot.
            return lok[0] >= 1 && lok[0] <= KAVEL - 2 && lok[1] >= 1 && lok[1] <= KAVEL - 2;
        }

        /** De kijkrichting recht de kavel in. */
        public float yawNaarBinnen() {
            return vRichting().toYRot();
        }

        /** Waar de speler voor de deur uitkomt. */
        public Vec3 voorDeur() {
            // Half a block outside the lot on the street side, near the middle of the front. y 64
            // equals VLOER.
            return wereld(9.5, 64.0, -0.5);
        }

        /** Het middelpunt van de kavel op vloerhoogte. */
        public Vec3 midden() {
            // KAVEL / 2D is 10.0, the exact middle of the 20×20 square.
            return new Vec3(minX + KAVEL / 2D, VLOER, minZ + KAVEL / 2D);
        }
    }

    /** Kavel {@code nr} van wijk {@code wijk}: zes per arm, binnen naar buiten. */
    public static Kavel kavel(int wijk, int nr) {
        // Even and odd numbers share a position along the arm. For example, nr 7 is arm 1 (SOUTH),
        // position 0, on the counter-clockwise side.
        int arm = nr / 6, i = nr % 6 / 2, kant = (nr % 2 == 0) ? 1 : -1;
        Direction richting = ARMEN[arm];
        Direction zijde = richting.getClockWise();

        int a0 = KAVEL_BEGIN + i * STAP;
        int a1 = a0 + KAVEL - 1;
        // The positive side spans lateral 4..23, and the negative side spans -23..-4.
        int s0 = kant > 0 ? ZIJ : -(ZIJ + KAVEL - 1);
        int s1 = s0 + KAVEL - 1;

        BlockPos m = midden(wijk);
        int x1 = m.getX() + a0 * richting.getStepX() + s0 * zijde.getStepX();
        int x2 = m.getX() + a1 * richting.getStepX() + s1 * zijde.getStepX();
        int z1 = m.getZ() + a0 * richting.getStepZ() + s0 * zijde.getStepZ();
        int z2 = m.getZ() + a1 * richting.getStepZ() + s1 * zijde.getStepZ();

        // The lot lies on the kant side, so straat points the other way, from the lot toward its
        // street.
        Direction straat = kant > 0 ? zijde.getOpposite() : zijde;
        // The corners can come out in either order depending on the arm, so min picks the low one.
        return new Kavel(wijk, nr, Math.min(x1, x2), Math.min(z1, z2), straat);
    }

    /** De kavel uit een sleutel van {@link Kavel#sleutel()}. */
    public static Kavel kavel(int sleutel) {
        // floorDiv and floorMod invert sleutel() for negative wijken too: key -19 gives wijk -1,
        // lot 5.
        return kavel(Math.floorDiv(sleutel, KAVELS), Math.floorMod(sleutel, KAVELS));
    }

    /** Alle kavels van een wijk. */
    public static List<Kavel> kavels(int wijk) {
        List<Kavel> lijst = new ArrayList<>();
        for (int i = 0; i < KAVELS; i++) {
            lijst.add(kavel(wijk, i));
        }
        return lijst;
    }

    /** De kavel onder {@code (x, z)}, of {@code null} als daar geen kavel ligt. */
    @Nullable
    public static Kavel kavelOp(double x, double z) {
        int wijk = wijkVan(x);
        // Only the lots of the wijk that x belongs to are searched. Plaza, streets and gardens
        // give null.
        for (int i = 0; i < KAVELS; i++) {
            Kavel k = kavel(wijk, i);
            if (k.bevat(x, z)) {
                return k;
            }
        }
        return null;
    }

    @Nullable
    public static Kavel kavelOp(BlockPos p) {
        // Using the block's centre lets the half-open bevat test pick the lot that contains the
        // block.
        return kavelOp(p.getX() + 0.5, p.getZ() + 0.5);
    }

}
