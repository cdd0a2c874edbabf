package nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;

/**
 * Generieke “een rit”: zet je in een stoeltje, glijdt een lijn van punten af en zet
 * je aan het eind neer op `eind`. Zonder snelheid blijft het stoeltje staan tot de duur om is.
 */
public class Z9Rit extends Z9Taak {

    /**
     * Needs at least one point: begin reads the first point and midden divides by the count.
     */
    private final List<Vec3> lijn;
    private final double snelheid;
    private final Vec3 eind;
    private final float eindYaw;
    private @Nullable final Vec3 uit;

    private final int duur;
    private @Nullable ParticleOptions spoor;
    private Consumer<ServerPlayer> aangekomen = p -> {};

    private Consumer<ServerPlayer> elkeTik = p -> {}; // per rit-stap
    private Consumer<ServerPlayer> vroeg = p -> {};   // bij ZELF: voortijdig gestopt

    private @Nullable Z9Ding stoel;
    /**
     * Distance travelled along the line so far, from 0 to lengte.
     */
    private double af;
    private final double lengte;

    public Z9Rit(String spel, List<Vec3> lijn, double snelheid, int duur, Vec3 eind, float eindYaw,
                 @Nullable Vec3 uit) {
        super(spel, midden(lijn), straal(lijn));
        this.lijn = lijn;
        this.snelheid = snelheid;
        this.duur = duur;
        this.eind = eind;
        this.eindYaw = eindYaw;
        this.uit = uit;
        double l = 0;
        for (int i = 1; i < lijn.size(); i++) {
            l += lijn.get(i).distanceTo(lijn.get(i - 1));
        }
        this.lengte = l;
    }

    public Z9Rit spoor(ParticleOptions o) {
        this.spoor = o;
        return this;
    }

    public Z9Rit aangekomen(Consumer<ServerPlayer> c) {
        this.aangekomen = c;
        return this;
    }

    /** Wordt elke stap van de rit aangeroepen. */
    public Z9Rit elkeTik(Consumer<ServerPlayer> c) {
        this.elkeTik = c;
        return this;
    }

    /** Wordt aangeroepen als de rit voortijdig stopt (ZELF). */
    public Z9Rit vroeg(Consumer<ServerPlayer> c) {
        this.vroeg = c;
        return this;
    }

    private static Vec3 midden(List<Vec3> l) {
        Vec3 s = Vec3.ZERO;
        for (Vec3 v : l) {
            s = s.add(v);
        }
        return s.scale(1.0 / l.size());
    }

    private static double straal(List<Vec3> l) {
        Vec3 m = midden(l);
        double r = 0;
        for (Vec3 v : l) {
            r = Math.max(r, v.distanceTo(m));
        }
        // Furthest point from the centre, plus a 24-block margin.
        return r + 24.0;
    }

    public double lengte() {
        return lengte;
    }

    /** Hoeveel tikken de rit al loopt. */
    public int tikken() {
        return tik;
    }

    /** Het punt op afstand d langs de lijn. */
    public Vec3 punt(double d) {
        // Walks the segments one by one. A zero-length segment gives its start point. A distance
        // past the end gives the last point.
        for (int i = 1; i < lijn.size(); i++) {
            double s = lijn.get(i).distanceTo(lijn.get(i - 1));
            if (d <= s) {
                return lijn.get(i - 1).lerp(lijn.get(i), s < 1e-6 ? 0 : d / s);
            }
            d -= s;
        }
        return lijn.get(lijn.size() - 1);
    }

    @Override
    protected void begin(ServerPlayer p) {
        Vec3 v = lijn.get(0);
        // Start facing along the first segment; a single-point line uses eindYaw.
        float yaw = lijn.size() > 1 ? kijk(lijn.get(0), lijn.get(1)) : eindYaw;
        this.stoel = Z9Ding.maak(level(p), Z9Ding.Soort.ZIT, 0, v, yaw, null);
        if (stoel == null) {
            throw new IllegalStateException("no seat");
        }
        // 12000 ticks (ten minutes), longer than the default 6000, so the seat outlives long
        // rides.
        stoel.leven = 20 * 600;
        stoel.uitstap(uit);
        // Leave any other vehicle first, so mounting the seat can succeed.
        p.stopRiding();
        p.setYRot(yaw);
        if (!p.startRiding(stoel, true, true)) {
            throw new IllegalStateException("can't sit");
        }
    }

    static float kijk(Vec3 van, Vec3 naar) {
        return (float) Math.toDegrees(Math.atan2(-(naar.x - van.x), naar.z - van.z));
    }

    @Override
    protected boolean stap(ServerPlayer p) {
        if (stoel == null || stoel.isRemoved() || p.getVehicle() != stoel) {
            Z9Taak.stop(p, Z9Stop.ZELF); // niet meer op het stoeltje
            return false;
        }
        // Reset each step so the ride's height changes do not count as a fall.
        p.resetFallDistance();
        if (snelheid <= 0) {
            // Zonder snelheid: blijven staan tot de duur om is.
            elkeTik.accept(p);
            return tik >= duur;
        }
        // Optrekken: de eerste tikken langzamer, daarna op volle snelheid.
        double v = snelheid * Math.min(1.0, 0.25 + tik / 20.0);
        af = Math.min(lengte, af + v);
        Vec3 w = punt(af);
        if (w.distanceToSqr(stoel.position()) > 1.0e-6) {
            stoel.setYRot(kijk(stoel.position(), w)); // alleen als je echt beweegt: nooit draaien op stil
        }
        stoel.zet(w);
        if (spoor != null && tik % 2 == 0) {
            level(p).sendParticles(spoor, w.x, w.y + 0.3, w.z, 1, 0.2, 0.1, 0.2, 0.01);
        }
        elkeTik.accept(p);
        // Small tolerance so rounding can't keep the ride from finishing.
        return af >= lengte - 0.001;
    }

    @Override
    protected void klaar(ServerPlayer p, Z9Stop r) {
        boolean zat = stoel != null && p.getVehicle() == stoel;
        if (zat) {
            // Clearing uitstap makes the rider get off at the seat instead of at uit, before being
            // placed below.
            stoel.uitstap(null);
            p.stopRiding();
        }
        if (stoel != null) {
            stoel.discard();
        }
        zacht(p, 200);
        if (r == Z9Stop.KLAAR) {
            zetNeer(p, eind, eindYaw);
            aangekomen.accept(p);
        } else if (r == Z9Stop.UITGELOGD || r == Z9Stop.SERVER || r == Z9Stop.FOUT) {
            // Op het eindpunt van de rit neerzetten.
            zetNeer(p, eind, eindYaw);
        } else if (r == Z9Stop.ZELF) {
            // 100 ticks (5 seconds) of slow falling, since an early stop can leave the player in
            // mid-air on the line.
            p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 100, 0, false, false));
            vroeg.accept(p);
        }
    }

    /** Een boog tussen twee punten. */
    public static List<Vec3> boog(Vec3 a, Vec3 b, double hoog) {
        // 25 points from a to b. The added height 4·hoog·t·(1−t) peaks at exactly hoog when t is
        // 0.5.
        List<Vec3> l = new ArrayList<>();
        int n = 24;
        for (int i = 0; i <= n; i++) {
            double t = i / (double) n;
            l.add(new Vec3(a.x + (b.x - a.x) * t,
                    a.y + (b.y - a.y) * t + 4 * hoog * t * (1 - t),
                    a.z + (b.z - a.z) * t));
        }
        return l;
    }

}
