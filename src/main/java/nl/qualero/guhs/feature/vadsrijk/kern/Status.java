/*
 * Lists the status effects, each flagged as buff or not, with a translation key made from the
 * lowercased name.
 */
package nl.qualero.guhs.feature.vadsrijk.kern;

/**

  De statuseffecten. */
public enum Status {
  BRANDEND(false),
  GESPOREN(false),
  PLAKKERIG(false),
  VERDOOFD(false),
  VAHOEG(true),
  KNUFFELSCHILD(true),
  SNELPOOTJES(true),
  DUIZELIG(false),
  BEVROREN(false);

  /** Of het effect een buff is. */
  public final boolean buff;

  Status(boolean buff) { this.buff = buff; }

  public String key() { return "vadsrijk.kern.status." + name().toLowerCase(java.util.Locale.ROOT); }
}
