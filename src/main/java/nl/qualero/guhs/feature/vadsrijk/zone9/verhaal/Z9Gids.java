package nl.qualero.guhs.feature.vadsrijk.zone9.verhaal;

import java.util.List;

/**
 * De gidspagina's van zone 9 en wanneer ze zichtbaar zijn.
 */
public final class Z9Gids {

    public static final List<String> PAGINAS = List.of(
            "z9_boek", "z9_slotregels", "z9_sprookjes", "z9_doornguhsje", "z9_koets");

    private Z9Gids() {
    }

    /**
     * The log is matched as plain text. Any "z9_" makes pages visible, and the 't Doornguhsje page
     * also needs one of its two markers.
     */
    public static boolean zichtbaar(String pagina, String log) {
        // 't Doornguhsje verschijnt pas na z9_do1_zzz of als het gevonden is.
        return log.contains("z9_")
                && (!pagina.equals("z9_doornguhsje") || log.contains("z9_do1_zzz") || log.contains("z9_doorn_gevonden"));
    }
}
