/*
 * Moves a player for the story, either a horizontal push with a small lift or a teleport back to a
 * given spot, and records per player UUID the game time until which no next move should follow.
 * Callers ask mag before acting, and each move extends the rest through rust.
 */
package nl.qualero.guhs.feature.verhaal;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Een duwtje van het verhaal: een speler een zetje geven ({@link #duw}) of terugzetten op een plek
 * ({@link #terug}). Na elk duwtje is er even rust, zodat duwen en terugzetten niet op elkaar
 * stapelen; {@link #mag} zegt of er nu weer een mag.
 */
public final class Duwtje {
    /** Tikken rust na een duw. */
    public static final int RUST_NA_DUW = 5;
    /** Tikken rust na terugzetten: de speler krijgt even de tijd om weer rond te kijken. */
    public static final int RUST_NA_TERUG = 40;
    /** Hoe hoog een duw de speler optilt, zodat hij ook op de grond wegschuift. */
    public static final double OP = 0.25;

    /** Per speler de speltijd tot wanneer de rust duurt. */
    private static final Map<UUID, Long> RUST_TOT = new ConcurrentHashMap<>();

    private Duwtje() {
    }

    /**
     * Mag de speler nu een duwtje krijgen (of betrapt worden)? Niet als hij dood of toeschouwer is,
     * en niet in de rust na het vorige duwtje. Loopt de speltijd terug, dan vervalt de rust.
     */
    public static boolean mag(ServerPlayer p) {
        // Dead players and spectators are never allowed, whatever their rest.
        if (!p.isAlive() || p.isSpectator()) return false;
        Long tot = RUST_TOT.get(p.getUUID());
        if (tot == null) return true;
        long nu = p.level().getGameTime();
        // The rest is over once the game time reaches it. The second test can only be true when
        // game time went backwards, because no rest set is longer than RUST_NA_TERUG. Example:
        // rest until 1040 set at 1000, time reset to 500: 1040 - 500 = 540 > 40, so allowed.
        return nu >= tot || tot - nu > RUST_NA_TERUG;
    }

    /**
     * Duwt de speler in {@code richting} (alleen de horizontale richting telt) met snelheid
     * {@code kracht}, en tilt hem een beetje op.
     */
    public static void duw(ServerPlayer p, Vec3 richting, double kracht) {
        Vec3 r = new Vec3(richting.x, 0.0, richting.z);
        // Zonder horizontale richting gaat de duw achteruit, weg van waar de speler heen kijkt.
        if (r.lengthSqr() < 1.0E-6) {
            Vec3 kijk = p.getLookAngle();
            r = new Vec3(-kijk.x, 0.0, -kijk.z);
        }
        // Looking straight up or down also gives no horizontal part; then only the lift is
        // applied.
        r = r.lengthSqr() < 1.0E-6 ? Vec3.ZERO : r.normalize();
        // Keeping the larger of the current vertical speed and OP never cuts off an upward motion
        // the player already has.
        p.setDeltaMovement(r.x * kracht, Math.max(p.getDeltaMovement().y, OP), r.z * kracht);
        // De client moet de nieuwe snelheid horen.
        p.hurtMarked = true;
        // Clears fall distance so the lift and landing from the push cause no fall damage.
        p.resetFallDistance();
        rust(p, RUST_NA_DUW);
    }

    /**
     * Zet de speler terug op {@code plek} in wereld {@code dim}, kijkend naar {@code yaw}: van een
     * rijdier af, stil, zonder valafstand. Bestaat die wereld niet, dan blijft hij in de zijne.
     */
    public static void terug(ServerPlayer p, ResourceKey<Level> dim, Vec3 plek, float yaw) {
        // Falls back to the player's own level when there is no server or the dimension is not
        // loaded.
        ServerLevel level = p.level().getServer() == null ? null : p.level().getServer().getLevel(dim);
        if (level == null) level = p.level();
        if (p.isPassenger()) p.stopRiding();
        // The empty relative set makes all coordinates absolute; pitch is reset to level.
        p.teleportTo(level, plek.x, plek.y, plek.z, Set.of(), yaw, 0.0F, true);
        p.setDeltaMovement(Vec3.ZERO);
        p.resetFallDistance();
        rust(p, RUST_NA_TERUG);
    }

    private static void rust(ServerPlayer p, int ticks) {
        long tot = p.level().getGameTime() + ticks;
        // Merging with max keeps a shorter rest from cutting a longer one short: a push right
        // after a teleport still leaves the 40-tick rest in place.
        RUST_TOT.merge(p.getUUID(), tot, Math::max);
    }

    /** Vergeet de rust van een speler (bij uitloggen). */
    static void vergeet(ServerPlayer p) {
        // Without this, a returning player could still be held by an old rest time.
        RUST_TOT.remove(p.getUUID());
    }
}
