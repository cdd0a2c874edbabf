package nl.qualero.guhs.feature.vadsrijk.ritme.client;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Eén schuif voor hoe sterk het weer van het Vadsrijk op je scherm verschijnt, plus een schakelaar voor de
 * vuurvliegjes. De sterkte wordt daarnaast gedempt door het sfeer-niveau.
 */
public final class RitmeConfig {

    private RitmeConfig() {}

    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.IntValue WEER;
    public static final ModConfigSpec.BooleanValue VUURVLIEGJES;

    static {
        var b = new ModConfigSpec.Builder();
        WEER = b.comment(
                "Het Vadsrijk: weer met charme (buitjes met regenboog, sneeuw in zone 2, bloesemregen in zone 3, lampiongloed in zone 4,",
                "wolkenslierten in zone 5, zandwervels in zone 6, ochtendmist). 0 = uit, 100 = vol. Volgt ook de sfeer-stand.")
            .defineInRange("weer", 70, 0, 100);
        VUURVLIEGJES = b.comment("Vuurvliegjes in de steden van het Vadsrijk 's nachts.")
            .define("vuurvliegjes", true);
        SPEC = b.build();
    }

    /** Genormaliseerde sterkte van de weer-laag, gedempt door het sfeer-niveau. */
    static float sterkte() {
        float w;
        // The fallback 0.7 equals the default of 70 and is used when the config is not loaded or
        // reading it throws. Example: weer 70 with sfeer ZACHT gives 0.7 * 0.45 = 0.315.
        try { w = SPEC.isLoaded() ? WEER.get() / 100f : 0.7f; } catch (RuntimeException e) { w = 0.7f; }
        return w * sfeer();
    }

    /** Vermenigvuldiger uit het sfeer-niveau: VOL 1, ZACHT 0.45, UIT 0. */
    static float sfeer() {
        try {
            // If the sfeer config is not loaded, this counts as full strength rather than off.
            if (!nl.qualero.guhs.feature.vadsrijk.wereld.sfeer.client.SfeerConfig.SPEC.isLoaded()) return 1f;
            return switch (nl.qualero.guhs.feature.vadsrijk.wereld.sfeer.client.SfeerConfig.NIVEAU.get()) {
                case VOL -> 1f;
                case ZACHT -> 0.45f;
                case UIT -> 0f;
            };
        } catch (RuntimeException e) { return 1f; }
    }

    static boolean vuurvliegjes() {
        // If the config is not loaded or reading fails, fireflies stay on, matching the default.
        try { return !SPEC.isLoaded() || VUURVLIEGJES.get(); } catch (RuntimeException e) { return true; }
    }
}
