package nl.qualero.guhs.feature.vadsrijk.vfx.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Poses per entiteit: een korte vervorming (squish) die met de klok verloopt.
 */
public final class VfxPose {

    /**
     * Een lopende pose op een entiteit.
     */
    private record Pose(String soort, long start, int ticks) {
    }


    /**
     * Keyed by entity id, so each entity has at most one pose; a new zet replaces the running one.
     */
    private static final Map<Integer, Pose> POSES = new HashMap<>();


    private VfxPose() {
    }

    /**
     * Pose zetten op een entiteit, ingaand op het gegeven klok-moment.
     */
    static void zet(int id, String soort, int ticks, long klok) {
        // A minimum of 2 ticks keeps the division t / ticks in squish away from zero.
        POSES.put(id, new Pose(soort, klok, Math.max(2, ticks)));
    }

    /**
     * Verlopen poses afruimen.
     */
    static void tick(long klok) {
        // A pose lingers 12 ticks past its length. For example, start 100 with ticks 10 is removed
        // once klok exceeds 122. Meanwhile f stays at 1, so windup holds its full -0.55 squish.
        POSES.values().removeIf(p -> klok - p.start() > p.ticks() + 12);
    }

    /**
     * Alles weg.
     */
    static void wis() {
        POSES.clear();
    }

    /**
     * De lopende vervorming van een entiteit (0 = ongemoeid): opkrimpen/uitrekken per soort pose.
     */
    public static float squish(int entityId, float pt) {
        Pose p = POSES.get(entityId);
        if (p == null) return 0f;
        float t = VfxClient.klok() - p.start() + pt;          // lopende tick (incl. frame-deel)
        float f = Math.min(1f, t / p.ticks());                // voortgang 0→1
        return switch (p.soort()) {
            // krimpt gestaag in; over de helft komt er een lichte trilling bij
            case "windup" -> -0.55f * (float) Math.sqrt(f)
                + (f > 0.5f ? 0.06f * (float) Math.sin(t * 2.6f) * f : 0f);
            case "treffer" -> 0.6f * (1f - f) * (float) Math.cos(f * 3f);
            case "geraakt" -> 0.22f * (1f - f) * (float) Math.sin(t * 1.7f);
            case "fase", "woede" -> 0.45f * (1f - f) * (float) Math.sin(t * 1.1f);
            case "juich" -> 0.3f * (float) Math.abs(Math.sin(t * 0.45f)) * (1f - f * 0.5f);
            default -> 0f;
        };
    }

    /**
     * Of de entiteit nog opspant voor een aanval.
     */
    public static boolean windup(int entityId) {
        Pose p = POSES.get(entityId);
        // This is true only within ticks, even while the entry still lingers for cleanup.
        return p != null && p.soort().equals("windup") && VfxClient.klok() - p.start() <= p.ticks();
    }
}
