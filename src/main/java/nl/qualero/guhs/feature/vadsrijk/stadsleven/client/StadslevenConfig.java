package nl.qualero.guhs.feature.vadsrijk.stadsleven.client;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Het stadsleven-knopje: VOL (standaard), ZACHT voor wie op een trage computer speelt, of UIT.
 */
public final class StadslevenConfig {

    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.EnumValue<Niveau> NIVEAU;

    /**
     * The constant order is the value sent to the server as ordinal, so do not reorder it.
     */
    public enum Niveau { VOL, ZACHT, UIT }

    static {
        var b = new ModConfigSpec.Builder();
        NIVEAU = b.comment(
            "Het Vadsrijk: leven in de guh-stadjes (muisjes, blauwe klodders, katten, eendjes, vogeltjes, wandelende guhs met",
            "hun huisdier, muzikanten, de ijskar, picknicks, tikkertje, de speeltuin, kletsende guhs op terrasjes).",
            "VOL = alles, ZACHT = de helft (en alleen dichtbij), UIT = niets (scheelt FPS op een trage computer).")
            .defineEnum("stadsleven", Niveau.VOL);
        SPEC = b.build();
    }

    /** Het gekozen niveau; voor de config-load of bij een fout is het VOL. */
    public static Niveau niveau() {
        try {
            // Before the config has loaded, or if reading it throws, the level is VOL, so
            // rendering and sending never fail on config state.
            return SPEC.isLoaded() ? NIVEAU.get() : Niveau.VOL;
        } catch (RuntimeException e) {
            return Niveau.VOL;
        }
    }

    private StadslevenConfig() {}
}
