/*
 * Resolves named spots to positions in a fixed order. Test overrides come first, then block
 * positions registered in the world (retrying without the "anker_" prefix), then the static anchor
 * table, whose x and z are snapped to block centres. nodig turns a missing spot into an exception,
 * and the distance helpers compare squared distances. Yaw and ids come only from the anchor table.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.zone9.wereld.Z9WereldPlekken;

/**
 * Plekken voor zone 9: eerst testplekken, dan plekken uit de wereld, dan de vaste ankers.
 */
public final class Z9Plek {

    private static final Map<String, Vec3> TEST = new ConcurrentHashMap<>();

    private Z9Plek() {
    }

    /** Zet tijdelijk een testplek. `null` wist hem weer. */
    public static void test(String id, @Nullable Vec3 waar) {
        if (waar == null) {
            TEST.remove(id);
        } else {
            TEST.put(id, waar);
        }
    }

    public static void testWeg() {
        TEST.clear();
    }

    @Nullable
    public static Vec3 van(String id) {
        Vec3 t = TEST.get(id);
        if (t != null) {
            return t;
        }
        BlockPos b = Z9WereldPlekken.plek(id);
        if (b == null && id.startsWith("anker_")) {
            // Probeer de naam zonder "anker_".
            b = Z9WereldPlekken.plek(id.substring(6));
        }
        if (b != null) {
            return Vec3.atBottomCenterOf(b);
        }
        double[] a = Z9Ankers.ALLE.get(id);
        // For example, an anchor x of 12.7 and z of -3.2 becomes 12.5 and -3.5, while y is kept as
        // stored.
        return a == null ? null : new Vec3(Math.floor(a[0]) + 0.5, a[1], Math.floor(a[2]) + 0.5);
    }

    public static Vec3 nodig(String id) {
        Vec3 v = van(id);
        if (v == null) {
            throw new IllegalStateException("zone 9 spelen: no spot " + id);
        }
        return v;
    }

    public static float yaw(String id) {
        double[] a = Z9Ankers.ALLE.get(id);
        return a == null ? 0.0f : (float) a[3];
    }

    public static boolean bij(Vec3 v, String id, double afstand) {
        Vec3 w = van(id);
        return w != null && w.distanceToSqr(v) <= afstand * afstand;
    }

    /** Het dichtstbijzijnde id uit deze lijst binnen max, of null. */
    @Nullable
    public static String dichtst(Vec3 v, double max, Iterable<String> ids) {
        String beste = null;
        // bd starts at max squared, so a spot exactly max away still counts. On equal distance,
        // the later id wins.
        double bd = max * max;
        for (String id : ids) {
            Vec3 w = van(id);
            if (w != null && w.distanceToSqr(v) <= bd) {
                bd = w.distanceToSqr(v);
                beste = id;
            }
        }
        return beste;
    }

    public static Set<String> ids() {
        return Z9Ankers.ALLE.keySet();
    }

    /** De punten van de roetsj, relatief aan de plek "z9_01_roetsj_op". */
    public static List<Vec3> roetsj() {
        // Subtracting 0.5 on x and z undoes the centring that van applies to world and anchor
        // spots.
        Vec3 o = nodig("z9_01_roetsj_op").subtract(0.5, 0.0, 0.5);
        List<Vec3> l = new ArrayList<>();
        // ROETSJ is read as x, y, z triples, and any one or two trailing values are ignored.
        for (int i = 0; i + 2 < Z9Ankers.ROETSJ.length; i += 3) {
            l.add(o.add(Z9Ankers.ROETSJ[i], Z9Ankers.ROETSJ[i + 1], Z9Ankers.ROETSJ[i + 2]));
        }
        return l;
    }
}
