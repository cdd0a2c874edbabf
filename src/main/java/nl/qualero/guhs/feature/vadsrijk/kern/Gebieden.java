package nl.qualero.guhs.feature.vadsrijk.kern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;

/**
 * Het gebiedsregister. Extra gebieden kunnen via {@link #voegVooraan} vooraan geplaatst worden;
 * ze winnen dan van alles eronder.
 */
public final class Gebieden {

    /** Y-bereik en optionele ring (rond cx/cz, tussen rMin en rMax) van een gebied. */
    public record Laag(int minY, int maxY, int cx, int cz, int rMin, int rMax) {
        /** Y-grenzen die als "geen begrenzing" gelden. */
        public static final int GEEN_MIN = -2048;
        /**
         * A Laag with exactly these two bounds counts as unbounded in Y, so heeftY() is false and
         * the area is not treated as layered.
         */
        public static final int GEEN_MAX = 4096;

        /**
         * No ring: rMax 0 makes bevatRond true everywhere, so only the Y range filters.
         */
        public static Laag y(int minY, int maxY) {
            return new Laag(minY, maxY, 0, 0, 0, 0);
        }

        public boolean heeftY() {
            // metRing on a flat area fills in GEEN_MIN/GEEN_MAX, so that area stays non-layered
            // and op(x, z) still finds it.
            return minY > GEEN_MIN || maxY < GEEN_MAX;
        }

        public boolean bevatY(double y) {
            // maxY counts as a whole block: with maxY 70, y up to 70.999 is inside and 71.0 is
            // not.
            return y >= minY && y < maxY + 1;
        }

        /** Zonder buitenstraal altijd waar; anders binnen de ring, gemeten vanaf het midden van blok cx/cz. */
        public boolean bevatRond(double x, double z) {
            if (rMax <= 0) return true;
            double dx = x - (cx + 0.5);
            double dz = z - (cz + 0.5);
            double d2 = dx * dx + dz * dz;
            // Squared distances avoid a square root, and the double cast keeps rMax * rMax from
            // overflowing int. Both edges are inclusive, and rMin 0 or less means there is no
            // inner edge.
            return d2 <= (double) rMax * rMax && (rMin <= 0 || d2 >= (double) rMin * rMin);
        }
    }

    /** Een gebied: een X/Z-box met levelbereik, stad-vlag en optioneel een laag (Y-bereik en/of ring). */
    public record Gebied(String id, int minX, int minZ, int maxX, int maxZ, int minLevel, int maxLevel, boolean stad, @Nullable Laag laag) {

        /** Vlak boxgebied zonder laag. */
        public Gebied(String id, int minX, int minZ, int maxX, int maxZ, int minLevel, int maxLevel, boolean stad) {
            this(id, minX, minZ, maxX, maxZ, minLevel, maxLevel, stad, null);
        }

        /**
         * Een ringzone: alléén de Y-{@code minY}..{@code maxY}-schijf tussen binnenrand
         * {@code rMin} en buitenrand {@code rMax}.
         */
        public static Gebied cilinder(String id, int cx, int cz, int rMin, int rMax, int minY, int maxY, int minLevel, int maxLevel, boolean stad) {
            // The box is the ring's bounding square: cx 100 with rMax 30 gives X 70..130.
            // bevatRond then cuts away the corners and the inner hole.
            return new Gebied(id, cx - rMax, cz - rMax, cx + rMax, cz + rMax, minLevel, maxLevel, stad, new Laag(minY, maxY, cx, cz, rMin, rMax));
        }

        /** Dezelfde contour met Y-bereik {@code minY}..{@code maxY}; een bestaande ring blijft. */
        public Gebied metY(int minY, int maxY) {
            return new Gebied(id, minX, minZ, maxX, maxZ, minLevel, maxLevel, stad,
                    laag == null ? Laag.y(minY, maxY) : new Laag(minY, maxY, laag.cx(), laag.cz(), laag.rMin(), laag.rMax()));
        }

        /** Dezelfde contour met een ring {@code rMin}..{@code rMax} rond cx/cz; een bestaand Y-bereik blijft. */
        public Gebied metRing(int cx, int cz, int rMin, int rMax) {
            return new Gebied(id, minX, minZ, maxX, maxZ, minLevel, maxLevel, stad,
                    new Laag(laag == null ? Laag.GEEN_MIN : laag.minY(), laag == null ? Laag.GEEN_MAX : laag.maxY(), cx, cz, rMin, rMax));
        }

        public boolean gelaagd() {
            return laag != null && laag.heeftY();
        }

        public boolean bevat(double x, double z) {
            // box- EN (voor een ring) stralenfilter: een ringzone beslaat alleen de tussenring.
            // Y-laag controleer je apart via bevat(x, y, z).
            return x >= minX && x <= maxX + 0.999 && z >= minZ && z <= maxZ + 0.999
                    && (laag == null || laag.bevatRond(x, z));
        }

        /** Telt naast X/Z ook het Y-bereik mee — voor 3D-puntmetingen. */
        public boolean bevat(double x, double y, double z) {
            return bevat(x, z) && (laag == null || laag.bevatY(y));
        }

        public boolean bevat(BlockPos pos) {
            return bevat(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        }

        /** Bij een ring een punt halverwege de ring (of het ringmidden), anders het boxmidden. */
        public BlockPos midden(int y) {
            if (laag != null && laag.rMax() > 0) {
                // Ring midpoint: rMin 20 and rMax 40 give r 30, placed due east of the centre at
                // cx + 30.
                int r = (laag.rMin() + laag.rMax()) / 2;
                int cx = laag.cx(), cz = laag.cz();
                return laag.rMin() > 0 ? new BlockPos(cx + r, y, cz) : new BlockPos(cx, y, cz);
            }
            // Integer division truncates toward zero: -160..160 gives 0, and -704..-513 gives
            // -608.
            return new BlockPos((minX + maxX) / 2, y, (minZ + maxZ) / 2);
        }

        /** Vertaalsleutel van de gebiedsnaam. */
        public String naamKey() {
            return "vadsrijk.kern.gebied." + id;
        }
    }

    /** Aankomstpunt in het kamp. */
    public static final BlockPos AANKOMST = VadsrijkZones.kamp(0, 65, 1130);

    /** De zones. Volgorde = prioriteit (eerste treffer wint). */
    private static final List<Gebied> ALLE = new ArrayList<>(List.of(
            new Gebied("zwamzoet", -160, -160, 160, 160, 1, 20, true),
            new Gebied("haven", -120, 400, 120, 600, 1, 20, true),
            new Gebied("klodderweide", 160, -300, 600, 400, 1, 6, false),
            new Gebied("sporenwoud", -600, -160, -160, 400, 6, 13, false),
            new Gebied("druipgrotten", -600, -600, -160, -160, 12, 18, false),
            new Gebied("zwamtempel", 160, -600, 600, -300, 18, 20, false),
            new Gebied("ambachtseiland", -704, 940, -513, 1110, 1, 3, true),
            new Gebied("knuffelkamp", -512, 900, -256, 1150, 1, 3, true),
            new Gebied("proeftuin", 3000, 3000, 3192, 3192, 1, 20, false),
            new Gebied("ring", -660, -660, 660, 660, 1, 20, false)));

    /**
     * Static register only; not instantiable.
     */
    private Gebieden() {
    }

    /**
     * This is a read-only view rather than a copy, so later voegVooraan calls show through it.
     */
    public static List<Gebied> alle() {
        return Collections.unmodifiableList(ALLE);
    }

    /** Het eerste vlakke (in Y ongebonden) gebied op X/Z, of null; gelaagde zones tellen hier niet mee. */
    @Nullable
    public static synchronized Gebied op(double x, double z) {
        // A layered zone earlier in the list is skipped, so a flat zone behind it can still be the
        // match.
        for (Gebied g : ALLE) if (!g.gelaagd() && g.bevat(x, z)) return g;
        return null;
    }

    /** 3D-puntmeting: eerste treffer op X/Z én Y-laag, gelaagde zones inbegrepen, of null. */
    @Nullable
    public static synchronized Gebied op(double x, double y, double z) {
        for (Gebied g : ALLE) if (g.bevat(x, y, z)) return g;
        return null;
    }

    @Nullable
    public static Gebied op(BlockPos pos) {
        // Uses the block centre in X/Z and the block's own Y.
        return op(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }

    /** Het gebied met deze id (bv. {@code "proeftuin"}), of null als het niet bestaat. */
    @Nullable
    public static synchronized Gebied van(String id) {
        for (Gebied g : ALLE) if (g.id().equals(id)) return g;
        return null;
    }

    /** Een extra gebied vooraan; een bestaand gebied met dezelfde id wordt vervangen. */
    public static synchronized void voegVooraan(Gebied g) {
        // Removing first keeps each id once, so van() returns the new area and not a stale one.
        ALLE.removeIf(x -> x.id().equals(g.id()));
        // Index 0 makes this area win over every area already registered.
        ALLE.add(0, g);
    }

    /** Het middenpunt van de proeftuin. */
    public static BlockPos proeftuin() {
        // This is fixed to the centre of the default 3000..3192 box and does not follow a
        // proeftuin replaced via voegVooraan.
        return new BlockPos(3096, 65, 3096);
    }
}
