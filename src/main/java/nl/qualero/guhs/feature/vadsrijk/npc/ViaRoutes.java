package nl.qualero.guhs.feature.vadsrijk.npc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Verplichte route-punten: wie naar een doel binnen een via-gebied wil, moet
 * eerst langs de toegang van dat gebied.
 *
 * <p>Het doel van een queststap wordt daarom omgelegd naar die toegang.
 */
public final class ViaRoutes {

    private ViaRoutes() {
    }

    // ── gebieden ───────────────────────────────────────────────────────────────

    /** Een gebied in de wereld; een blokpositie telt vanaf het midden van het blok. */
    @FunctionalInterface
    public interface Gebied {
        boolean in(double x, double y, double z);

        default boolean in(BlockPos p) {
            // Uses the block centre for x and z and the block's bottom for y.
            return in(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
        }

        default boolean in(ServerPlayer speler) {
            return in(speler.getX(), speler.getY(), speler.getZ());
        }

        /** De vereniging van dit gebied en een ander. */
        default Gebied of(Gebied ander) {
            return (x, y, z) -> in(x, y, z) || ander.in(x, y, z);
        }
    }

    /** Een staande cilinder tussen twee hoogtes. */
    public static Gebied cilinder(double cx, double cz, double radius, double niveauA, double niveauB) {
        // + 0.999 takes in the whole top block. With levels 60 and 64, y up to 64.999 counts as
        // inside.
        return (x, y, z) -> y >= niveauA && y <= niveauB + 0.999
                && (x - cx) * (x - cx) + (z - cz) * (z - cz) <= radius * radius;
    }

    /** Ellips — voor gebieden die geen perfecte schijf zijn. */
    public static Gebied ellips(double cx, double cz, double rx, double rz, double niveauA, double niveauB) {
        return (x, y, z) -> y >= niveauA && y <= niveauB + 0.999
                && sq((x - cx) / rx) + sq((z - cz) / rz) <= 1.0;
    }

    /** Een doos tussen twee hoekblokken, beide hoeken inbegrepen. */
    public static Gebied doos(int a1, int b1, int c1, int a2, int b2, int c2) {
        // min/max lets the corners come in any order, and + 1 includes the far block.
        return (x, y, z) -> x >= Math.min(a1, a2) && x < Math.max(a1, a2) + 1
                && y >= Math.min(b1, b2) && y < Math.max(b1, b2) + 1
                && z >= Math.min(c1, c2) && z < Math.max(c1, c2) + 1;
    }

    private static double sq(double v) {
        return v * v;
    }

    // ── de via-punten ──────────────────────────────────────────────────────────

    /**
     * Eén verplichte knoop. [van] is optioneel: null betekent dat de via
     * vanaf elke plek geldt.
     */
    public record Via(String id, Gebied gebied, Gebied binnen, @Nullable Gebied van,
                      BlockPos toegang, String waarKey) {
    }

    /**
     * Copy-on-write lets route() iterate while voegToe() changes the list. Order matters: nodig()
     * returns the first match.
     */
    private static final List<Via> LIJST = new CopyOnWriteArrayList<>();
    private static boolean geregistreerd;

    /** Koppelt de omleiding één keer aan de questroutes. */
    public static synchronized void register() {
        // The flag plus synchronized ensure the route hook is added only once.
        if (geregistreerd) {
            return;
        }
        geregistreerd = true;
        QuestStap.ROUTES.add(ViaRoutes::route);
    }

    public static void voegToe(Via via) {
        // A replaced via moves to the end of the list, which changes the order nodig() checks.
        LIJST.removeIf(v -> v.id().equals(via.id())); // vervangt een via met hetzelfde id
        LIJST.add(via);
    }

    public static List<Via> alle() {
        return List.copyOf(LIJST);
    }

    public static @Nullable Via van(String id) {
        for (Via v : LIJST) {
            if (v.id().equals(id)) {
                return v;
            }
        }
        return null;
    }

    /**
     * De eerste via waarvan het gebied [doel] bevat, waar de speler nog niet
     * binnen is en waarvan de speler in het van-gebied staat.
     */
    public static @Nullable Via nodig(ServerPlayer speler, BlockPos doel) {
        for (Via v : LIJST) {
            // A via applies only when the target is in its area, the player is not yet inside, and
            // either there is no van area or the player stands in it.
            if (v.gebied().in(doel) && !v.binnen().in(speler)
                    && (v.van() == null || v.van().in(speler))) {
                return v;
            }
        }
        return null;
    }

    /** Legt het doel om naar de toegang van de via, hoogstens drie vias diep. */
    static QuestStap route(ServerPlayer speler, QuestStap stap) {
        BlockPos doel = stap.doel();
        if (doel == null || LIJST.isEmpty()) {
            return stap;
        }
        Via laatste = null;
        // Each hop moves the target to a via's entrance. If that entrance lies inside another
        // via's area, the next hop moves it again. Only an immediate repeat is caught; the cap of
        // 3 ends longer loops.
        for (int i = 0; i < 3; i++) {
            Via via = nodig(speler, doel);
            if (via == null || via == laatste) {
                break; // geen via meer, of dezelfde nog eens
            }
            laatste = via;
            doel = via.toegang();
        }
        if (laatste == null) {
            return stap;
        }
        // The target becomes the final entrance, and the place text comes from the last via used;
        // all other fields are copied.
        return new QuestStap(stap.quest(), stap.hoofd(), stap.titel(), stap.wat(),
                Component.translatable(laatste.waarKey()), doel, stap.extra());
    }
}
