/*
 * Runs the zone-3 wind columns once per tick call. Each player in zone 3 is matched against the
 * column list and lifted by short effects until near the top of that column, then nudged toward
 * its landing point. A ridden vehicle gets NoGravity instead. Per-player state sits in concurrent
 * maps keyed by player UUID: the current column id, the vehicle whose gravity was switched off,
 * the last position and the ride distance carried over. Gravity comes back when the player leaves
 * the column or the zone, or when vergeet is called. Horizontal travel while riding is summed and
 * handed to Premies.rit in steps of 20.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.systemen;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.klassen.Fx;
import nl.qualero.guhs.feature.vadsrijk.zone3.wereld.Z3WereldPlekken;

/** De windkolommen in zone 3:
 *  - Speler zonder voertuig: levitation + slow falling tot de top, daar een duw naar het landingspunt.
 *  - Voertuigen in een kolom: NoGravity, hersteld bij het verlaten.
 *  - Cherry-leaf particles rond de speler in een kolom.
 *  - Afgelegde afstand met een voertuig telt als windrit.
 */
public final class Z3Wind {

    private Z3Wind() {}

    /**
     * A vertical cylinder centred on the middle of block (x, z) with radius r, spanning y0..y1
     * with some slack; lx and lz give the block the player is pushed toward at the top.
     */
    public record Kolom(String id, int x, int z, int y0, int y1, double r, int lx, int lz) {
        public boolean binnen(double px, double py, double pz) {
            double dx = px - (x + 0.5), dz = pz - (z + 0.5);
            // Example: x=10, z=10, r=2 and a point at px=12.5, pz=10.5 give dx=2, dz=0, so 4 <= 4
            // is inside. Height counts from one below y0 up to 1.5 above y1.
            return dx * dx + dz * dz <= r * r && py >= y0 - 1 && py <= y1 + 1.5;
        }

        public boolean boven(double py) {
            // Together with the y1 + 1.5 limit in binnen, this leaves a band about two blocks deep
            // where a player is inside the column and at its top.
            return py >= y1 - 0.5;
        }
    }

    /**
     * Built once from the world places when the class loads. Because the field is volatile, a
     * whole replacement list is seen by the next kolom call.
     */
    public static volatile List<Kolom> KOLOMMEN = Z3WereldPlekken.WINDKOLOMMEN.stream()
            .map(k -> new Kolom(k.id(), k.x(), k.z(), k.y0(), k.y1(), k.r(), k.lx(), k.lz())).toList();

    public static final double OMHOOG = 0.55;

    /**
     * Holds the id of the column each player was last in; it is used to detect entering, switching
     * and leaving.
     */
    private static final Map<UUID, String> IN = new ConcurrentHashMap<>();
    /**
     * Holds only the vehicles whose NoGravity this class turned on, so gravity is never restored
     * on a vehicle it did not change.
     */
    private static final Set<UUID> ZONDER_ZWAARTE = ConcurrentHashMap.newKeySet();
    /**
     * Holds the vehicle last switched to NoGravity for each player.
     */
    private static final Map<UUID, Entity> VOERTUIG = new ConcurrentHashMap<>();
    /**
     * Holds the player position from the previous tick, for the ride distance.
     */
    private static final Map<UUID, Vec3> LAATST = new ConcurrentHashMap<>();
    /**
     * Holds the ride distance not yet paid out, always below 20 after a payout.
     */
    private static final Map<UUID, Double> RIT = new ConcurrentHashMap<>();

    @Nullable
    public static Kolom kolom(double x, double y, double z) {
        for (Kolom k : KOLOMMEN) {
            if (k.binnen(x, y, z)) return k;
        }
        return null;
    }

    static void tick(MinecraftServer server) {
        ServerLevel sl = Vadsrijk.level(server);
        if (sl == null) return;
        for (ServerPlayer p : sl.players()) {
            // When a player leaves the zone or is a spectator, gravity is reset only if a column
            // was recorded. Dropping LAATST means the first position after coming back adds no
            // distance.
            if (!Z3Lagen.inZone3(p.getX(), p.getZ()) || p.isSpectator()) {
                if (IN.remove(p.getUUID()) != null) zwaarte(p, null);
                LAATST.remove(p.getUUID());
                continue;
            }
            Entity v = p.getVehicle();
            Kolom k = kolom(p.getX(), p.getY(), p.getZ());
            String was = IN.get(p.getUUID());
            if (k == null) {
                if (was != null) {
                    IN.remove(p.getUUID());
                    zwaarte(p, null);
                }
            } else {
                // Premies.wind fires on entering a column, including a direct switch from another
                // column, but not again while the player stays in the same one.
                if (!k.id().equals(was)) {
                    IN.put(p.getUUID(), k.id());
                    Premies.wind(p);
                }
                // Fysica: voertuigen krijgen NoGravity, spelers levitation+slow_falling.
                if (v != null) {
                    zwaarte(p, v);
                } else if (!k.boven(p.getY())) {
                    // Levitation lasts 6 ticks at amplifier 9 and is renewed every tick below the
                    // top, so lift stops within 6 ticks of reaching the top or leaving. Slow
                    // falling lasts 80 ticks and outlasts the column. Both are hidden: no ambient,
                    // no particles, no icon.
                    p.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 6, 9, false, false, false));
                    p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 80, 0, false, false, false));
                } else {
                    // Aan de top: levitation eraf, kleine duw naar het landingspunt.
                    p.removeEffect(MobEffects.LEVITATION);
                    // Horizontal vector to the centre of the landing block; y is 0 so the push
                    // direction stays flat.
                    Vec3 naar = new Vec3(k.lx() + 0.5 - p.getX(), 0, k.lz() + 0.5 - p.getZ());
                    // Pushes only when more than 0.5 away from the landing centre, and only on
                    // every fourth game tick.
                    if (naar.lengthSqr() > 0.25 && sl.getGameTime() % 4 == 0) {
                        // Example: a vector of (3, 0, 4) normalises to (0.6, 0, 0.8), scales to
                        // (0.27, 0, 0.36) and gets 0.2 added upward.
                        Fx.duw(p, naar.normalize().scale(0.45).add(0, 0.2, 0));
                    }
                }
                // Cherry leaves visual.
                if (sl.getGameTime() % 3 == 0) {
                    // Every third game tick, three particles spread 0.8/0.4/0.8 around a point
                    // half a block below the player.
                    sl.sendParticles(ParticleTypes.CHERRY_LEAVES, p.getX(), p.getY() - 0.5, p.getZ(), 3, 0.8, 0.4, 0.8, 0.02);
                }
            }
            // Windrit-meter: horizontale afstand met een voertuig in zone 3.
            Vec3 nu = p.position();
            // The position is stored every tick, even on foot, so mounting does not count the walk
            // before it. The first tick back in the zone returns null and adds nothing.
            Vec3 oud = LAATST.put(p.getUUID(), nu);
            if (v != null && oud != null) {
                // Capped at 3 per tick, so a jump of (4, 0) counts as 3. This keeps teleports from
                // filling the meter at once.
                double d = Math.min(3.0D, Math.sqrt(Math.pow(nu.x - oud.x, 2) + Math.pow(nu.z - oud.z, 2)));
                double t = RIT.merge(p.getUUID(), d, Double::sum);
                // Example: 19 carried over plus 2.5 gives 21.5; 1.5 is kept and 20 is paid. With
                // the cap of 3 per tick, one payout per tick is enough.
                if (t >= 20) {
                    RIT.put(p.getUUID(), t - 20);
                    Premies.rit(p, 20);
                }
            }
        }
    }

    private static void zwaarte(ServerPlayer p, @Nullable Entity v) {
        if (v != null) {
            // Runs only while the vehicle still has gravity. A vehicle that already had NoGravity
            // from elsewhere is left alone and is not recorded.
            if (!v.isNoGravity()) {
                v.setNoGravity(true);
                ZONDER_ZWAARTE.add(v.getUUID());
                Entity vorig = VOERTUIG.put(p.getUUID(), v);
                // On switching vehicles inside a column, the previous vehicle gets its gravity
                // back, but only if this class had removed it.
                if (vorig != null && vorig != v && ZONDER_ZWAARTE.remove(vorig.getUUID())) vorig.setNoGravity(false);
            }
        } else {
            // Kolom verlaten: zwaartekracht van het voertuig terug, zachte landing voor de speler.
            Entity oud = p.getVehicle();
            // Gravity is restored on the vehicle ridden at exit time and on the last vehicle
            // switched for this player, each only if its UUID was recorded.
            if (oud != null && ZONDER_ZWAARTE.remove(oud.getUUID())) oud.setNoGravity(false);
            Entity vorig = VOERTUIG.remove(p.getUUID());
            if (vorig != null && ZONDER_ZWAARTE.remove(vorig.getUUID())) vorig.setNoGravity(false);
            // After leaving a column the player gets 60 ticks of slow falling for a soft landing.
            p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60, 0, false, false, false));
        }
    }

    /**
     * Clears all wind state for one UUID and restores gravity on its recorded vehicle. Player
     * effects are left as they are.
     */
    static void vergeet(UUID id) {
        Entity vorig = VOERTUIG.remove(id);
        if (vorig != null && ZONDER_ZWAARTE.remove(vorig.getUUID())) vorig.setNoGravity(false);
        IN.remove(id);
        LAATST.remove(id);
        RIT.remove(id);
    }
}
