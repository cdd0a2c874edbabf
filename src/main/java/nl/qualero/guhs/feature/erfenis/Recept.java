package nl.qualero.guhs.feature.erfenis;

import java.util.LinkedHashMap;
import java.util.Map;

/** Eén recept: wat eruit komt, wat erin gaat, en welke bijproducten een eenheid
 *  oplevert. Bron-recepten hebben geen invoer. */
public record Recept(String id, Goed uit, int uitN, Map<Goed, Integer> in,
                     double[] tabel, Map<Goed, Double> bij, int minLevel) {

    /**
     * A source yields one unit per job, has no input and works from level 1.
     */
    static Recept bron(String id, Goed uit, double[] tabel) {
        return new Recept(id, uit, 1, Map.of(), tabel, Map.of(), 1);
    }

    /**
     * The result is a new record; the byproducts are copied in order, and naming a byproduct again
     * replaces its factor.
     */
    Recept met(Goed bijproduct, double factor) {
        Map<Goed, Double> b = new LinkedHashMap<>(bij);
        b.put(bijproduct, factor);
        return new Recept(id, uit, uitN, in, tabel, b, minLevel);
    }

    Recept vanaf(int level) {
        return new Recept(id, uit, uitN, in, tabel, bij, level);
    }

    /** Verwerk-recept: invoer als paren (goed, aantal); de tempotabel wordt met
     *  {@code mult} geschaald. */
    static Recept werk(String id, Goed uit, int uitN, double[] tabel, double mult,
                       Object... invoer) {
        Map<Goed, Integer> in = new LinkedHashMap<>();
        // Input comes as (Goed, Integer) pairs; a trailing unpaired element is ignored, and other
        // types fail the cast.
        for (int i = 0; i + 1 < invoer.length; i += 2) {
            in.put((Goed) invoer[i], (Integer) invoer[i + 1]);
        }
        // The scaled copy leaves shared tables such as HOUTZAGERIJ unchanged.
        double[] t = new double[tabel.length];
        for (int i = 0; i < t.length; i++) t[i] = tabel[i] * mult;
        return new Recept(id, uit, uitN, in, t, Map.of(), 1);
    }

    /** Vertaalsleutel voor de receptnaam. */
    public String naamKey() {
        return "erfenis.recept." + id;
    }
}
