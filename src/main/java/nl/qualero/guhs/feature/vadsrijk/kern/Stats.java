package nl.qualero.guhs.feature.vadsrijk.kern;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**

  Een set statistieken: per {@link Stat} een waarde, met 0 als standaard. */
public final class Stats {

  private final EnumMap<Stat, Double> w = new EnumMap<>(Stat.class);

  /** Bouwt een set uit paren stat, getal:
      {@code van(VADS, 10, KRITIEK, 0.08)}. */
  public static Stats van(Object... paren) {
    Stats s = new Stats();
    // A trailing unpaired element is ignored. A repeated stat is summed. Wrong types throw
    // ClassCastException.
    for (int i = 0; i + 1 < paren.length; i += 2) {
      s.plus((Stat) paren[i], ((Number) paren[i + 1]).doubleValue());
    }
    return s;
  }

  /**
   * A stat without an entry reads as 0.
   */
  public double get(Stat s) { return w.getOrDefault(s, 0.0); }
  public Stats zet(Stat s, double v) { w.put(s, v); return this; }
  public Stats plus(Stat s, double v) { w.merge(s, v, Double::sum); return this; }

  /** Telt een andere set erbij op (null telt als leeg). */
  public Stats plus(Stats o) { if (o != null) o.w.forEach(this::plus); return this; }

  /** Vermenigvuldigt elke waarde met f. */
  public Stats maal(double f) { w.replaceAll((k, v) -> v * f); return this; }

  public Stats kopie() { return new Stats().plus(this); }

  /**
   * A read-only view that reflects later changes to this set.
   */
  public Map<Stat, Double> alles() { return Collections.unmodifiableMap(w); }

  @Override public String toString() { return w.toString(); }
}
