/*
 * Server-side ambience around the Wolkwal, driven by `tick(sl)`, which is called from elsewhere in
 * the package. Each tick it collects non-spectator players inside a fixed x/z box; if there are
 * none, or `aan` is false, it removes every spawned piece. Otherwise, once a second it spawns or
 * removes a figurant per `Stuk`, based on the nearest player's distance. Every 8 ticks it sends
 * cloud particles at each piece's tip. Every 400 ticks it starts a 50-tick spray burst from the
 * blowholes. Static state shared across ticks: `NU` (live figurants by piece id) and `spuitTot`
 * (last tick of the current burst), which `spuit()` can also set.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.wolkwal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.dubbel.Dubbel;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Figurant;

/**
 * Beweging van de Wolkwal: bewegende vin- en staartstukken als figuranten, wolkjes bij de tips
 * en periodieke spuitvlagen uit de spuitgaten. Alleen actief met spelers in het gebied;
 * uit te zetten via {@link #aan}.
 */
public final class WolkwalBeweging {

    /** Binnen deze afstand (blokken) verschijnen de stukken. */
    public static final int ZICHT = 192;
    /** Voorbij deze afstand (blokken) worden de stukken weer opgeruimd. */
    public static final int WEG = 240;
    /** Binnen deze afstand (blokken) krijgt een speler de deeltjes. */
    public static final int DEELTJES = 160;
    /** Om de hoeveel ticks een spuitvlaag komt. */
    public static final int SPUIT_ELKE = 400;
    /** Duur van een spuitvlaag in ticks. */
    public static final int SPUIT_DUUR = 50;
    /**
     * Volatile, so a change made on another thread is seen by the server tick. Turning it off
     * clears the pieces on the next tick.
     */
    public static volatile boolean aan = true;

    /** Eén bewegend stuk; {@code lengte} is de afstand van {@code pos} tot de tip. */
    public record Stuk(String id, String model, String anim, Vec3 pos, float yaw, double lengte) {
        /** Positie van de tip. */
        public Vec3 eind() {
            // `yaw` is in degrees; the tip lies along (-sin, cos) and 2 blocks lower. Example: yaw
            // 0 with `lengte` 17 gives `pos` + (0, -2, 17); yaw -90 gives `pos` + (17, -2, 0).
            double r = Math.toRadians(yaw);
            return pos.add(-Math.sin(r) * lengte, -2.0, Math.cos(r) * lengte);
        }
    }

    /**
     * The ids are keys in `NU` and part of the figurant marker, so they must be unique.
     */
    public static final List<Stuk> STUKKEN = List.of(
            new Stuk("zuidvin", "vintip", "wuif", new Vec3(2652.0, 130, -709.0), -128, 17),
            new Stuk("noordvin", "vintip", "wuif", new Vec3(2652.0, 130, -331.0), -52, 17),
            new Stuk("staart_zuid", "staarttip", "slag", new Vec3(3001.0, 216.5, -645.0), -145, 12),
            new Stuk("staart_noord", "staarttip", "slag", new Vec3(3001.0, 216.5, -395.0), -35, 12)
    );

    /** De spuitgaten. */
    public static final List<Vec3> SPUITGATEN = List.of(
            new Vec3(2520.5, 216, -528.5),
            new Vec3(2520.5, 216, -510.5));

    /** De figurant-schaal. */
    static final float SCHAAL = 16.0f;

    private static final Map<String, Z3Figurant> NU = new HashMap<>();
    /**
     * -1 until the first burst starts.
     */
    private static long spuitTot = -1;

    private WolkwalBeweging() {
    }

    public static int aantal() {
        // Drops stale entries before counting, so the result only counts live figurants.
        NU.values().removeIf(f -> f == null || f.isRemoved());
        return NU.size();
    }

    static void tick(ServerLevel sl) {
        long t = sl.getGameTime();
        List<ServerPlayer> spelers = new ArrayList<>();
        for (ServerPlayer p : sl.players()) {
            // Fixed area: x between 2300 and 3200, z between -900 and -150.
            if (!p.isSpectator() && p.getX() > 2300 && p.getX() < 3200 && p.getZ() > -900 && p.getZ() < -150) {
                spelers.add(p);
            }
        }
        if (!aan || spelers.isEmpty()) {
            if (!NU.isEmpty()) {
                wis(); // uitgezet of geen speler in het gebied
            }
            return;
        }

        // Spawn and removal checks run once per 20 ticks, not every tick.
        if (t % 20 == 0) {
            stukken(sl, spelers);
        }
        RandomSource r = sl.getRandom();

        // Wolkjes bij de tips — per speler, tot DEELTJES blokken.
        if (t % 8 == 0) {
            for (Stuk s : STUKKEN) {
                Vec3 snuit = s.eind();
                for (ServerPlayer p : spelers) {
                    // Compares squared distances: 160² = 25600.
                    if (p.position().distanceToSqr(snuit) < DEELTJES * DEELTJES) {
                        deeltje(sl, p, ParticleTypes.CLOUD,
                                snuit.add(r.nextGaussian() * 1.5, r.nextGaussian(), r.nextGaussian() * 1.5),
                                0.14, 0.01, 0.0);
                        if (r.nextInt(3) == 0) {
                            deeltje(sl, p, ParticleTypes.WHITE_ASH,
                                    snuit.add(r.nextGaussian() * 3.0, r.nextGaussian(), r.nextGaussian() * 3.0),
                                    0.10, 0.0, 0.0);
                        }
                    }
                }
            }
        }

        if (t % SPUIT_ELKE == 0) {
            // Example: at t = 800, `spuitTot` becomes 850, so the burst covers ticks 800 through
            // 850 inclusive.
            spuitTot = t + SPUIT_DUUR;
            for (Vec3 g : SPUITGATEN) {
                sl.playSound(null, BlockPos.containing(g), SoundEvents.FIRE_EXTINGUISH,
                        SoundSource.AMBIENT, 3.0f, 0.5f);
            }
        }

        // Tijdens een spuitvlaag: om de 2 ticks deeltjes.
        if (t <= spuitTot && t % 2 == 0) {
            // The argument is the number of ticks since the burst started: t = 800 gives 0 and t =
            // 850 gives 50. Burst particles are only sent on even ticks.
            spuitTick(sl, spelers, (int) (SPUIT_DUUR - (spuitTot - t)), r);
        }
    }

    /** Start meteen een spuitvlaag. */
    public static void spuit(ServerLevel sl) {
        // Starts a burst immediately, whatever the tick count. The next scheduled burst on a
        // multiple of 400 resets `spuitTot` again.
        spuitTot = sl.getGameTime() + SPUIT_DUUR;
        for (Vec3 g : SPUITGATEN) {
            sl.playSound(null, BlockPos.containing(g), SoundEvents.FIRE_EXTINGUISH, SoundSource.AMBIENT, 3.0f, 0.5f);
        }
    }

    /** Loopt er op tick {@code t} een spuitvlaag? */
    public static boolean spuitNu(long t) {
        // False for every non-negative tick until a burst has been started, because `spuitTot`
        // begins at -1.
        return t <= spuitTot;
    }

    // Deeltjes van één vlaag-tick; k is het aantal ticks sinds de start van de vlaag.
    private static void spuitTick(ServerLevel sl, List<ServerPlayer> spelers, int k, RandomSource r) {
        for (Vec3 g : SPUITGATEN) {
            // Each blowhole is only sent to players within 160 blocks of it.
            List<ServerPlayer> wie = spelers.stream()
                    .filter(p -> p.position().distanceToSqr(g) < DEELTJES * DEELTJES).toList();
            if (wie.isEmpty()) {
                continue;
            }
            // Full strength for the first 10 ticks, then a linear fade: k = 30 gives 0.6 and k =
            // 50 gives 0.2.
            double kracht = k < 10 ? 1.0 : 1.0 - (k - 10) / 50.0;
            for (ServerPlayer p : wie) {
                // Players more than 96 blocks away get half the particles per effect.
                boolean ver = p.position().distanceToSqr(g) > 96.0 * 96.0;
                // Ring van opstijgende wolkjes rond het gat.
                for (int i = 0; i < (ver ? 5 : 10); i++) {
                    double a = r.nextDouble() * Math.PI * 2.0;
                    double straal = 2.0 + r.nextDouble() * 3.0;
                    // Puffs start on a ring 2 to 5 blocks from the hole, between 0 and 24 blocks
                    // up, and drift outward along the same angle.
                    Vec3 v = g.add(Math.cos(a) * straal, r.nextDouble() * 24, Math.sin(a) * straal);
                    deeltje(sl, p, ParticleTypes.CLOUD, v,
                            Math.cos(a) * 0.08, (0.5 + r.nextDouble() * 0.5) * kracht, Math.sin(a) * 0.08);
                }
                // Wolkkolom bovenin, elke vier ticks.
                if (k % 4 == 0) {
                    for (int i = 0; i < (ver ? 7 : 14); i++) {
                        // The column forms 30 to 48 blocks above the hole, with a Gaussian spread
                        // of about 6 blocks.
                        Vec3 v = g.add(r.nextGaussian() * 6.0, 30 + r.nextDouble() * 18.0, r.nextGaussian() * 6.0);
                        deeltje(sl, p, ParticleTypes.CLOUD, v,
                                r.nextGaussian() * 0.12, 0.05, r.nextGaussian() * 0.12);
                    }
                }
                // Vallende waterdruppels.
                for (int i = 0; i < (ver ? 1 : 3); i++) {
                    Vec3 v = g.add(r.nextGaussian() * 5.0, 10 + r.nextDouble() * 25.0, r.nextGaussian() * 5.0);
                    sl.sendParticles(p, ParticleTypes.FALLING_WATER, true, false, v.x, v.y, v.z,
                            1, 0, 0, 0, 0);
                }
            }
        }
    }

    private static void deeltje(ServerLevel sl, ServerPlayer p, ParticleOptions soort,
                                Vec3 v, double sx, double sy, double sz) {
        // With a count of 0, the three offsets are used as the particle's motion (scaled by 1.0)
        // rather than as a random spread. Sending per player limits the particles to that player's
        // client.
        sl.sendParticles(p, soort, true, false, v.x, v.y, v.z, 0, sx, sy, sz, 1.0);
    }

    private static void stukken(ServerLevel sl, List<ServerPlayer> spelers) {
        for (Stuk s : STUKKEN) {
            // Keeps the squared distance to the nearest player in the area.
            double dichtbij = Double.MAX_VALUE;
            for (ServerPlayer p : spelers) {
                dichtbij = Math.min(dichtbij, p.position().distanceToSqr(s.pos()));
            }
            Z3Figurant f = NU.get(s.id());
            // Counts as present only if a figurant is stored and not yet removed.
            boolean er = f != null && !f.isRemoved();
            // Spawns within 192 blocks but only removes beyond 240. Between the two nothing
            // changes, so a player hovering near one edge does not make the piece flicker.
            if (!er && dichtbij < ZICHT * (double) ZICHT) {
                // When `Dubbel.klaar` refuses, this piece is skipped for now and retried on the
                // next once-a-second check.
                if (!Dubbel.klaar(sl, BlockPos.containing(s.pos()))) {
                    continue;
                }
                Z3Figurant nieuw = Z3Figurant.maak(sl, s.pos(), s.yaw(),
                        "vadsrijk/zone5/wolkwal/" + s.model(),
                        "textures/vadsrijk/zone5/wolkwal/" + s.model() + ".png",
                        "vadsrijk/zone5/wolkwal/wolkwal", s.anim(), SCHAAL);
                // `maak` may return null; in that case nothing is stored and the next check tries
                // again.
                if (nieuw != null) {
                    Dubbel.merk(nieuw, "z5:wolkwal:" + s.id());
                    NU.put(s.id(), nieuw);
                }
            } else if (er && dichtbij > WEG * (double) WEG) {
                // Removes the figurant from the world and from `NU`, so it can respawn when a
                // player comes back within 192 blocks.
                f.discard();
                NU.remove(s.id());
            }
        }
    }

    /** Ruim alle levende stukken op. */
    public static void wis() {
        for (Z3Figurant f : NU.values()) {
            if (f != null && !f.isRemoved()) {
                f.discard();
            }
        }
        // Clears `NU` entirely, including stale entries, so the next spawn check starts from
        // nothing.
        NU.clear();
    }
}
