/*
 * Keeps a per-player pair of companion creatures in schelpenstad, spawned and steered by regie,
 * which is expected to be called repeatedly with the player's current step. The pair lives in
 * PAREN; while OP_TAFEL holds spots for the player, regie and opTafel pin both creatures there
 * instead of letting them follow. Outside schelpenstad the pair is discarded, and when either
 * creature is gone or in another level it is discarded and rebuilt behind the player. weg clears
 * both maps, also by UUID alone.
 */
package nl.qualero.guhs.feature.einde2.spd2weg;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.einde2.spcast.SpCast;
import nl.qualero.guhs.feature.einde2.sponsguh.E2SponsguhFeature;
import nl.qualero.guhs.feature.einde2.sponsguh.SponsguhWezen;

/**
 * De SPONSGUH en PATGUH die de speler in schelpenstad volgen, of tijdens het
 * traanspel op hun plek aan de droogtafel liggen.
 */
final class Volgers {

    /**
     * Added to every creature this class spawns.
     */
    static final String TAG = "guhs_einde2_sp_d2_weg_volger";
    /** verder weg dan dit lopen ze je achterna. */
    static final double LOOP = 3.2;
    /** verder weg dan dit worden ze achter je geteleporteerd. */
    static final double SPRING = 13;

    /**
     * True when either creature was removed; callers then treat the whole pair as gone.
     */
    private record Paar(SponsguhWezen sponsguh, SponsguhWezen patguh) {
        boolean weg() {
            return sponsguh.isRemoved() || patguh.isRemoved();
        }
    }

    private static final Map<UUID, Paar> PAREN = new ConcurrentHashMap<>();
    /** Plekken aan de tafel: [0]=sponsguh, [1]=patguh. */
    private static final Map<UUID, Vec3[]> OP_TAFEL = new ConcurrentHashMap<>();

    private Volgers() {
    }

    /** De levende volger van deze speler, of null. */
    @Nullable
    static SponsguhWezen van(ServerPlayer p, String wie) {
        Paar ps = PAREN.get(p.getUUID());
        if (ps == null || ps.weg()) return null;
        // Any name other than patguh returns the sponsguh.
        return wie.equals("patguh") ? ps.patguh() : ps.sponsguh();
    }

    /** Houdt de volgers bij voor de huidige stap. */
    static void regie(ServerPlayer p, ServerLevel g, int stap) {
        if (!E2SpD2Weg.inSchelpenstad(p, g)) {
            weg(p);
            return;
        }
        Paar ps = PAREN.get(p.getUUID());
        // A broken pair is discarded entirely and rebuilt; if spawning fails nothing is stored and
        // the next call tries again.
        if (ps == null || ps.weg() || ps.sponsguh().level() != g) {
            ruim(p.getUUID());
            ps = maak(p, g);
            if (ps == null) return;
        }

        // At step 6 both wear the look; at step 7 the patguh only does while the sp_d2_weg_jacht
        // flag is unset; from step 8 only the sponsguh.
        boolean snorS = stap > 5;
        boolean snorP = stap == 6 || (stap == 7
                && !E2SpD2Weg.lijn().vlag(p, "sp_d2_weg_jacht"));
        SpCast.zetLook(ps.sponsguh(), "snor", snorS);
        SpCast.zetLook(ps.patguh(), "snor", snorP);

        // Table spots take priority over following; leg runs on every call, so a creature pushed
        // away is put back.
        Vec3[] op = OP_TAFEL.get(p.getUUID());
        if (op != null) {
            // op de tafel: ze liggen op hun vaste plek
            leg(ps.sponsguh(), op[0], 90f);
            leg(ps.patguh(), op[1], -90f);
            return;
        }
        volg(p, ps.sponsguh(), -1);
        volg(p, ps.patguh(), 1);
    }

    @Nullable
    private static Paar maak(ServerPlayer p, ServerLevel g) {
        SponsguhWezen s = wezen(p, g, E2SponsguhFeature.SPONSGUH.get(), -1);
        SponsguhWezen pt = wezen(p, g, E2SponsguhFeature.PATGUH.get(), 1);
        // Spawns both or neither, discarding a lone success.
        if (s == null || pt == null) {
            if (s != null) s.discard();
            if (pt != null) pt.discard();
            return null;
        }
        Paar ps = new Paar(s, pt);
        PAREN.put(p.getUUID(), ps);
        return ps;
    }

    @Nullable
    private static SponsguhWezen wezen(ServerPlayer p, ServerLevel g, EntityType<? extends SponsguhWezen> type, int kant) {
        SponsguhWezen w = type.create(g, EntitySpawnReason.TRIGGERED);
        if (w == null) return null;
        Vec3 plek = achter(p, g, kant);
        w.snapTo(plek.x, plek.y, plek.z, p.getYRot(), 0f);
        w.setYHeadRot(p.getYRot());
        w.zetStil(false);
        w.addTag(TAG);
        E2SpD2Weg.eigen(w, p);
        g.addFreshEntity(w);
        // The puff is sent to this player only.
        g.sendParticles(p, ParticleTypes.POOF, true, false, plek.x, plek.y + 0.6, plek.z, 6, 0.2, 0.3, 0.2, 0.01);
        return w;
    }

    private static Vec3 achter(ServerPlayer p, ServerLevel g, int kant) {
        double yaw = Math.toRadians(p.getYRot());
        // Forward is (-sin, cos) of the yaw and (cos, sin) points to its left. The spot lies 1.6
        // behind and 1 to the side, kant -1 left and 1 right: at yaw 0 from the origin, kant -1
        // gives (1, 0, -1.6) before grond sets the height.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw), lx = Math.cos(yaw), lz = Math.sin(yaw);
        Vec3 v = p.position().add(-fx * 1.6 + lx * kant * -1.0, 0, -fz * 1.6 + lz * kant * -1.0);
        Vec3 op = E2SpD2Weg.grond(g, v);
        // geen volger in een muur of ver boven of onder de speler
        BlockPos b = BlockPos.containing(op);
        boolean vrij = g.getBlockState(b).getCollisionShape(g, b).isEmpty()
                && g.getBlockState(b.above()).getCollisionShape(g, b.above()).isEmpty();
        // Falls back to the player's own position when the spot or the block above it is solid, or
        // the ground lies more than 2 blocks above or below the player.
        return vrij && Math.abs(op.y - p.getY()) <= 2.0 ? op : p.position();
    }

    private static void volg(ServerPlayer p, SponsguhWezen w, int kant) {
        double d = w.distanceTo(p);
        // Beyond SPRING (13) or 6 blocks of height difference the creature jumps to its spot
        // behind the player, with a puff at both ends.
        if (d > SPRING || Math.abs(w.getY() - p.getY()) > 6) {
            ServerLevel g = p.level();
            Vec3 plek = achter(p, g, kant);
            g.sendParticles(p, ParticleTypes.POOF, true, false, w.getX(), w.getY() + 0.6, w.getZ(), 5, 0.2, 0.3, 0.2, 0.01);
            w.getNavigation().stop();
            w.teleportTo(plek.x, plek.y, plek.z);
            g.sendParticles(p, ParticleTypes.POOF, true, false, plek.x, plek.y + 0.6, plek.z, 5, 0.2, 0.3, 0.2, 0.01);
            return;
        }
        // Between 1.8 and LOOP the current path is left alone, so a creature walking in keeps
        // going until closer than 1.8.
        if (d > LOOP) {
            w.getNavigation().moveTo(p, p.isSprinting() ? 1.6 : 1.15);
        } else if (d < 1.8) {
            w.getNavigation().stop();
        }
    }

    /**
     * Legt de volgers op hun plek aan de tafel, of laat ze weer los.
     */
    static void opTafel(ServerPlayer p, boolean aan, @Nullable Vec3 sponsguh, @Nullable Vec3 patguh) {
        // Both spots are needed; with either missing, aan=true acts as a release.
        if (aan && sponsguh != null && patguh != null) {
            OP_TAFEL.put(p.getUUID(), new Vec3[]{sponsguh, patguh});
        } else {
            OP_TAFEL.remove(p.getUUID());
        }
        Paar ps = PAREN.get(p.getUUID());
        if (ps == null || ps.weg()) return;
        if (aan && sponsguh != null && patguh != null) {
            leg(ps.sponsguh(), sponsguh, 90f);
            leg(ps.patguh(), patguh, -90f);
        } else {
            for (SponsguhWezen w : new SponsguhWezen[]{ps.sponsguh(), ps.patguh()}) {
                SpCast.zetLook(w, "droog", false);
                w.zetStil(false);
            }
        }
    }

    private static void leg(SponsguhWezen w, Vec3 plek, float yaw) {
        SpCast.zetLook(w, "droog", true);
        w.zetStil(true);
        w.getNavigation().stop();
        // Teleports only when more than 0.3 blocks away (0.09 is 0.3 squared), so repeated calls
        // do not move a creature already in place.
        if (w.position().distanceToSqr(plek) > 0.09) w.teleportTo(plek.x, plek.y, plek.z);
        w.setYRot(yaw);
        w.setYBodyRot(yaw);
    }

    static void weg(ServerPlayer p) {
        weg(p.getUUID());
    }

    /** Ruimt op via de UUID, ook zonder speler-object. */
    static void weg(UUID u) {
        OP_TAFEL.remove(u);
        ruim(u);
    }

    /**
     * Removing before discarding makes a second call find nothing.
     */
    private static void ruim(UUID u) {
        Paar ps = PAREN.remove(u);
        if (ps != null) {
            ps.sponsguh().discard();
            ps.patguh().discard();
        }
    }

    static boolean heeft(ServerPlayer p) {
        Paar ps = PAREN.get(p.getUUID());
        return ps != null && !ps.weg();
    }
}
