/*
 * Flies a dragon entity along a fixed path of points for a set number of ticks and then removes
 * it. `vlieg` creates the entity and places it at the start of the path, facing along it. It then
 * adds a `Vlucht` record to the shared static `ACTIEF` list. `tick` has to run once per server
 * tick. Each run turns elapsed game time into a path fraction, moves and turns the dragon through
 * `punt`, plays one roar and the wing sounds, and drops flights that are over or whose entity is
 * gone. `cirkel` only builds a ring of points and hands them to `vlieg`.
 */
package nl.qualero.guhs.feature.vadsrijk.wezens.draak;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.wezens.WezensRegistry;

/**
 * Laat de draak een vast pad afvliegen en daarna verdwijnen. Het pad is een kralenketting van
 * punten, doorlopen met Catmull-Rom: elke stand glijdt soepel naar de volgende, en de neus wijst
 * altijd de vliegrichting in. Onderweg klinken de vleugels en het gebrul.
 */
public final class DraakVlucht {

    /**
     * One running flight. `start` is the game time at spawn and `duur` is the length in ticks.
     * `gebruld` is a one-element array so the roar flag can change while the record itself stays
     * immutable.
     */
    private record Vlucht(Vahoegnir draak, List<Vec3> pad, int duur, long start,
            boolean brult, boolean[] gebruld) {
    }

    /**
     * Flights in progress: `vlieg` adds to this list, and `tick` walks it and removes finished
     * entries through the iterator.
     */
    private static final List<Vlucht> ACTIEF = new ArrayList<>();

    private DraakVlucht() {
    }

    /** Vliegt eenmalig door de kralen, in {@code duurTicks} ticks, en verdwijnt. */
    @Nullable
    public static Vahoegnir vlieg(ServerLevel level, List<Vec3> pad, int duurTicks) {
        return vlieg(level, pad, duurTicks, true);
    }

    @Nullable
    public static Vahoegnir vlieg(ServerLevel level, List<Vec3> pad, int duurTicks, boolean brul) {
        // A spline segment needs two points, and `tick` divides by the duration, so shorter paths
        // or a zero duration spawn nothing.
        if (pad.size() < 2 || duurTicks <= 0) {
            return null;
        }
        Vahoegnir d = WezensRegistry.DRAAK.get().create(level, EntitySpawnReason.TRIGGERED);
        if (d == null) {
            return null;
        }
        // Copies the path so later changes to the caller's list do not move the dragon;
        // `List.copyOf` also rejects null points.
        List<Vec3> p = List.copyOf(pad);
        Vec3 a = punt(p, 0.0);
        // The starting heading comes from a point one hundredth of the way along the path, so the
        // dragon appears already facing its route.
        Vec3 b = punt(p, 0.01);
        d.snapTo(a.x, a.y, a.z, yaw(b.subtract(a)), 0.0F);
        level.addFreshEntity(d);
        // `tick` measures all progress against this start time.
        ACTIEF.add(new Vlucht(d, p, duurTicks, level.getGameTime(), brul, new boolean[1]));
        level.playSound(null, a.x, a.y, a.z, SoundEvents.ENDER_DRAGON_FLAP, SoundSource.HOSTILE, 6.0F, 0.6F);
        return d;
    }

    /** Een ronde, golvende vlucht boven een middenpunt. */
    @Nullable
    public static Vahoegnir cirkel(ServerLevel level, Vec3 midden, double straal, double hoogte, int duurTicks) {
        List<Vec3> pad = new ArrayList<>();
        // A random start angle makes the ring begin at a different spot around the centre each
        // time.
        double begin = level.getRandom().nextDouble() * Math.PI * 2.0;
        // There are 17 points, and points 0 and 16 share the same angle, so the path goes fully
        // around. The height waves by up to 6 blocks; for example, i = 2 sits 2·2π/16 = π/4 past
        // the start angle, at height plus sin(1.8)·6 ≈ 5.8.
        for (int i = 0; i <= 16; i++) {
            double a = begin + i * Math.PI * 2.0 / 16.0;
            pad.add(new Vec3(
                    midden.x + Math.cos(a) * straal,
                    hoogte + Math.sin(i * 0.9) * 6.0,
                    midden.z + Math.sin(a) * straal));
        }
        return vlieg(level, pad, duurTicks, true);
    }

    /** Het gebrul, met de animatie; met {@code overal} ook voor spelers ver weg. */
    public static void brul(Vahoegnir d, boolean overal) {
        // Sounds and triggered animations are only started from the server side; on a client this
        // does nothing.
        if (!(d.level() instanceof ServerLevel level)) {
            return;
        }
        // Fires the triggerable "brul" animation on the controller named "brul" that `Vahoegnir`
        // registers.
        d.triggerAnim("brul", "brul");
        level.playSound(null, d.getX(), d.getY(), d.getZ(),
                SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 10.0F, 0.72F);
        // wie te ver weg is, hoort het gebrul zachter uit de richting van de draak
        if (overal) {
            for (ServerPlayer p : level.players()) {
                // Only players more than 120 blocks from the dragon get the extra quiet growl,
                // played 16 blocks from them along the unit direction toward it.
                if (p.distanceTo(d) > 120.0F) {
                    Vec3 r = d.position().subtract(p.position()).normalize().scale(16.0);
                    level.playSound(null, p.getX() + r.x, p.getY() + r.y, p.getZ() + r.z,
                            SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 1.2F, 0.72F);
                }
            }
        }
    }

    /**
     * Advances every flight by one step. Because the check is `t > duur`, the dragon rests on the
     * final point at `t == duur` and is only discarded on the following tick.
     */
    public static void tick() {
        Iterator<Vlucht> it = ACTIEF.iterator();
        while (it.hasNext()) {
            Vlucht v = it.next();
            Vahoegnir d = v.draak();
            if (d.isRemoved() || !(d.level() instanceof ServerLevel level)) {
                it.remove();
                continue;
            }
            // Worked example: start 100, game time now 160, duration 240 gives t = 60 and f =
            // 0.25.
            long t = level.getGameTime() - v.start();
            if (t > v.duur()) {
                d.discard();
                it.remove();
                continue;
            }
            double f = (double) t / v.duur();
            Vec3 pos = punt(v.pad(), f);
            // richting: even verder dan hier, voor een soepele neus
            Vec3 verder = punt(v.pad(), Math.min(1.0, f + 0.004));
            Vec3 r = verder.subtract(pos);
            // Near the end, f + 0.004 is clamped to 1 and can land on the same point as `pos`. The
            // direction is then taken from just behind instead, so the heading does not collapse
            // to a zero vector.
            if (r.lengthSqr() < 1.0E-6) {
                r = pos.subtract(punt(v.pad(), Math.max(0.0, f - 0.004)));
            }
            float yaw = yaw(r);
            // Rising gives a negative pitch, which points the nose up in Minecraft's convention.
            // It is clamped to ±35 degrees on the next line.
            float pitch = (float) Math.toDegrees(-Math.atan2(r.y,
                    Math.sqrt(r.x * r.x + r.z * r.z)));
            d.snapTo(pos.x, pos.y, pos.z, yaw, Math.max(-35.0F, Math.min(35.0F, pitch)));
            // Roars once, as soon as the flight passes a third of its duration.
            if (v.brult() && !v.gebruld()[0] && f > 0.33) {
                v.gebruld()[0] = true;
                brul(d, false);
            }
            // vleugels, hier en daar
            if (t % 32L == 0L && d.klimt()) {
                level.playSound(null, d.getX(), d.getY(), d.getZ(),
                        SoundEvents.ENDER_DRAGON_FLAP, SoundSource.HOSTILE, 5.0F, 0.7F);
            }
        }
    }

    public static int actief() {
        return ACTIEF.size();
    }

    /**
     * Minecraft yaw in degrees. A direction toward +z gives 0, and one toward +x gives −90.
     */
    static float yaw(Vec3 r) {
        return (float) Math.toDegrees(Math.atan2(-r.x, r.z));
    }

    /** Catmull-Rom over de kralen, f in 0..1. */
    public static Vec3 punt(List<Vec3> p, double f) {
        // `n` is the number of segments. For example, 5 points give n = 4, and f = 0.6 gives s =
        // 2.4, segment i = 2 and local t = 0.4.
        int n = p.size() - 1;
        double s = Math.max(0.0, Math.min(1.0, f)) * n;
        // When f = 1, s equals n and i is clamped to n − 1 with t = 1, so the last point is
        // returned exactly.
        int i = Math.min(n - 1, (int) Math.floor(s));
        double t = s - i;
        // At the ends the neighbouring control point is repeated, which keeps indices in range for
        // the first and last segment.
        Vec3 p0 = p.get(Math.max(0, i - 1));
        Vec3 p1 = p.get(i);
        Vec3 p2 = p.get(i + 1);
        Vec3 p3 = p.get(Math.min(n, i + 2));
        double t2 = t * t;
        double t3 = t2 * t;
        return new Vec3(
                catmullRom(p0.x, p1.x, p2.x, p3.x, t, t2, t3),
                catmullRom(p0.y, p1.y, p2.y, p3.y, t, t2, t3),
                catmullRom(p0.z, p1.z, p2.z, p3.z, t, t2, t3));
    }

    /**
     * Uniform Catmull-Rom on one axis: it returns `b` at t = 0 and `c` at t = 1, with tangents
     * taken from the outer points `a` and `d`.
     */
    private static double catmullRom(double a, double b, double c, double d, double t, double t2, double t3) {
        return 0.5 * ((2.0 * b)
                + (-a + c) * t
                + (2.0 * a - 5.0 * b + 4.0 * c - d) * t2
                + (-a + 3.0 * b - 3.0 * c + d) * t3);
    }
}
