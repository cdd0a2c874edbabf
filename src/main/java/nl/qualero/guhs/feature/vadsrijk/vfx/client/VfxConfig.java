package nl.qualero.guhs.feature.vadsrijk.vfx.client;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Effecten-budget voor bazen en gevechten: de eigen deeltjes, schokgolven, stralen, flitsen, sporen
 * en lichtzuilen. Wie het wil dempen, stelt het hier in. De telegraphs op de grond blijven altijd
 * zichtbaar.
 */
public final class VfxConfig {

    public enum Niveau { VOL, ZACHT, UIT }

    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.EnumValue<Niveau> NIVEAU;
    /** In-game gekozen niveau dat (nog) niet in de config is opgeslagen; wint van de config. */
    static Niveau override;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        NIVEAU = b.comment("Het Vadsrijk: de effecten van bazen en gevechten (eigen deeltjes, schokgolven, stralen, flitsen, sporen, lichtzuilen).",
                "VOL = alles (max 700 deeltjes), ZACHT = minder (max 250, korter), UIT = geen effecten.",
                "De telegraphs op de grond (cirkels, kegels, lijnen) blijven ALTIJD zichtbaar: die heb je nodig om te ontwijken.")
                .translation("guhs.configuration.vadsrijkVfx").defineEnum("vfx", Niveau.VOL);
        SPEC = b.build();
    }


    private VfxConfig() {}

    public static Niveau niveau() {
        // An in-game choice that has not been saved yet wins over the config value.
        if (override != null) return override;
        // Before the spec is loaded, VOL is returned, so NIVEAU is never read before load.
        return SPEC.isLoaded() ? NIVEAU.get() : Niveau.VOL;
    }

    /** Keuze in-game vastgezet. Probeert ook de config-save alvast; de override blijft intussen
     * gelden. */
    static void zet(Niveau n) {
        override = n;
        try {
            if (SPEC.isLoaded()) {
                NIVEAU.set(n);
                NIVEAU.save();
                // The override is cleared only after both set and save succeed; if either throws,
                // the in-game choice stays in force through the override.
                override = null;
            }
        } catch (RuntimeException ignored) {
            // save mislukte — in-game keuze wint hoe dan ook
        }
    }

    /** Maximaal aantal losse deeltjes. */
    static int budget() {
        // These caps (700/250/0) are also written in the config comment text, so keep the two in
        // step.
        return switch (niveau()) {
            case VOL -> 700;
            case ZACHT -> 250;
            case UIT -> 0;
        };
    }

    /** Multiplier op het aantal deeltjes per onderdeel. */
    static float dichtheid() {
        return switch (niveau()) {
            case VOL -> 1f;
            case ZACHT -> 0.4f;
            case UIT -> 0f;
        };
    }

    /** Of cosmetische effecten mogen staan. */
    static boolean cosmetisch() {
        return niveau() != Niveau.UIT;
    }
}
