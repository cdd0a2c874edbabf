package nl.qualero.guhs.feature.vadsrijk.kern.beleving.client;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * De knop voor de beleving: de kracht van het schudden, de hit-stop, de camera-stoot en de
 * camerabogen van baas-momenten.
 */
public final class BelevingConfig {
    public static final ModConfigSpec SPEC;

    /** Percentage (0-100) van de gevraagde schudkracht. */
    public static final ModConfigSpec.IntValue SCHUD;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        // defineInRange keeps the value within 0..100, so sterkte() always returns something from
        // 0 to 1.
        SCHUD = b
                .comment(
                        "Het Vadsrijk: strength of the screen shake, the hit-stop, the camera kick and the camera swoops of boss moments,",
                        "in percent (0 = all off, 100 = full).")
                .translation("guhs.configuration.vadsrijkSchud")
                .defineInRange("vadsrijkSchud", 100, 0, 100);
        SPEC = b.build();
    }

    private BelevingConfig() {
    }

    /** Fractie 0..1 waarmee de beleving afzwakt; volle kracht zolang de config nog niet geladen is. */
    public static float sterkte() {
        // Until the spec has been loaded the stored value is not read and full strength is used.
        // Example: a setting of 40 gives 0.4f.
        return SPEC.isLoaded() ? SCHUD.get() / 100f : 1f;
    }
}
