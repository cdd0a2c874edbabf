/*
 * Binds guhs to a machine. Each Groep maps a guh's UUID to an assigned spot. On every kijk call it
 * drops members that are gone, dead or outside the zone, then recruits free guhs until it has
 * min(max, spots). It then walks each member to its spot or, once there, stops it, turns it and
 * starts the emote. The TAG on the entity and the shared weak set GEBONDEN together mark a guh as
 * taken, so a guh that carries only the tag counts as free again. laatLos undoes the binding for
 * the whole group.
 */
package nl.qualero.guhs.feature.techbron;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.emotes.Emote;
import nl.qualero.guhs.feature.emotes.GuhEmotes;

/** Guhs die door een machine worden aangetrokken en er hun werk doen. */
public final class GuhTrek {

    /** Tag van een guh die bij een machine hoort. */
    public static final String TAG = "guhs_trek";

    /** Guhs die nu echt bij een groep in het geheugen horen; een opgeslagen tag alleen telt niet. */
    private static final Set<Entity> GEBONDEN = Collections.newSetFromMap(new WeakHashMap<>());

    private GuhTrek() {}

    /**
     * Een groep van hooguit {@code max} guhs bij één machine: vrije guhs in de zone lopen naar een
     * plek, en wie op zijn plek staat doet de emote.
     */
    public static final class Groep {

        /** Zo dichtbij zijn plek telt een guh als "op zijn plek". */
        static final double OP_PLEK = 0.6;

        private final int max;
        private final Emote emote;
        /**
         * Maps each member's UUID to its assigned spot. Spots are matched with equals, so
         * vrijePlek never hands the same Vec3 value to two members.
         */
        private final Map<UUID, Vec3> leden = new HashMap<>();
        /**
         * Refilled on each kijk, and holds only members standing at their spot inside binnen.
         */
        private final List<GuhEntity> bezig = new ArrayList<>();

        public Groep(int max, Emote emote) {
            this.max = max;
            this.emote = emote;
        }

        /**
         * Werkt de groep bij: wie weg is of de zone verlaat valt af, vrije guhs in {@code zone} komen
         * erbij tot de groep vol is of de plekken op zijn. Geeft het aantal guhs dat binnen
         * {@code binnen} op zijn plek staat. Met een {@code yaw} kijken ze allemaal die kant op.
         */
        public int kijk(ServerLevel level, BlockPos pos, AABB zone, AABB binnen, List<Vec3> plekken, float yaw) {
            // Cleared first so that bezig() never reports guhs from an earlier call.
            bezig.clear();
            // A member stays only if its UUID resolves to a living GuhEntity inside zone. A
            // dropped member that still exists loses its tag and its set entry. A kept member is
            // added again, so the entity object now returned for that UUID is the one in GEBONDEN.
            leden.entrySet().removeIf(e -> {
                Entity g = level.getEntity(e.getKey());
                boolean weg = !(g instanceof GuhEntity guh) || !guh.isAlive() || !zone.contains(guh.position());
                if (weg && g != null) {
                    g.removeTag(TAG);
                    GEBONDEN.remove(g);
                } else if (!weg) {
                    GEBONDEN.add(g);
                }
                return weg;
            });
            // The group never grows beyond the number of spots: with max 4 and 3 spots, grens is
            // 3.
            int grens = Math.min(max, plekken.size());
            if (leden.size() < grens) {
                // Candidates must be alive and not riding. A guh is skipped only if it has TAG and
                // is also in GEBONDEN, so a leftover tag alone does not block it. This group's
                // kept members were just put in GEBONDEN, so they are skipped too.
                for (GuhEntity guh : level.getEntitiesOfClass(GuhEntity.class, zone,
                        g -> g.isAlive() && !g.isPassenger() && !(g.entityTags().contains(TAG) && GEBONDEN.contains(g)))) {
                    if (leden.size() >= grens) break;
                    // Takes the first spot no member holds; null ends recruiting.
                    Vec3 vrij = vrijePlek(plekken);
                    if (vrij == null) break;
                    guh.addTag(TAG);
                    GEBONDEN.add(guh);
                    leden.put(guh.getUUID(), vrij);
                }
            }
            // A member far from its spot is sent there at speed 1.0 and skips the rest. Within
            // OP_PLEK (0.6, compared squared as 0.36) it stops, faces yaw and may emote.
            for (Map.Entry<UUID, Vec3> e : leden.entrySet()) {
                if (!(level.getEntity(e.getKey()) instanceof GuhEntity guh)) continue;
                Vec3 plek = e.getValue();
                if (guh.position().distanceToSqr(plek) > OP_PLEK * OP_PLEK) {
                    guh.getNavigation().moveTo(plek.x, plek.y, plek.z, 1.0);
                    continue;
                }
                guh.getNavigation().stop();
                // A NaN yaw keeps the guh's current facing.
                if (!Float.isNaN(yaw)) {
                    guh.setYRot(yaw);
                    guh.setYHeadRot(yaw);
                }
                // Only guhs inside binnen are counted and emote; one at its spot but outside
                // binnen just stands still.
                if (binnen.contains(guh.position())) {
                    bezig.add(guh);
                    // Starts the emote only when it is not already running and GuhEmotes allows
                    // it, so repeated calls do not restart it.
                    if (guh.emotes.current() != emote && GuhEmotes.canStart(guh)) {
                        guh.emotes.start(emote, true, GuhEmotes.Source.SELF);
                    }
                }
            }
            return bezig.size();
        }

        /** De guhs die bij de laatste {@link #kijk} op hun plek stonden. */
        public List<GuhEntity> bezig() {
            // Returns a copy, so callers cannot change the list that the next kijk clears.
            return List.copyOf(bezig);
        }

        /** Laat de hele groep los, bv. als de machine weg is. */
        public void laatLos(ServerLevel level, BlockPos pos) {
            // Only guhs that still resolve are untagged, and their emote stops only if it is this
            // group's emote.
            for (UUID id : leden.keySet()) {
                if (level.getEntity(id) instanceof GuhEntity guh) {
                    guh.removeTag(TAG);
                    GEBONDEN.remove(guh);
                    if (guh.emotes.current() == emote) guh.emotes.stop();
                }
            }
            leden.clear();
            bezig.clear();
        }

        /**
         * Scans spots in list order, so the earliest free spot is given out first.
         */
        private Vec3 vrijePlek(List<Vec3> plekken) {
            for (Vec3 p : plekken) {
                if (!leden.containsValue(p)) return p;
            }
            return null;
        }
    }
}
