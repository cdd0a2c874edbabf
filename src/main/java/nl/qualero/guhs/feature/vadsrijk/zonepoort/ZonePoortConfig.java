package nl.qualero.guhs.feature.vadsrijk.zonepoort;

import javax.annotation.Nullable;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * De zone-poort-instellingen: hoeveel zones open staan en welk
 * Verkenningsboek-percentage nodig is voor de volgende zone. Waarden worden
 * telkens vers gelezen; {@link #zet(int)} bewaart een nieuw open-aantal in de config.
 */
public final class ZonePoortConfig {

    /**
     * Built in the static block; open() and boek() check isLoaded before reading values.
     */
    public static final ModConfigSpec SPEC;

    /** Hoeveel zones open staan (1 = Knuffelkamp + zone 1; 6 = t/m Het Zijdeland; tot 9). */
    public static final ModConfigSpec.IntValue OPEN;

    /** Het Verkenningsboek-percentage van zone N dat nodig is om naar zone N+1 te mogen. */
    public static final ModConfigSpec.IntValue BOEK;

    static {
        final ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        OPEN = b
                .comment(
                        "Het Vadsrijk: hoeveel zones er open zijn (1 = alleen Knuffelkamp + zone 1 Het Klodderdal, 6 = t/m Het Zijdeland, 7 = ook Vadswatt, 8 = ook Het Ridderrijk, 9 = ook Het Opengeslagen Boek).",
                        "Alles voorbij deze zone is dicht voor spelers: geen schip, geen reis, geen quests, geen dungeon daar;",
                        "wie er toch komt, wordt vriendelijk teruggezet. Ops en creative mogen er altijd in (testen).",
                        "Tijdens het spelen aanpassen kan ook: /guhs vadsrijk zones open <n> (meteen actief, wordt bewaard).")
                .defineInRange("openZones", 1, 1, 9);
        BOEK = b
                .comment(
                        "1.10.2: naar zone N+1 mag een speler pas als hij het hoofdverhaal van zone N heeft uitgespeeld EN minstens dit",
                        "percentage van zone N in zijn Verkenningsboek (toets B) heeft. 0 = geen boek-eis. Ops en creative mogen altijd.")
                .defineInRange("verkenningsboekProcent", 75, 0, 100);
        SPEC = b.build();
    }

    /** Test-override voor {@link #boek()}; zolang null geldt de config. */
    @Nullable
    public static Integer TEST_BOEK = null;

    private ZonePoortConfig() {
    }

    /**
     * Test-override voor {@link #open()}: zolang null geldt de config (of 1 zolang die
     * niet geladen is); gezet geldt deze waarde. {@link #zet(int)} valt hierop terug
     * als de config niet geladen is.
     */
    @Nullable
    public static Integer TEST = null;

    /** Hoeveel zones er nu open staan (config, of de test-override als die gezet is). */
    public static int open() {
        // A set override always wins over the config.
        if (TEST != null) return TEST;
        try {
            // Before the config is loaded, or if reading throws, the default 1 applies; boek()
            // does the same with 75.
            return SPEC.isLoaded() ? OPEN.get() : 1;
        } catch (RuntimeException ignored) {
            return 1;
        }
    }

    /** Het Verkenningsboek-percentage dat nodig is voor de volgende zone (standaard 75). */
    public static int boek() {
        if (TEST_BOEK != null) return TEST_BOEK;
        try {
            return SPEC.isLoaded() ? BOEK.get() : 75;
        } catch (RuntimeException ignored) {
            return 75;
        }
    }

    /** Zet het open-aantal bewaard in de config (1..9). */
    public static void zet(int n) {
        // Clamped to 1..9: 12 becomes 9, 0 becomes 1.
        n = Math.max(1, Math.min(9, n));
        try {
            if (SPEC.isLoaded()) {
                OPEN.set(n);
                OPEN.save();
                // Without clearing it, open() would keep returning the old override instead of the
                // saved value.
                TEST = null; // de config is weer de bron, geen override meer
                return;
            }
        } catch (RuntimeException ignored) {
            // niet geladen (bv. in een kale test): val op de override terug
        }
        // Reached when the config is not loaded or set/save threw; the value then lives only in
        // this static field and is not stored in the config.
        TEST = n;
    }
}
