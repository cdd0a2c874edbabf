package nl.qualero.guhs.feature.vadsrijk.wereld.sfeer.client;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Client-instellingen voor de sfeer: het niveau (VOL/ZACHT/UIT) en de stadsmuziek. */
public final class SfeerConfig {

    public enum Niveau { VOL, ZACHT, UIT }

    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.EnumValue<Niveau> NIVEAU;
    public static final ModConfigSpec.BooleanValue STADSMUZIEK;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        // The comment lines are written into the TOML file; the default is VOL.
        NIVEAU = b.comment(
                "Het Vadsrijk: mist en licht per gebied, de lichtgolf van Zwamzoet, de sporenstorm, roze buitjes met regenboog,",
                "het noorderlicht en de effecten van de overvliegende draak.",
                "VOL = alles, ZACHT = minder deeltjes en zachtere mist, UIT = niets van dit alles (alleen de gewone lucht).")
                .defineEnum("sfeer", Niveau.VOL);
        STADSMUZIEK = b.comment(
                "Lieve deuntjes in de steden van het Vadsrijk (Zwamzoet, Knuffelkamp, De Haven, Kandijkom).",
                "Volgt de schuif Muziek; het stadsgeluid (vogels, belletjes, giechels) volgt de schuif Omgeving.",
                "true = AAN, false = UIT (dan speelt daar weer de gewone muziek).")
                .define("stadsmuziek", true);
        SPEC = b.build();
    }

    /** Of de stadsmuziek aan staat; zolang de config niet geladen is, is die AAN. */
    public static boolean stadsmuziek() {
        // Before loading the music counts as on.
        return !SPEC.isLoaded() || STADSMUZIEK.get();
    }

    /** Zolang de config niet geladen is, is het VOL. */
    static Niveau niveau() {
        // Before loading every effect runs at full level.
        return SPEC.isLoaded() ? NIVEAU.get() : Niveau.VOL;
    }

    /** Alles behalve UIT. */
    static boolean aan() {
        return niveau() != Niveau.UIT;
    }

    /** Schaal voor het aantal deeltjes: ZACHT geeft er minder. */
    static float sterkte() {
        // UIT gives 0, so particle caps scaled by this drop to zero.
        return switch (niveau()) {
            case VOL -> 1f;
            case ZACHT -> 0.45f;
            case UIT -> 0f;
        };
    }

    private SfeerConfig() {
    }
}
