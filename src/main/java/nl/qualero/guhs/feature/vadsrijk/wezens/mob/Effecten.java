/*
 * Runs short-lived damage effects that have no entity of their own: moving shots and stationary
 * clouds. schiet and wolk only queue a Kogel or a Wolk in static lists shared by all levels;
 * nothing moves until tick() is called. Each call to tick() advances every shot one step, tests it
 * against players and then blocks, and lets clouds show particles and hit players at fixed
 * intervals. Hits go back through the caller's Consumer, so the effect of a hit is decided where
 * the shot or cloud was created. wis empties both lists and aantal counts the entries.
 */
package nl.qualero.guhs.feature.vadsrijk.wezens.mob;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Eenvoudige schadebronnen van wezens zonder eigen entiteit: deeltjes-kogels
 * en wolken die spelers raken.
 */
public final class Effecten {

    /**
     * One shot: pos moves by snelheid each step, leven holds the remaining steps, and raak
     * receives the player that is hit.
     */
    public static final class Kogel {
        final ServerLevel level;
        Vec3 pos;
        final Vec3 snelheid;
        int leven;
        final ParticleOptions spoor;
        final Consumer<Player> raak;

        Kogel(ServerLevel level, Vec3 pos, Vec3 snelheid, int leven, ParticleOptions spoor, Consumer<Player> raak) {
            this.level = level;
            this.pos = pos;
            this.snelheid = snelheid;
            this.leven = leven;
            this.spoor = spoor;
            this.raak = raak;
        }
    }

    /** Een wolk die periodiek spelers binnen zijn straal raakt. */
    public static final class Wolk {
        final ServerLevel level;
        final Vec3 midden;
        final double straal;
        /**
         * Remaining ticks. It counts down to −1, and the cloud still acts on the tick where it
         * reaches 0.
         */
        int leven;
        final ParticleOptions deeltje;
        final Consumer<Player> binnen;

        Wolk(ServerLevel level, Vec3 midden, double straal, int leven, ParticleOptions deeltje, Consumer<Player> binnen) {
            this.level = level;
            this.midden = midden;
            this.straal = straal;
            this.leven = leven;
            this.deeltje = deeltje;
            this.binnen = binnen;
        }
    }

    /**
     * Shared by every level; each entry keeps its own level.
     */
    private static final List<Kogel> KOGELS = new ArrayList<>();
    private static final List<Wolk> WOLKEN = new ArrayList<>();

    private Effecten() {
    }

    /** Schiet een deeltje-spoor af richting {@code naar}; treft de eerste speler onderweg. */
    public static void schiet(ServerLevel level, Vec3 van, Vec3 naar, double snelheid,
                              ParticleOptions spoor, Consumer<Player> raak) {
        Vec3 v = naar.subtract(van);
        // Skips targets within 0.01 blocks of the start, where there is no direction.
        if (v.lengthSqr() < 1.0e-4) return;
        // Fixed 40-step lifetime, so the range is 40 × snelheid, e.g. 20 blocks at 0.5.
        KOGELS.add(new Kogel(level, van, v.normalize().scale(snelheid), 40, spoor, raak));
    }

    public static void wolk(ServerLevel level, Vec3 midden, double straal, int ticks, ParticleOptions deeltje, Consumer<Player> binnen) {
        WOLKEN.add(new Wolk(level, midden, straal, ticks, deeltje, binnen));
    }

    /** Stap alle kogels/wolken; treft een speler → roep {@code raak} of {@code binnen} aan. */
    public static void tick() {
        // ---- Kogels
        Iterator<Kogel> it = KOGELS.iterator();
        while (it.hasNext()) {
            Kogel k = it.next();
            // Dropped when its lifetime runs out or its block is not loaded, so a shot never
            // reaches into unloaded chunks.
            if (--k.leven < 0 || !k.level.isLoaded(BlockPos.containing(k.pos))) {
                it.remove();
                continue;
            }
            Vec3 volgende = k.pos.add(k.snelheid);
            k.level.sendParticles(k.spoor, k.pos.x, k.pos.y, k.pos.z, 2, 0.06, 0.06, 0.06, 0.0);
            // The player test comes before the block test, so a player standing right in front of
            // a wall is still hit.
            Player p = geraakt(k.level, k.pos, volgende);
            if (p != null) {
                k.raak.accept(p);
                k.level.sendParticles(k.spoor, p.getX(), p.getY() + 1.0, p.getZ(), 10, 0.3, 0.3, 0.3, 0.02);
                it.remove();
                continue;
            }
            // Botst met een vast blok? Verdwijn (met een wolkje deeltjes).
            if (!k.level.getBlockState(BlockPos.containing(volgende)).getCollisionShape(k.level, BlockPos.containing(volgende)).isEmpty()) {
                // A small burst at the last free position before the shot vanishes.
                k.level.sendParticles(k.spoor, k.pos.x, k.pos.y, k.pos.z, 8, 0.2, 0.2, 0.2, 0.02);
                it.remove();
                continue;
            }
            k.pos = volgende;
        }

        // ---- Wolken
        Iterator<Wolk> wi = WOLKEN.iterator();
        while (wi.hasNext()) {
            Wolk w = wi.next();
            if (--w.leven < 0) {
                wi.remove();
                continue;
            }
            // Particles on every 4th tick of remaining life.
            if (w.leven % 4 == 0) {
                w.level.sendParticles(w.deeltje, w.midden.x, w.midden.y + 0.6, w.midden.z, 10, w.straal * 0.5, 0.5, w.straal * 0.5, 0.0);
            }
            // Example: ticks 100 gives hits at leven 80, 60, 40, 20 and 0, five in all, the first
            // after 20 ticks.
            if (w.leven % 20 == 0) {
                // The box reaches ±straal sideways and ±2 vertically. The 3D distance from midden
                // must then be at most straal + 0.5, and creative and spectator players are left
                // out.
                for (Player p : w.level.getEntitiesOfClass(Player.class,
                        new AABB(w.midden, w.midden).inflate(w.straal, 2.0, w.straal),
                        speler -> !speler.isCreative() && !speler.isSpectator()
                                && speler.position().distanceTo(w.midden) <= w.straal + 0.5)) {
                    w.binnen.accept(p);
                }
            }
        }
    }

    /** Eerste speler wiens (vergrote) hitbox het lijnstuk {@code a}→{@code b} raakt of {@code a} bevat. */
    @Nullable
    private static Player geraakt(ServerLevel level, Vec3 a, Vec3 b) {
        // A box around the segment, grown by 0.4 so it also finds players that only reach the
        // segment with their grown hitbox.
        AABB box = new AABB(a, b).inflate(0.4);
        for (Player p : level.getEntitiesOfClass(Player.class, box,
                speler -> !speler.isCreative() && !speler.isSpectator() && speler.isAlive())) {
            // Hitbox grown by 0.3. contains(a) catches shots that start inside a player. The first
            // match in query order is returned, not the nearest one.
            if (p.getBoundingBox().inflate(0.3).clip(a, b).isPresent()
                    || p.getBoundingBox().inflate(0.3).contains(a)) {
                return p;
            }
        }
        return null;
    }

    /** Verwijdert alle lopende kogels en wolken. */
    public static void wis() {
        // Drops every queued shot and cloud without calling their hit handlers.
        KOGELS.clear();
        WOLKEN.clear();
    }

    public static int aantal() {
        // Number of shots and clouds still queued.
        return KOGELS.size() + WOLKEN.size();
    }
}
