package nl.qualero.guhs.feature.bio.wereld;

/** Het ritme van het meer: hoe sterk het oppervlak golft, uit tijd, regen, onweer en bries. */
public final class MeerRitme {

  private MeerRitme() {}

  /** De basisgolfsterkte van het oppervlak; regen en onweer komen er bovenop. */
  public static final float BASIS = 0.3f;

  /** Aantal ticks dat een bries duurt. */
  public static final int BRIES = 1200;

  /**
   * Golfsterkte van het meer. Een trage golf (periode 1500 ticks) op de klok {@code tijd} tilt de
   * basis op; in het donker halveert die. Een lopende bries en regen en onweer tellen er bovenop.
   */
  public static float sterkte(
      final float regen,
      final float onweer,
      final boolean donker,
      final int briesTicks,
      final long tijd) {
    // The factor is 2π/1500, so one full wave every 1500 ticks; golf runs from 0 to 1.
    final double golf = 0.5 + 0.5 * Math.sin(tijd * 0.0041887902047863905);
    // Cubing keeps the lift low for most of the cycle; s ranges from 0.3 to 1.05 before darkness.
    float s = BASIS * (float) (1.0 + 2.5 * golf * golf * golf);
    if (donker) {
      s *= 0.5f;
    }
    if (briesTicks > 0) {
      s += 0.75f * Math.min(1.0f, briesTicks / 200.0f);
    }
    // Rain and thunder are added after the darkness halving, so they are never halved.
    return s + BASIS * (2.5f * regen + 2.0f * onweer);
  }
}
