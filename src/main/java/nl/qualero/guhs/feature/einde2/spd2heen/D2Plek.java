package nl.qualero.guhs.feature.einde2.spd2heen;

import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;

/**
 * Zet plekken uit de gebakken structuren (Plekken) om naar wereldplekken in
 * de Guheinde. Buiten de Guheinde, of bij een onbekende structuur of plek,
 * komt er niets terug.
 */
public final class D2Plek {
    public static final String BB = "bikinibodem";
    public static final String SP = "schelpenstad";

    private D2Plek() {}

    /** Het level van de speler als dat de Guheinde is, anders null. */
    @Nullable
    static ServerLevel guheinde(ServerPlayer p) {
        return GuheindeFeature.isGuheinde(p.level()) ? p.level() : null;
    }

    /** De oorsprong van een structuur in de Guheinde. */
    @Nullable
    static BlockPos oorsprong(ServerPlayer p, String structuur) {
        // The volatile field is read once, so the null check and the call use the same value.
        var test = testOorsprong;
        if (test != null) {
            return test.apply(p, structuur);
        }
        var g = guheinde(p);
        return g != null && Plekken.bekend(g, structuur)
                ? Plekken.oorsprong(g, structuur) : null;
    }

    /** De wereldplek van een benoemde plek in een structuur. */
    @Nullable
    static BlockPos blok(ServerPlayer p, String structuur, String plek) {
        var o = oorsprong(p, structuur);
        var m = Plekken.plek(structuur, plek);
        // Needs both the origin and the named spot; the spot's pos is relative to the origin.
        return o != null && m != null ? o.offset(m.pos()) : null;
    }

    /** Hetzelfde, als staanpunt (midden onderaan het blok). */
    @Nullable
    static Vec3 staan(ServerPlayer p, String structuur, String plek) {
        var b = blok(p, structuur, plek);
        return b == null ? null : Vec3.atBottomCenterOf(b);
    }

    /** Een pad, als staanpunten. */
    static List<Vec3> pad(ServerPlayer p, String structuur, String pad) {
        var o = oorsprong(p, structuur);
        var m = Plekken.plek(structuur, pad);
        if (o == null || m == null) {
            // An unknown structure or path gives an empty list, never null.
            return List.of();
        }
        return m.punten().stream().map(q -> Vec3.atBottomCenterOf(o.offset(q))).toList();
    }

    /** Staat de speler in deze zone, met rand blokken speling opzij en een blok in de hoogte. */
    static boolean in(ServerPlayer p, String structuur, String zone, int rand) {
        var o = oorsprong(p, structuur);
        var m = Plekken.plek(structuur, zone);
        if (o == null || m == null) {
            return false;
        }
        var a = o.offset(m.pos());
        // A zone without a tot corner is a single block, so a and b are the same.
        var b = o.offset(m.tot() == null ? m.pos() : m.tot());
        var q = p.blockPosition();
        // Example: a zone from x 10 to 14 with rand 2 accepts x 8 to 16. Height always gets
        // exactly one block of play, whatever rand is.
        return q.getX() >= Math.min(a.getX(), b.getX()) - rand
                && q.getX() <= Math.max(a.getX(), b.getX()) + rand
                && q.getY() >= Math.min(a.getY(), b.getY()) - 1
                && q.getY() <= Math.max(a.getY(), b.getY()) + 1
                && q.getZ() >= Math.min(a.getZ(), b.getZ()) - rand
                && q.getZ() <= Math.max(a.getZ(), b.getZ()) + rand;
    }

    /** Binnen r van een plek op het vlak, en hoogstens 4 blokken erboven of eronder. */
    static boolean bij(ServerPlayer p, String structuur, String plek, double r) {
        var v = staan(p, structuur, plek);
        return v != null && dichtbij(p.position(), v, r);
    }

    static boolean dichtbij(Vec3 a, Vec3 b, double r) {
        double dx = a.x - b.x, dz = a.z - b.z;
        // Squared distances avoid a square root: r 3 allows dx²+dz² up to 9. The height limit of 4
        // stays fixed whatever r is.
        return dx * dx + dz * dz <= r * r && Math.abs(a.y - b.y) <= 4;
    }

    /** Blik van een punt naar een ander, in Minecraft-yaw. */
    static float yaw(Vec3 van, Vec3 naar) {
        // Yaw 0 faces +Z and 90 faces -X, hence the negated x. Example: a target one block east
        // gives atan2(-1, 0), which is -90.
        return (float) Math.toDegrees(Math.atan2(-(naar.x - van.x), naar.z - van.z));
    }

    /** Brengt de speler naar een staanpunt, met een wolkje en geluid; eerst uitstappen. */
    static void breng(ServerPlayer p, Vec3 plek, float yaw) {
        var level = p.level();
        // The cloud is sent at the old position, before the teleport.
        level.sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY() + 0.8, p.getZ(),
                10, 0.3, 0.5, 0.3, 0.02);
        // Leaves any vehicle before the teleport.
        if (p.isPassenger()) {
            p.stopRiding();
        }
        // An empty relative set makes position and yaw absolute; pitch is reset to 0.
        p.teleportTo(level, plek.x, plek.y + 0.05, plek.z, Set.of(), yaw, 0f, true);
        // Clearing motion and fall distance stops the player from sliding on or taking fall damage
        // on arrival.
        p.setDeltaMovement(Vec3.ZERO);
        p.resetFallDistance();
        level.playSound(null, plek.x, plek.y, plek.z, SoundEvents.WOOL_FALL,
                SoundSource.PLAYERS, 0.8f, 1.2f);
    }

    /** Testnaad: een vaste oorsprong per structuur voor tests. Null: de echte uit de Guheinde. */
    @Nullable
    static volatile BiFunction<ServerPlayer, String, BlockPos> testOorsprong;
}
