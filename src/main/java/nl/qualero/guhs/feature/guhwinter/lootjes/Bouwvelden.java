package nl.qualero.guhs.feature.guhwinter.lootjes;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.guhwinter.plein.GuhwinterAnkers;

/**
 * De bouwvelden van de lootjes, gelezen uit de ankers {@code bouwveld_N}
 * (min-hoek), {@code bouwveld_poort_N} en {@code bouwveld_bord_N}.
 *
 * <p>Een veld is 7×7×7 blokken vanaf de min-hoek. De uitgang ligt anderhalf
 * blok achter de poort, tegen de kijkrichting van de poort in.
 */
public final class Bouwvelden {

    /** Het aantal bouwvelden. */
    public static final int AANTAL = 8;
    /** De zijde van een veld in blokken. */
    public static final int MAAT = 7;

    /** Eén bouwveld. */
    public record Veld(int i, BlockPos min, Vec3 uitgang, float uitgangYaw,
            @Nullable BlockPos bord, Rotation naarVoorkant) {

        /** Of dit blok binnen het veld ligt. */
        public boolean bevat(BlockPos p) {
            // Half-open bounds: with min x 10, blocks 10 through 16 count and 17 does not, so
            // exactly 7 per axis.
            return p.getX() >= min.getX() && p.getX() < min.getX() + MAAT
                    && p.getY() >= min.getY() && p.getY() < min.getY() + MAAT
                    && p.getZ() >= min.getZ() && p.getZ() < min.getZ() + MAAT;
        }

        /**
         * Of deze voeten in het veld staan, met een half blok speling omlaag en
         * een blok extra omhoog.
         */
        public boolean bevatVoeten(Vec3 v) {
            // Feet may hang half a block below the floor and up to a block above the top. With min
            // y 64 this accepts 63.5 ≤ y < 72.
            return v.x >= min.getX() && v.x < min.getX() + MAAT
                    && v.z >= min.getZ() && v.z < min.getZ() + MAAT
                    && v.y >= min.getY() - 0.5 && v.y < min.getY() + MAAT + 1;
        }

        /** De ruimte van het veld als box. */
        public AABB ruimte() {
            // The max corner is min + 7, the outer face of the last block, so the box covers all 7
            // blocks.
            return new AABB(min.getX(), min.getY(), min.getZ(),
                    min.getX() + MAAT, min.getY() + MAAT, min.getZ() + MAAT);
        }

        /** Midden op de bodem. */
        public Vec3 midden() {
            // The 2.0 keeps the half: the offset is 3.5, the centre of the middle column, not 3.
            return new Vec3(min.getX() + MAAT / 2.0, min.getY(), min.getZ() + MAAT / 2.0);
        }
    }

    /**
     * Filled on the first call to alle(). Anchors added or moved later stay unseen until vergeet()
     * clears it.
     */
    private static List<Veld> cache;

    private Bouwvelden() {}

    /** De velden, op volgorde van index. Velden zonder anker ontbreken. */
    public static List<Veld> alle() {
        if (cache == null) {
            List<Veld> l = new ArrayList<>();
            for (int i = 0; i < AANTAL; i++) {
                // A missing anchor skips this index, so list position and field index can differ.
                // Look fields up with veld(i), not alle().get(i).
                GuhwinterAnkers.Anker anker = GuhwinterAnkers.zoek("bouwveld_" + i);
                if (anker == null) {
                    continue;
                }
                BlockPos min = anker.pos();
                // Same point as midden(). It is needed here because the record does not exist yet.
                Vec3 mid = new Vec3(min.getX() + MAAT / 2.0, min.getY(), min.getZ() + MAAT / 2.0);
                GuhwinterAnkers.Anker poort = GuhwinterAnkers.zoek("bouwveld_poort_" + i);
                GuhwinterAnkers.Anker bord = GuhwinterAnkers.zoek("bouwveld_bord_" + i);
                Vec3 uit;
                float yaw;
                Rotation voor;
                if (poort != null) {
                    // Anderhalf blok achter de poort, tegen de kijkrichting in.
                    Vec3 kijk = Vec3.directionFromRotation(0, poort.yaw());
                    uit = poort.vec().subtract(kijk.scale(1.5));
                    yaw = poort.yaw();
                    // The gate's offset from the centre picks which side of the field faces front.
                    voor = naarZuid(poort.x() - mid.x, poort.z() - mid.z);
                } else {
                    // Zonder poort: uitgang aan de noordkant van het veld.
                    uit = new Vec3(mid.x, min.getY(), min.getZ() - 1.5);
                    yaw = 0;
                    // Same result naarZuid gives for a gate on the north side.
                    voor = Rotation.CLOCKWISE_180;
                }
                // Without a bord anchor, bord stays null and vanBord never matches this field.
                l.add(new Veld(i, min, uit, yaw, bord == null ? null : bord.pos(), voor));
            }
            cache = List.copyOf(l);
        }
        return cache;
    }

    /**
     * De rotatie bij de richting (dx, dz) van de poort vanaf het midden van het
     * veld; de grootste as beslist.
     */
    static Rotation naarZuid(double dx, double dz) {
        // A tie goes to the z axis. dx 3.5, dz 3.5 gives NONE, and dx 0, dz 0 gives CLOCKWISE_180.
        if (Math.abs(dx) > Math.abs(dz)) {
            return dx > 0 ? Rotation.CLOCKWISE_90 : Rotation.COUNTERCLOCKWISE_90;
        }
        return dz > 0 ? Rotation.NONE : Rotation.CLOCKWISE_180;
    }

    /** Het veld van een index. */
    @Nullable
    public static Veld veld(int i) {
        for (Veld v : alle()) {
            if (v.i() == i) {
                return v;
            }
        }
        return null;
    }

    /** Het veld waar dit blok in ligt. */
    @Nullable
    public static Veld op(BlockPos p) {
        // Overlapping fields resolve to the lowest index.
        for (Veld v : alle()) {
            if (v.bevat(p)) {
                return v;
            }
        }
        return null;
    }

    /** Het veld waarin deze voeten staan. */
    @Nullable
    public static Veld voeten(Vec3 p) {
        for (Veld v : alle()) {
            if (v.bevatVoeten(p)) {
                return v;
            }
        }
        return null;
    }

    /** Het veld waar dit bord bij hoort. */
    @Nullable
    public static Veld vanBord(BlockPos p) {
        for (Veld v : alle()) {
            if (p.equals(v.bord())) {
                return v;
            }
        }
        return null;
    }

    /**
     * De straat: alle velden samen plus een marge, of {@code null} zonder
     * velden.
     */
    @Nullable
    public static AABB straat() {
        AABB s = null;
        for (Veld v : alle()) {
            s = s == null ? v.ruimte() : s.minmax(v.ruimte());
        }
        // Grows 4 blocks horizontally and 3 vertically on every side. One field at (0,64,0) gives
        // x -4..11, y 61..74.
        return s == null ? null : s.inflate(4, 3, 4);
    }

    /** Vergeet de cache. */
    static void vergeet() {
        // The next alle() reads the anchors again.
        cache = null;
    }
}
