/*
 * Lists the RPG stats, each flagged whether its value is a percentage, with a translation key
 * derived from its name.
 */
package nl.qualero.guhs.feature.vadsrijk.kern;

/**

  De RPG-statistieken. */
public enum Stat {
  /**
   * hoofd compares ordinals with VERDEDIGING, so the main stats must stay declared first.
   */
  VADS(false),
  KRACHT(false),
  BEHENDIGHEID(false),
  WIJSHEID(false),
  VERDEDIGING(false),
  KRITIEK(true),
  KRITIEKSCHADE(true),
  AANVALSSNELHEID(true),
  LOOPSNELHEID(true),
  COOLDOWNREDUCTIE(true),
  ELEMENTSCHADE(true),
  ELEMENTWEERSTAND(true),
  LEVENSROOF(true),
  HEALKRACHT(true),
  VERDEDIGING_NEGEREN(true),
  BAZENSCHADE(true),
  LEVEN_PER_TREFFER(false),
  KANS_OP_EFFECT(true);


  /** Of de stat een procentwaarde is. */
  public final boolean procent;

  Stat(boolean procent) { this.procent = procent; }

  /** De hoofdstats: VADS t/m VERDEDIGING. */
  public boolean hoofd() { return this.ordinal() <= VERDEDIGING.ordinal(); }

  public String key() { return "vadsrijk.kern.stat." + name().toLowerCase(java.util.Locale.ROOT); }
  /**
   * Case-insensitive lookup; an unknown name makes valueOf throw IllegalArgumentException.
   */
  public static Stat van(String naam) { return Stat.valueOf(naam.toUpperCase(java.util.Locale.ROOT)); }
}
