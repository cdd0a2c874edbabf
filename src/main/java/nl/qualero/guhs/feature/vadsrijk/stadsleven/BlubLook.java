/*
 * Holds the fixed names, paths and scale factors for the blubguh model, and builds random texture
 * paths from three tint numbers and the suffixes in STAPPEN.
 */
package nl.qualero.guhs.feature.vadsrijk.stadsleven;

import net.minecraft.util.RandomSource;

public final class BlubLook {
  public static final String MODEL = "blubguh";
  public static final String ANIM = "blubguh";
  /**
   * This default path has the same form that textuur builds, with tint 0 and suffix "35".
   */
  public static final String TEX = "textures/entity/blubguh/blauw_0_35.png";

  public static final String IDLE = "idle";
  public static final String BLIJ = "blij";
  public static final String HOP = "walk";

  public static final float SCHAAL = 0.6F;
  public static final float SCHAAL_HUISDIER = 0.5F;

  /** Achtervoegsels van de textuurbestanden. */
  public static final String[] STAPPEN = {"p", "b", "20", "25", "30", "35", "40", "45", "50", "55"};

  /** Namen van modeldelen die verborgen worden. */
  public static final String[] VERBORGEN = {
      "lijf_zacht",
      "guhoortje_l", "guhoortje_r", "guhoor_l", "guhoor_r",
      "weide_sprieten", "weide_hengel",
      "schild_vleugel_l", "schild_vleugel_r", "schild_sprieten",
      "ravijn_spriet_l", "ravijn_spriet_r", "ravijn_vin_l", "ravijn_vin_r",
      "zwam_gewei", "strik",
      "kl_slaapmutsje", "kl_sjaaltje", "kl_sterrenkroontje", "kl_bubbelhelm",
      "kl_pyjamaatje", "kl_slaapmaskertje", "kl_bloemenkransje", "kl_brilletje"
  };

  /**
   * The constructor is private, so the class is never instantiated and only its static members are
   * used.
   */
  private BlubLook() {
  }

  /** Een willekeurige textuur: een van drie tinten en een willekeurige stap. */
  public static String textuur(RandomSource willekeur) {
    // Picks tint 0 to 2 and one of the ten STAPPEN entries, giving 30 possible paths; for example,
    // tint 1 with index 3 gives "textures/entity/blubguh/blauw_1_25.png".
    return "textures/entity/blubguh/blauw_" + willekeur.nextInt(3) + "_"
        + STAPPEN[willekeur.nextInt(STAPPEN.length)] + ".png";
  }
}
