package nl.qualero.guhs.feature.vadsrijk.party.nep;

import javax.annotation.Nullable;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * De nep-spelers-schakelaar. Met uit spawnen er geen nep-spelers meer.
 *
 * <p>Is de config nog niet geladen, dan valen we terug op "aan". {@link #zet(boolean)} onthoudt de waarde
 * dan alleen voor deze sessie.
 */
public final class NepConfig {

    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue AAN;

    /** Overrule die voorgaat op de config, bijvoorbeeld als er geen geladen config is. */
    @Nullable
    public static Boolean TEST;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        AAN = b
                .comment("Het Vadsrijk: nep-spelers (fake players met gamer-namen die in de mobzones rondlopen, "
                        + "mee kunnen in je party",
                        "en lege plekken in een dungeon-wachtrij vullen). false = helemaal uit voor iedereen.",
                        "Spelers kunnen ze ook zelf uitzetten: Vadsrijk-menu > Instellingen > Nep-spelers.")
                .define("nepspelers", true);
        SPEC = b.build();
    }

    private NepConfig() {
    }

    /** Spawnen we nep-spelers in deze wereld? Standaard ja. */
    public static boolean aan() {
        // A session override set by zet always wins over the stored config value.
        if (TEST != null) return TEST;
        try {
            // An unloaded config counts as on, so nep-spelers spawn before the config file is
            // read.
            return !SPEC.isLoaded() || (boolean) AAN.get();
        } catch (RuntimeException e) {
            // Any runtime failure while reading the value also falls back to on.
            return true;
        }
    }

    /** Zet de schakelaar en bewaart hem direct; zonder geladen config alleen voor deze sessie. */
    public static void zet(boolean aan) {
        try {
            if (SPEC.isLoaded()) {
                AAN.set(aan);
                AAN.save();
                // Clear the session override so the saved value applies again instead of being
                // shadowed.
                TEST = null;
                return;
            }
        } catch (RuntimeException e) {
            // Geen bruikbare config -> onthouden voor deze sessie.
        }
        // Reached when the config is not loaded or set/save threw; the value holds only until the
        // game restarts.
        TEST = aan;
    }
}
