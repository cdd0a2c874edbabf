package nl.qualero.guhs.feature.vadsrijk.zone9.figuren;

import java.util.List;
import java.util.Map;

/**
 * Onderdelen die per figuur wisselen.
 */
public final class Z9Wissels {

    /** Een wissel: het sprookje, de delen ervoor en de delen erna. */
    public record Wissel(String sprookje, List<String> voor, List<String> na) {
    }

    /** Per figuur de wissel. */
    public static final Map<String, Wissel> ALLE = Map.of(
            "lelijk", new Wissel("lelijk", List.of("l_root"), List.of("m_root")),
            "pietje", new Wissel("alice", List.of(), List.of("hoedje")),
            "guheizer", new Wissel("guheizer", List.of(), List.of("sok")),
            "hein", new Wissel("kikker", List.of("banden"), List.of()),
            "nogmeer", new Wissel("repel", List.of("stapel"), List.of("boterham")),
            "niks", new Wissel("guheizer", List.of("hand_l", "hand_r"), List.of("brei")),
            "noppes", new Wissel("guheizer", List.of("hand_l", "hand_r"), List.of("brei")));

    private Z9Wissels() {
    }
}
