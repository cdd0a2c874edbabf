/*
 * Keeps timed statuses per living entity in one static weak map, filled only on the server, and
 * counts them down once per call to tick. geef adds a status or strengthens an existing one and
 * then notifies the Haken.STATUS listeners, while the read methods return the stored values or
 * zero, null or an empty map when the entity has none. tick drops gone entities, emits damage and
 * particles at fixed tick intervals, decrements every status and removes expired statuses and
 * entities left with none.
 */
package nl.qualero.guhs.feature.vadsrijk.kern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Tijdelijke statussen op levende wezens. Tikt schade over tijd en toont ze met deeltjes.
 */
public final class Statussen {
    /**
     * Mutable entry held directly in the map; geef and tick change its fields in place, so an
     * object returned by actief or van reflects later ticks. The source is kept as a UUID and
     * looked up again when damage is dealt.
     */
    public static final class Actief {
        public int ticks;
        public double sterkte;
        @Nullable public UUID bron;

        Actief(int ticks, double sterkte, @Nullable UUID bron) {
            this.ticks = ticks;
            this.sterkte = sterkte;
            this.bron = bron;
        }
    }

    /** Zwakke sleutels: entiteiten worden niet door hun statussen in leven gehouden. */
    private static final Map<LivingEntity, EnumMap<Status, Actief>> ALLE = new WeakHashMap<>();

    private Statussen() {}

    public static void geef(
            LivingEntity e, Status s, int ticks, double sterkte, @Nullable LivingEntity bron) {
        // Client-side calls store nothing, so on the client the readers always report no status.
        if (e.level().isClientSide()) {
            return;
        }
        EnumMap<Status, Actief> m = ALLE.computeIfAbsent(e, k -> new EnumMap<>(Status.class));
        Actief a = m.get(s);
        if (a == null) {
            a = new Actief(ticks, sterkte, bron == null ? null : bron.getUUID());
            m.put(s, a);
        } else {
            // Refreshing keeps the larger of each value instead of adding them: 30 ticks at
            // strength 2 refreshed with 50 ticks at strength 1 becomes 50 ticks at strength 2, and
            // the first source is kept.
            a.ticks = Math.max(a.ticks, ticks);
            a.sterkte = Math.max(a.sterkte, sterkte);
        }
        // Listeners fire on every call, both for a new status and for a refresh.
        Haken.STATUS.forEach(h -> h.accept(e, s));
    }

    public static boolean heeft(LivingEntity e, Status s) {
        EnumMap<Status, Actief> m = ALLE.get(e);
        return m != null && m.containsKey(s);
    }

    public static double sterkte(LivingEntity e, Status s) {
        EnumMap<Status, Actief> m = ALLE.get(e);
        Actief a = m == null ? null : m.get(s);
        return a == null ? 0 : a.sterkte;
    }

    @Nullable
    public static Actief actief(LivingEntity e, Status s) {
        EnumMap<Status, Actief> m = ALLE.get(e);
        return m == null ? null : m.get(s);
    }

    public static int ticks(LivingEntity e, Status s) {
        Actief a = actief(e, s);
        return a == null ? 0 : a.ticks;
    }

    public static void wis(LivingEntity e, Status s) {
        EnumMap<Status, Actief> m = ALLE.get(e);
        if (m != null) {
            m.remove(s);
        }
    }

    public static void wisAlles(LivingEntity e) {
        ALLE.remove(e);
    }

    public static Map<Status, Actief> van(LivingEntity e) {
        EnumMap<Status, Actief> m = ALLE.get(e);
        // Read-only view of the live map, not a copy.
        return m == null ? Map.of() : Collections.unmodifiableMap(m);
    }

    /** Tikt alle statussen. */
    public static void tick() {
        Iterator<Map.Entry<LivingEntity, EnumMap<Status, Actief>>> it = ALLE.entrySet().iterator();
        // Effecten die andere entiteiten raken worden na de iteratie uitgevoerd, zodat schade
        // die opnieuw een status kan toekennen de iterator niet verstoort.
        List<Runnable> later = new ArrayList<>();
        while (it.hasNext()) {
            Map.Entry<LivingEntity, EnumMap<Status, Actief>> en = it.next();
            LivingEntity e = en.getKey();
            // A collected key can appear as null here; both cases drop the whole entry.
            if (e == null || e.isRemoved()) {
                it.remove();
                continue;
            }
            Iterator<Map.Entry<Status, Actief>> si = en.getValue().entrySet().iterator();
            while (si.hasNext()) {
                Map.Entry<Status, Actief> se = si.next();
                Actief a = se.getValue();
                Status s = se.getKey();
                // Brandend / Gesporen: schade per seconde + deeltjes.
                if ((s == Status.BRANDEND || s == Status.GESPOREN)
                        && a.ticks % 20 == 0
                        && e.level() instanceof ServerLevel sl) {
                    // Strength and source are copied now because the status may be removed further
                    // down before the queued task runs. The check runs before the decrement, so a
                    // status given with 50 ticks hits at 40 and 20, twice in all.
                    double n = a.sterkte;
                    java.util.UUID bron = a.bron;
                    later.add(
                            () -> {
                                // A source that no longer exists or is not a living entity becomes
                                // a null attacker.
                                LivingEntity b =
                                        bron == null
                                                ? null
                                                : (sl.getEntity(bron) instanceof LivingEntity bl
                                                        ? bl
                                                        : null);
                                Schade.doe(
                                        new Schade.Klap(
                                                b,
                                                e,
                                                n,
                                                s == Status.BRANDEND ? Element.VUUR : Element.NATUUR,
                                                Schade.Soort.WAAR,
                                                false,
                                                "status"));
                                sl.sendParticles(
                                        s == Status.BRANDEND
                                                ? ParticleTypes.FLAME
                                                : ParticleTypes.SPORE_BLOSSOM_AIR,
                                        e.getX(),
                                        e.getY() + e.getBbHeight() * 0.6,
                                        e.getZ(),
                                        4,
                                        0.25,
                                        0.3,
                                        0.25,
                                        0.01);
                            });
                }
                // Verdoofd: deeltjes boven het hoofd.
                if (s == Status.VERDOOFD && a.ticks % 10 == 0 && e.level() instanceof ServerLevel sl) {
                    sl.sendParticles(
                            ParticleTypes.WAX_OFF,
                            e.getX(),
                            e.getY() + e.getBbHeight() + 0.2,
                            e.getZ(),
                            2,
                            0.2,
                            0.05,
                            0.2,
                            0);
                }
                // Every status loses one tick per call; KNUFFELSCHILD also ends as soon as its
                // strength is zero or less, even with ticks left.
                if (--a.ticks <= 0
                        || (s == Status.KNUFFELSCHILD && a.sterkte <= 0)) {
                    si.remove();
                }
            }
            // Entities without statuses are dropped, so heeft and van see them as empty.
            if (en.getValue().isEmpty()) {
                it.remove();
            }
        }
        // Runs after both loops have finished, so every queued hit sees the statuses as left by
        // this tick.
        later.forEach(Runnable::run);
    }
}
