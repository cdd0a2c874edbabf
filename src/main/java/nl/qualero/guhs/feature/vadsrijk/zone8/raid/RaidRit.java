package nl.qualero.guhs.feature.vadsrijk.zone8.raid;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.Z8Rijdieren;

/**
 * A player's ride on a raid horse along a line of points, kept within a given width of it.
 */
public final class RaidRit {

    static final class Rit {
        final List<Vec3> lijn;
        final double breedte;
        final UUID speler;
        @Nullable final Runnable klaar;
        /** The horse of this ride. */
        @Nullable
        Raidpaard paard;

        Rit(UUID speler, List<Vec3> lijn, double breedte, @Nullable Runnable klaar) {
            this.speler = speler;
            // The points are copied, so later changes to the caller's list do not move the ride.
            this.lijn = List.copyOf(lijn);
            this.breedte = breedte;
            this.klaar = klaar;
        }

        /** Clamps v horizontally to within breedte of the line. */
        Vec3 binnen(Vec3 v) {
            // Only x and z are clamped; y is kept from v.
            Vec3 q = dichtst(v);
            double dx = v.x - q.x, dz = v.z - q.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            return d <= breedte ? v : new Vec3(q.x + dx / d * breedte, v.y, q.z + dz / d * breedte);
        }

        Vec3 dichtst(Vec3 v) {
            // With a single point the loop never runs and that point is returned, with its own y.
            // An empty line throws.
            Vec3 best = lijn.get(0);
            double bd = Double.MAX_VALUE;
            for (int i = 0; i + 1 < lijn.size(); i++) {
                Vec3 q = opStuk(v, lijn.get(i), lijn.get(i + 1));
                double d = (q.x - v.x) * (q.x - v.x) + (q.z - v.z) * (q.z - v.z);
                if (d < bd) {
                    bd = d;
                    best = q;
                }
            }
            return best;
        }

        /** Horizontal distance along the line to the point nearest v. */
        double plek(Vec3 v) {
            // Example: line (0,0) to (10,0) to (10,10), with v at (12,5). The nearest point is
            // (10,5) on the second segment, giving 10 + 5 = 15.
            double s = 0, best = 0, bd = Double.MAX_VALUE;
            for (int i = 0; i + 1 < lijn.size(); i++) {
                Vec3 a = lijn.get(i);
                Vec3 q = opStuk(v, a, lijn.get(i + 1));
                double d = (q.x - v.x) * (q.x - v.x) + (q.z - v.z) * (q.z - v.z);
                if (d < bd) {
                    bd = d;
                    best = s + q.subtract(a).multiply(1, 0, 1).length();
                }
                s += lijn.get(i + 1).subtract(a).multiply(1, 0, 1).length();
            }
            return best;
        }

        private static Vec3 opStuk(Vec3 v, Vec3 a, Vec3 b) {
            double dx = b.x - a.x, dz = b.z - a.z;
            double l2 = dx * dx + dz * dz;
            // A near-zero segment is treated as its start point. t is clamped to [0,1], so the
            // result stays on the segment.
            double t = l2 < 1e-6 ? 0 : Math.max(0, Math.min(1, ((v.x - a.x) * dx + (v.z - a.z) * dz) / l2));
            return new Vec3(a.x + dx * t, v.y, a.z + dz * t);
        }

    }

    private static final Map<UUID, Rit> RITTEN = new HashMap<>();

    private RaidRit() {
    }

    /**
     * Starts a ride: spawns a raid horse near the player on the line and seats the player on it.
     */
    public static void start(ServerPlayer p, List<Vec3> lijn, double breedte, double snelheid, @Nullable Runnable klaar) {
        // This removes the horse of any earlier ride first.
        stop(p);
        if (!(p.level() instanceof ServerLevel sl)) return;
        Rit r = new Rit(p.getUUID(), lijn, breedte, klaar);
        Vec3 v = p.position();
        Vec3 b = r.binnen(v);
        // Example with breedte 4: a player 17 blocks off the line is clamped to 4, leaving a
        // distance of 13. That is more than 12, so the ride starts at the first point.
        if (b.distanceTo(v) > 3 * breedte) b = lijn.get(0); // too far from the line: start at its first point
        Raidpaard e = Z8RaidRegistry.PAARD.get().create(sl, EntitySpawnReason.MOB_SUMMONED);
        if (e == null) return;
        // The horse always stands at the height of the first point, wherever along the line it
        // starts.
        double grond = lijn.get(0).y;
        e.zetUiterlijk(Z8Rijdieren.paardLook(p));
        if (p.getVehicle() instanceof RijdierEntity oud && oud.eigenaar() != null)
            Rijdieren.poef(oud);
        e.snapTo(b.x, grond, b.z, 90, 0);
        e.grond = grond;
        e.rit = r;
        // The horse is in the level and the ride registered before the player is seated.
        sl.addFreshEntity(e);
        r.paard = e;
        RITTEN.put(p.getUUID(), r);
        p.startRiding(e, true, true);
    }

    /** Ends the ride and removes its horse. */
    public static void stop(ServerPlayer p) {
        Rit r = RITTEN.remove(p.getUUID());
        // uit is already true when the dismount below happens.
        if (p.getVehicle() instanceof Raidpaard e) e.uit = true;
        if (p.getVehicle() instanceof Raidpaard) p.stopRiding();
        if (r != null && r.paard != null) r.paard.discard();
    }

    /** Progress along the line, or -1 without a ride. */
    public static double plek(ServerPlayer p) {
        Rit r = RITTEN.get(p.getUUID());
        // Progress follows the horse while it exists, otherwise the player.
        return r == null ? -1 : r.plek(r.paard != null && !r.paard.isRemoved() ? r.paard.position() : p.position());
    }

    /** The horse of the player's ride, or null. */
    @Nullable
    public static Raidpaard paard(ServerPlayer p) {
        Rit r = RITTEN.get(p.getUUID());
        return r != null && r.paard != null && !r.paard.isRemoved() ? r.paard : null;
    }

    /** Whether the player sits on the horse of their ride. */
    public static boolean rijdt(ServerPlayer p) {
        Raidpaard e = paard(p);
        return e != null && p.getVehicle() == e;
    }

    /**
     * Drops every ride and its horse without running any klaar callback.
     */
    static void vergeet() {
        RITTEN.values().forEach(r -> {
            if (r.paard != null) r.paard.discard();
        });
        RITTEN.clear();
    }
}
