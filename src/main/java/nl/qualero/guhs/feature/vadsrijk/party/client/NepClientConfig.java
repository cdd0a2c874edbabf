/*
 * Defines a client config spec with one boolean, default true, for showing fake players, plus a
 * reader that can be called before or after the config is loaded.
 */
package nl.qualero.guhs.feature.vadsrijk.party.client;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Privé-instelling per speler: nepspelers wel of niet zien. Weg is ze lokaal.
 */
public final class NepClientConfig {

  public static final ModConfigSpec SPEC;

  public static final ModConfigSpec.BooleanValue AAN;

  static {
    ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

    AAN =
        builder
            .comment(
                "Het Vadsrijk: nep-spelers (fake spelers met gamer-namen). false = je ziet ze niet, ze vullen jouw dungeon-wachtrij",
                "niet en je kunt ze niet meevragen.")
            .define("nepspelers", true);

    SPEC = builder.build();
  }

  private NepClientConfig() {}

  public static boolean aan() {
    try {
      // An unloaded spec and a read that throws both count as on, so callers never see an
      // exception and fake players stay visible by default.
      return !SPEC.isLoaded() || AAN.get();
    } catch (RuntimeException e) {
      return true;
    }
  }
}
