package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.zone8.wereld.Z8WereldPlekken;

/**
 * Waar de spellen staan. Elk punt wordt eerst bij de testpunten gezocht, dan in de
 * wereld via {@link Z8WereldPlekken}. Vind je het niet, dan wordt het uitgerekend
 * vanaf een ander punt met een vaste afstand, en als ook dat ontbreekt vanaf de
 * vaste coordinaten van de taart.
 */
public final class SpelPlekken {
    private SpelPlekken() {}

    /** Het vaste terugvalpunt. */
    public static final Vec3 TAART = new Vec3(5180.5, 64.0, -404.5);

    /** Testpunten per id. */
    private static final Map<String, Vec3> TEST = new HashMap<>();

    /** Zet (of wist, als je geen waarde geeft) een testpunt. */
    public static void test(String id, @Nullable Vec3 waar) {
        if (waar == null) TEST.remove(id); else TEST.put(id, waar);
    }

    /** Wist alle testpunten. */
    public static void testWeg() { TEST.clear(); }

    /**
     * Waar ligt dit punt? Test, dan in de wereld gevonden, dan niets ({@code null} —
     * de aanroeper kiest dan zijn eigen plan B).
     */
    @Nullable
    public static Vec3 vind(String id) {
        Vec3 t = TEST.get(id);
        if (t != null) return t;
        BlockPos b = Z8WereldPlekken.plek(id);
        // A found block becomes the centre of its bottom face, so block (10, 64, 20) gives (10.5,
        // 64.0, 20.5).
        return b == null ? null : Vec3.atBottomCenterOf(b);
    }

    /**
     * Het punt {@code id}; ontbreekt dat, dan {@code anders} verschoven met de gegeven
     * afstand, en ontbreekt ook dat, dan de taart verschoven met die afstand.
     */
    public static Vec3 of(String id, String anders, double dx, double dy, double dz) {
        Vec3 v = vind(id);
        if (v != null) return v;
        Vec3 a = vind(anders);
        // The offset only moves a fallback point, never a point found for id. For example, a
        // missing lane 0 with no shooting range either gives TAART moved by -10 on x.
        return (a == null ? TAART : a).add(dx, dy, dz);
    }

    /** De taart: het testpunt "taart", anders het vaste punt. */
    public static Vec3 taart() {
        // Unlike vind, this never looks in the world; only a test point replaces the fixed cake.
        Vec3 t = TEST.get("taart");
        return t != null ? t : TAART;
    }

    /** Het punt van baan {@code k} (vanaf 0), anders 5 blokken per baan naast de schietbaan. */
    public static Vec3 baan(int k) { return of("z8_schietbaan_" + (k + 1), "z8_schietbaan", (k - 2) * 5.0, 0, 0); }

    /** Het valkplatform, anders naast de schietbaan. */
    public static Vec3 valkplatform() { return of("z8_valkplatform", "z8_schietbaan", -15, 0, -10); }

    /** Het pension, anders de driesprong. */
    public static Vec3 pension() { return of("z8_pension", "z8_driesprong", 0, 0, 0); }
}
