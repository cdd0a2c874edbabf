package nl.qualero.guhs.feature.einde2.spaudio;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * De drie liederen met hun regels — de data achter
 * {@code /guhs einde2 sponsguh audio lied}.
 *
 * <p>{@code ticks} is de gehoorde lengte van een regel.
 */
public final class SpLiederen {

    /** Een regel van een lied: de vertaalsleutel, de starttick en de gehoorde lengte. */
    public record Regel(String key, int tick, int ticks) {
    }

    /** Een lied: naam, scène-id, duur in ticks en de regels. */
    public record Lied(String naam, String scene, int duur, List<Regel> regels) {
    }

    /** Een gestarte zang-scène: welk lied, en vanaf waar. */
    public record Start(String lied, int vanaf) {
    }

    /** Lopende zang-scènes per scène-id. */
    static final Map<String, Start> IN_SCENE = new ConcurrentHashMap<>();

    /** D1 — De zoete zege. */
    public static final Lied ZOETE_ZEGE = new Lied("zoete_zege", "einde2_sp_d1_recept_zoete_zege",
            1248, List.of(
            new Regel("intro", 0, 96),
            new Regel("1", 96, 96),
            new Regel("2", 192, 96),
            new Regel("3", 288, 96),
            new Regel("4", 384, 96),
            new Regel("5", 480, 96),
            new Regel("6", 576, 96),
            new Regel("7", 672, 96),
            new Regel("8", 768, 96),
            new Regel("9", 864, 96),
            new Regel("10", 960, 96),
            new Regel("11", 1056, 192)));

    /** D2 — Guhfy Guhber (finale). */
    public static final Lied GUHFY_GUHBER = new Lied("guhfy_guhber", "einde2_sp_d2_finale_guhfy_guhber",
            1088, List.of(
            new Regel("intro", 0, 128),
            new Regel("1", 128, 64),
            new Regel("2", 192, 64),
            new Regel("3", 256, 64),
            new Regel("4", 320, 64),
            new Regel("5", 384, 64),
            new Regel("6", 448, 64),
            new Regel("7", 512, 64),
            new Regel("8", 576, 64),
            new Regel("9", 640, 64),
            new Regel("10", 704, 64),
            new Regel("11", 768, 64),
            new Regel("12", 832, 64),
            new Regel("13", 896, 64),
            new Regel("14", 960, 128)));

    /** D2 — Monsters (onderweg). */
    public static final Lied MONSTERS = new Lied("monsters", "einde2_sp_d2_weg_monsters",
            600, List.of(
            new Regel("intro", 0, 60),
            new Regel("1", 60, 120),
            new Regel("2", 180, 120),
            new Regel("3", 300, 120),
            new Regel("4", 420, 120),
            new Regel("slot", 540, 60)));

    /**
     * Keys are the song names, so van() and the /audio lied suggestions use the same names; a
     * duplicate name would throw at class load. In each song, a line's tick is the previous tick
     * plus its ticks, and the last line ends at duur: 1056 + 192 = 1248, 960 + 128 = 1088, 540 +
     * 60 = 600.
     */
    public static final Map<String, Lied> ALLE = Map.of(
            ZOETE_ZEGE.naam(), ZOETE_ZEGE,
            GUHFY_GUHBER.naam(), GUHFY_GUHBER,
            MONSTERS.naam(), MONSTERS);

    private SpLiederen() {
    }

    /** Het lied met deze naam, of {@code null} als er geen is. */
    @Nullable
    public static Lied van(String naam) {
        // naam must not be null; Map.of rejects a null key.
        return ALLE.get(naam);
    }

    /** De lopende zang-scène onder {@code sceneId}, of {@code null} als er geen is. */
    @Nullable
    public static Start inScene(@Nullable String sceneId) {
        // The null check comes first because a ConcurrentHashMap rejects a null key.
        return sceneId == null ? null : IN_SCENE.get(sceneId);
    }
}
