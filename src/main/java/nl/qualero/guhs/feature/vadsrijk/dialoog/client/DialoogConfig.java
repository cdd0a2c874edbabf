/*
 * Client settings for the Vadsrijk talking screen, built once in the static block. There are two
 * integer values: a speed setting from 0 to 3 that defaults to 2, and a voice volume in percent
 * that defaults to 60. The getters return those defaults until the spec is loaded. The setters do
 * nothing until then; once loaded, they bring the value into range and save it at once.
 * LETTERS_PER_SECONDE is indexed by the speed setting.
 */
package nl.qualero.guhs.feature.vadsrijk.dialoog.client;

import net.neoforged.neoforge.common.ModConfigSpec;

/** De client-instellingen van het Vadsrijk-tekstscherm: tekstsnelheid en stemvolume. */
public final class DialoogConfig {

    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.IntValue SNELHEID;
    public static final ModConfigSpec.IntValue STEMMEN;

    /** Letters per seconde per snelheidsstand (stand 0 = alles meteen). */
    static final int[] LETTERS_PER_SECONDE = {0, 28, 50, 100};

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        SNELHEID = b.comment("Het Vadsrijk talking screen: how fast the text appears "
                        + "(0 = at once, 1 = slow, 2 = normal, 3 = fast).")
                .translation("guhs.configuration.vadsrijkTekstSnelheid")
                .defineInRange("vadsrijkTekstSnelheid", 2, 0, 3);
        STEMMEN = b.comment("Het Vadsrijk talking screen: volume of the little voices "
                        + "(blips per word), in percent (0 = off).")
                .translation("guhs.configuration.vadsrijkStemmen")
                .defineInRange("vadsrijkStemmen", 60, 0, 100);
        SPEC = b.build();
    }

    private DialoogConfig() {}

    /** De snelheidsstand (0..3); 2 (normaal) zolang de config niet geladen is. */
    public static int snelheid() {
        return SPEC.isLoaded() ? SNELHEID.get() : 2;
    }

    public static float stemmen() {
        // The percent becomes a fraction, so 60 gives 0.6, the same as the fallback used while the
        // spec is unloaded.
        return SPEC.isLoaded() ? STEMMEN.get() / 100f : 0.6f;
    }

    /** Zet de snelheidsstand; waarden buiten 0..3 lopen rond (4 wordt 0). */
    static void zetSnelheid(int v) {
        if (SPEC.isLoaded()) {
            // floorMod also handles negative input: -1 becomes 3 and 4 becomes 0, so stepping down
            // from 0 wraps to the fastest setting.
            SNELHEID.set(Math.floorMod(v, 4));
            SNELHEID.save();
        }
    }

    static void zetStemmen(int v) {
        if (SPEC.isLoaded()) {
            // The volume is clamped rather than wrapped: 150 is stored as 100 and -5 as 0.
            STEMMEN.set(Math.max(0, Math.min(100, v)));
            STEMMEN.save();
        }
    }
}
