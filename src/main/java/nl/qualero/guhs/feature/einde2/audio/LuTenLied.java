package nl.qualero.guhs.feature.einde2.audio;

import java.util.List;

import nl.qualero.guhs.feature.verhaal.Cutscene;

/**
 * Het slaapliedje van Lu Ten als reeks liedregels voor een cutscene.
 */
public final class LuTenLied {
    private LuTenLied() {
    }

    /** Ticks per maat. */
    public static final int TICKS_PER_MAAT = 50;

    public record Regel(String key, int tick, int ticks) {
    }

    private static final String K = "gui.guhs.einde2_audio.lied.lu_ten.";

    /** De regels: vertaalsleutel, begintick en duur in ticks. */
    public static final List<Regel> REGELS = List.of(
            new Regel(K + "neuriet", 0, 190),
            new Regel(K + "1", 200, 100),
            new Regel(K + "2", 300, 100),
            new Regel(K + "3", 400, 100),
            new Regel(K + "4", 500, 100),
            new Regel(K + "neuriet", 600, 190),
            new Regel(K + "5", 800, 100),
            new Regel(K + "6", 900, 100),
            new Regel(K + "7", 1000, 100),
            new Regel(K + "8", 1100, 100),
            new Regel(K + "neuriet", 1200, 300));

    /** Lengte van het lied in ticks. */
    public static final int DUUR = 1630;

    /**
     * Every line is shifted by start and added to the given builder, which is returned for
     * chaining.
     */
    public static Cutscene.Builder zing(Cutscene.Builder b, int start) {
        for (var r : REGELS) {
            b.lied(start + r.tick(), r.key(), r.ticks());
        }
        return b;
    }
}
