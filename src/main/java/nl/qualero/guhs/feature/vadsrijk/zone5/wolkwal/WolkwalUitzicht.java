package nl.qualero.guhs.feature.vadsrijk.zone5.wolkwal;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScene;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.zone5.wereld.Z5WereldPlekken;

/** Camera scenes for the gaze points on the Wolkwal, played through [RijkScenes] the first time a
 *  player in zone 5 comes near one of a gaze's plekken. */
public final class WolkwalUitzicht {
    private WolkwalUitzicht() {}

    /** A gaze point: its id and the plekken that trigger it. */
    public record Uitzicht(String id, List<String> plekken) {}

    public static final List<Uitzicht> UITZICHTEN = List.of(
        new Uitzicht("z5_ooggaarde", List.of("ooggaarde_tuin", "balkon_oog", "kampvuur_ooggaarde")),
        new Uitzicht("z5_staartpark", List.of("staartpark_prieel", "staartpark_vijver",
            "kampvuur_staartpark")));

    /** Trigger radius in blocks around a gaze plek. */
    public static final int STRAAL = 9;

    /**
     * The same key marks the gaze as seen in SpelerData.gezien and names its scene, e.g.
     * "z5_ooggaarde" gives "vr_w_uitkijk_z5_ooggaarde".
     */
    public static String gezienSleutel(String id) {
        return "vr_w_uitkijk_" + id;
    }

    /** Looks up a gaze by its id, with or without the "z5_" prefix; null if there is none. */
    @Nullable
    public static Uitzicht van(String id) {
        for (Uitzicht u : UITZICHTEN) {
            // Both "ooggaarde" and "z5_ooggaarde" find the first gaze.
            if (u.id().equals(id) || u.id().equals("z5_" + id)) return u;
        }
        return null;
    }

    /** The gaze the position is in, or null. Plek coordinates are resolved fresh on every call. */
    @Nullable
    public static Uitzicht bij(Vec3 p) {
        // List order decides: when plekken of two gazes overlap, the earlier gaze wins.
        for (Uitzicht u : UITZICHTEN) {
            for (String id : u.plekken()) {
                BlockPos b = Z5WereldPlekken.plek(id);
                // Squared distances avoid a square root; 9 * 9 = 81, and the check is strict, so
                // exactly 9 blocks away does not trigger.
                if (b != null && p.distanceToSqr(Vec3.atBottomCenterOf(b)) < STRAAL * STRAAL)
                    return u;
            }
        }
        return null;
    }

    static void tick(ServerLevel sl) {
        // Checks players only every 10 game ticks.
        if (sl.getGameTime() % 10 != 0) return;
        for (ServerPlayer p : sl.players()) {
            // Players already in a scene are skipped, so a gaze never restarts over a running
            // scene.
            if (p.isSpectator() || RijkScenes.bezig(p) || !Z5WereldPlekken.inZone5(p.getX(), p.getY(), p.getZ()))
                continue;
            Uitzicht u = bij(p.position());
            if (u == null) continue;
            SpelerData d = Spelers.data(p);
            // The key is stored before speel runs, so a gaze found through a placed plek whose
            // camera plekken are unplaced still counts as seen.
            if (d.gezien.add(gezienSleutel(u.id()))) speel(p, u);
        }
    }

    /** The camera points of a gaze; empty when its plekken are not placed. */
    public static List<RijkScene.Punt> punten(Uitzicht u) {
        List<RijkScene.Punt> l = new ArrayList<>();
        // Any id other than "z5_ooggaarde" takes the staartpark path.
        if (u.id().equals("z5_ooggaarde")) {
            BlockPos tuin = Z5WereldPlekken.plek("ooggaarde_tuin");
            BlockPos oog = Z5WereldPlekken.plek("balkon_oog");
            if (tuin == null || oog == null) return l;
            Vec3 t = Vec3.atBottomCenterOf(tuin), o = Vec3.atBottomCenterOf(oog);
            // X and Z are fixed world coordinates; only the heights follow the placed plek.
            Vec3 kop = new Vec3(2470, t.y - 25, -520);
            l.add(punt(0, t.add(6, 9, 10), kop));
            l.add(punt(45, o.add(10, 14, -16), o.add(-14, -14, 0)));
            l.add(punt(105, new Vec3(2380, t.y + 6, -600), kop));
            l.add(punt(165, new Vec3(2400, t.y + 40, -470), new Vec3(2720, t.y + 20, -520)));
            l.add(punt(180, new Vec3(2405, t.y + 42, -468), new Vec3(2720, t.y + 22, -520))); // hold
        } else {
            BlockPos prieel = Z5WereldPlekken.plek("staartpark_prieel");
            if (prieel == null) return l;
            Vec3 p = Vec3.atBottomCenterOf(prieel);
            Vec3 staart = new Vec3(3000, p.y + 12, -520);
            l.add(punt(0, p.add(-8, 12, 12), staart));
            l.add(punt(50, new Vec3(2935, p.y + 34, -585), staart));
            l.add(punt(110, new Vec3(3065, p.y + 45, -520), new Vec3(2700, p.y + 35, -520)));
            l.add(punt(170, new Vec3(3040, p.y + 70, -440), new Vec3(2700, p.y + 80, -520)));
            l.add(punt(190, new Vec3(3038, p.y + 72, -438), new Vec3(2700, p.y + 82, -520)));
        }
        return l;
    }

    private static RijkScene.Punt punt(int t, Vec3 pos, Vec3 kijk) {
        return new RijkScene.Punt(t, pos, kijk, -1);
    }

    public static RijkScene scene(Uitzicht u) {
        List<RijkScene.Punt> pt = punten(u);
        // Runs 10 ticks past the last camera point: 180 + 10 = 190 for ooggaarde, 190 + 10 = 200
        // for staartpark, 20 with no points.
        int duur = pt.isEmpty() ? 20 : pt.get(pt.size() - 1).t() + 10;
        RijkScene.Builder b = RijkScene.maak(gezienSleutel(u.id()), duur);
        for (RijkScene.Punt p : pt) b.camera(p.t(), p.pos(), p.kijk());
        b.titel("vadsrijk.wolkwal.uitzicht." + u.id(), "vadsrijk.wolkwal.uitzicht." + u.id() + ".onder",
            30, 90, 0xFFE3F0);
        return b.bouw();
    }

    /** Plays the gaze scene for the player with a chime and a chat message. */
    public static void speel(ServerPlayer p, Uitzicht u) {
        if (punten(u).isEmpty()) return; // no plekken placed, nothing to show
        RijkScenes.speel(p, scene(u));
        p.level().playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.2f, 1.4f);
        p.sendSystemMessage(Component.translatable("vadsrijk.wereld.uitkijk.gevonden",
            Component.translatable("vadsrijk.wolkwal.uitzicht." + u.id())));
    }
}
