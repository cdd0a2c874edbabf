package nl.qualero.guhs.feature.einde2.h4vuur;

import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;

/**
 * Plekken in de vuurnatie-hoofdstad van hoofdstuk 4, gerekend vanaf de oorsprong van de structuur.
 */
public final class Plek {

    /**
     * The structure name used for every lookup in this class.
     */
    public static final String STRUCTUUR = "vuurnatie_hoofdstad";

    /** Test-hook: een andere oorsprong dan die van de structuur. */
    @Nullable
    static volatile Function<ServerPlayer, BlockPos> testOorsprong;

    private Plek() {
    }

    /** De guheinde-wereld waarin deze speler is, of null. */
    @Nullable
    public static ServerLevel guheinde(ServerPlayer p) {
        return GuheindeFeature.isGuheinde(p.level()) ? p.level() : null;
    }

    /**
     * De wereld van de hoofdstad: die van de speler als de test-oorsprong een plek geeft,
     * anders de guheinde-wereld.
     */
    @Nullable
    public static ServerLevel wereld(ServerPlayer p) {
        Function<ServerPlayer, BlockPos> test = testOorsprong;
        // A test origin that returns null falls back to the guheinde world.
        if (test != null && test.apply(p) != null) {
            return p.level();
        }
        return guheinde(p);
    }

    /** De oorsprong van de hoofdstad: de test-oorsprong als die een plek geeft, anders die van de structuur. */
    @Nullable
    public static BlockPos oorsprong(ServerPlayer p) {
        Function<ServerPlayer, BlockPos> test = testOorsprong;
        if (test != null && test.apply(p) != null) {
            return test.apply(p);
        }
        ServerLevel g = guheinde(p);
        return g == null ? null : Plekken.oorsprong(g, STRUCTUUR);
    }

    @Nullable
    public static BlockPos blok(ServerPlayer p, String plek) {
        BlockPos o = oorsprong(p);
        Plekken.Plek m = Plekken.plek(STRUCTUUR, plek);
        // Place offset relative to the origin; null if either the origin or the place is unknown.
        return o == null || m == null ? null : o.offset(m.pos());
    }

    @Nullable
    public static Vec3 staan(ServerPlayer p, String plek) {
        BlockPos b = blok(p, plek);
        // Bottom centre of the block: x+0.5, y, z+0.5.
        return b == null ? null : Vec3.atBottomCenterOf(b);
    }

    /** Midden (en laagste vlak) van een zone, bijv. "duel_arena". */
    @Nullable
    public static Vec3 midden(ServerPlayer p, String zone) {
        BlockPos o = oorsprong(p);
        Plekken.Plek m = Plekken.plek(STRUCTUUR, zone);
        if (o == null || m == null) return null;
        // A zone without tot is a single block. Example: pos (0,5,0), tot (10,2,4) gives origin +
        // (5.5, 2, 2.5).
        BlockPos tot = m.tot() == null ? m.pos() : m.tot();
        return new Vec3(o.getX() + (m.pos().getX() + tot.getX()) / 2.0 + 0.5,
                o.getY() + Math.min(m.pos().getY(), tot.getY()),
                o.getZ() + (m.pos().getZ() + tot.getZ()) / 2.0 + 0.5);
    }

    /** De punten van een pad in wereldcoördinaten. */
    public static List<Vec3> pad(ServerPlayer p, String pad) {
        BlockPos o = oorsprong(p);
        Plekken.Plek m = Plekken.plek(STRUCTUUR, pad);
        if (o == null || m == null) return List.of();
        // Empty when the path is unknown; Luchtvloot.route then falls back to its own arc.
        return m.punten().stream().map(q -> Vec3.atBottomCenterOf(o.offset(q))).toList();
    }

    public static boolean in(ServerPlayer p, String zone) {
        BlockPos o = oorsprong(p);
        Plekken.Plek m = Plekken.plek(STRUCTUUR, zone);
        if (o == null || m == null) return false;
        BlockPos a = o.offset(m.pos());
        BlockPos b = o.offset(m.tot() == null ? m.pos() : m.tot());
        BlockPos q = p.blockPosition();
        // X and z are inclusive. Y gets one extra block below and above, so standing on or jumping
        // at the edge still counts.
        return q.getX() >= Math.min(a.getX(), b.getX()) && q.getX() <= Math.max(a.getX(), b.getX())
                && q.getY() >= Math.min(a.getY(), b.getY()) - 1 && q.getY() <= Math.max(a.getY(), b.getY()) + 1
                && q.getZ() >= Math.min(a.getZ(), b.getZ()) && q.getZ() <= Math.max(a.getZ(), b.getZ());
    }

    public static boolean bij(ServerPlayer p, String plek, double r) {
        BlockPos b = blok(p, plek);
        // Compares squared distances, so r is in blocks.
        return b != null && Vec3.atBottomCenterOf(b).distanceToSqr(p.position()) <= r * r;
    }

    /** Staat de speler binnen de bounding-box van de hoofdstad? */
    public static boolean inHoofdstad(ServerPlayer p) {
        ServerLevel g = guheinde(p);
        BoundingBox doos = g == null ? null : Plekken.doos(g, STRUCTUUR);
        return doos != null && doos.isInside(p.blockPosition());
    }

    /**
     * Brengt een speler naar een plek in de guheinde-wereld.
     * {@code false} als de plek of de wereld niet te vinden is.
     */
    public static boolean breng(ServerPlayer p, String plek, float yaw) {
        Vec3 naar = staan(p, plek);
        ServerLevel g = guheinde(p);
        if (naar == null || g == null) return false;
        breng(p, g, naar, yaw);
        return true;
    }

    static void breng(ServerPlayer p, ServerLevel naar, Vec3 plek, float yaw) {
        p.level().sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY() + 0.8, p.getZ(), 12, 0.3, 0.5, 0.3, 0.02);
        // In the same world he keeps his mount; for another world he is dismounted first.
        if (p.isPassenger() && p.getRootVehicle().level() != naar) p.stopRiding();
        p.teleportTo(naar, plek.x, plek.y + 0.05, plek.z, Set.of(), yaw, 0, true);
        // Momentum and fall distance are cleared, so arriving does not carry speed or cause fall
        // damage.
        p.setDeltaMovement(Vec3.ZERO);
        p.resetFallDistance();
        naar.playSound(null, plek.x, plek.y, plek.z, SoundEvents.WOOL_FALL, SoundSource.PLAYERS, 0.8f, 1.2f);
    }
}
