package nl.qualero.guhs.feature.kermiskraam;

import java.util.List;

import javax.annotation.Nullable;

/**
 * De kermiskramen: vier met eten, drie met een spelletje. {@code hoogste > 0} maakt er
 * een spel van; {@code hoogste} is dan de beste score.
 */
public enum Kraam {

  /**
   * Prices are in Kaas Knabbels. Item names must match items registered in KermisKraamFeature.
   */
  CHURROS("churros", 0, List.of(new Waar("churros", 15), new Waar("churros_guhtella", 18))),
  SUIKERSPIN("suikerspin", 0, List.of(new Waar("suikerspin", 8))),
  POFFERTJES("poffertjes", 0, List.of(new Waar("poffertjes", 10))),
  OLIEBOLLEN("oliebollen", 0, List.of(new Waar("oliebollen", 12))),
  /**
   * Game stalls sell nothing; hoogste is the best possible score.
   */
  VISSEN("vissen", 3, List.of()),
  BLIKKEN("blikken", 6, List.of()),
  SCHIETEN("schieten", 10, List.of());

  /** Eén regel in het menu: een item en zijn prijs in Kaas Knabbels. */
  public record Waar(String item, int prijs) {
  }

  /**
   * id appears in blok(), translation keys and the roleData TAG, so changing it changes all of
   * those.
   */
  public final String id;
  public final int hoogste;
  public final List<Waar> waren;

  Kraam(String id, int hoogste, List<Waar> waren) {
    this.id = id;
    this.hoogste = hoogste;
    this.waren = waren;
  }

  public boolean isSpel() {
    return hoogste > 0;
  }

  /** De registernaam van het blok van deze kraam. */
  public String blok() {
    return "kermiskraam_" + id;
  }

  @Nullable
  public static Kraam van(String id) {
    for (Kraam k : Kraam.values()) {
      if (k.id.equals(id)) {
        return k;
      }
    }
    return null;
  }
}
