package nl.qualero.guhs.feature.vadsrijk.kern;

import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Hulpfuncties voor vertaalsleutels, met een terugval als een sleutel ontbreekt.
 */
public final class Labels {

    /**
     * A key needs at least two dot-separated segments: "a.b" matches, but "a" does not.
     */
    public static final Pattern SLEUTEL = Pattern.compile("[a-z0-9_]+(?:\\.[a-z0-9_]+)+");

    /** Segmenten die een soort tekst aanduiden en geen bruikbaar woord zijn. */
    private static final Set<String> SOORT = Set.of(
            "naam", "titel", "tekst", "onder", "uitleg", "kort", "rol",
            "bron", "lang", "hallo", "hint", "regel", "plek", "npc",
            "praat", "fase", "lijn", "haven", "tab", "q", "doel");

    private Labels() {
    }

    /** Of {@code s} de vorm van een vertaalsleutel heeft. */
    public static boolean isSleutel(String s) {
        return s != null && SLEUTEL.matcher(s).matches();
    }

    /**
     * Zoekt een vervangende tekst voor een ontbrekende sleutel.
     *
     * <ol>
     * <li>een segment vanaf index 2, stap voor stap ingekort bij {@code _},</li>
     * <li>bij een nummer aan het eind: de nummers {@code 1} en {@code 0},</li>
     * <li>het laatste bruikbare segment als leesbaar woord,</li>
     * <li>anders {@code ?}.</li>
     * </ol>
     */
    public static String terugval(String key, Function<String, String> zoek) {
        String[] delen = key.split("\\.");

        for (int i = delen.length - 1; i >= 2; i--) {
            String seg = delen[i];
            // Only segments from index 2 are shortened, one _ suffix at a time, each time on a
            // fresh copy. A leading _ is never cut, so item_rood_groot tries item_rood, then item.
            while (seg.lastIndexOf('_') > 0) {
                seg = seg.substring(0, seg.lastIndexOf('_'));
                String[] kopie = delen.clone();
                kopie[i] = seg;
                String vondst = zoek.apply(String.join(".", kopie));
                if (vondst != null) return vondst;
            }
        }

        if (delen.length > 2 && delen[delen.length - 1].matches("\\d+")) {
            for (String cijfer : new String[] {"1", "0"}) {
                String[] kopie = delen.clone();
                kopie[kopie.length - 1] = cijfer;
                String vondst = zoek.apply(String.join(".", kopie));
                // The unchanged number is skipped, so a key ending in .1 goes on to .0.
                if (vondst != null && !kopie[kopie.length - 1].equals(delen[delen.length - 1])) {
                    return vondst;
                }
            }
        }
        for (int i = delen.length - 1; i >= 1; i--) {
            String seg = delen[i];
            if (seg.isEmpty() || seg.matches("\\d+") || SOORT.contains(seg)) continue;
            // Drops a z<digit>_ prefix; for example, oude_bakker becomes "Oude bakker".
            seg = seg.replaceFirst("^z\\d_", "").replace('_', ' ').strip();
            if (!seg.isEmpty()) return seg.substring(0, 1).toUpperCase(Locale.ROOT) + seg.substring(1);
        }
        return "?";
    }
}
