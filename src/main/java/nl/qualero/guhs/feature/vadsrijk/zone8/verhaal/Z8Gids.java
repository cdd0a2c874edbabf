package nl.qualero.guhs.feature.vadsrijk.zone8.verhaal;

import java.util.List;

/** Welke pagina's de rijk-gids van zone 8 laat zien.
 *
 * <ul>
 *   <li><b>z8_mol</b> — zichtbaar zodra een van de mol-quests in de log staat.</li>
 *   <li><b>z8_burcht</b> — zichtbaar zodra `z8_hq05_ronde_tafel` in de log staat.</li>
 * </ul>
 */
public final class Z8Gids {

    private Z8Gids() {}

    /** De pagina's van de zone-8-gids. */
    public static final List<String> PAGINAS = List.of("z8_ridderrijk", "z8_ordes",
            "z8_legende", "z8_buitenposten", "z8_reizen", "z8_mol", "z8_burcht");

    /**
     * Of `pagina` zichtbaar is voor een speler met quest-log `log`.
     * Pagina's zonder voorwaarde zijn altijd zichtbaar.
     */
    public static boolean zichtbaar(String pagina, String log) {
        // Uses a substring match on the whole log text, so any id containing a quest id also
        // counts. Unknown page names are always visible.
        return switch (pagina) {
            case "z8_mol" -> log.contains("z8_mol1_bel") || log.contains("z8_mol2_streep")
                    || log.contains("z8_mol3_boven");
            case "z8_burcht" -> log.contains("z8_hq05_ronde_tafel");
            default -> true;
        };
    }
}
