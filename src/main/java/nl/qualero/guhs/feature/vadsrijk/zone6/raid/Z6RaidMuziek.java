package nl.qualero.guhs.feature.vadsrijk.zone6.raid;

import net.minecraft.resources.Identifier;

import nl.qualero.guhs.Guhs;

/**
 * De muziek-ids van de toren-raid: één stuk per BAAS en FASE, plus de lussen voor
 * opgevrolijkt en de wachtzaal.
 */
public final class Z6RaidMuziek {

    private Z6RaidMuziek() {}

    /** De bazen met fase-stukken (de Ringeling heeft er drie). */
    public static final String[] MET_FASES =
        {"zandwachter", "spiegelvizier", "sterrenbeelden", "ringeling"};

    /** De muziek-id voor opgevrolijkt. */
    public static final Identifier OPGEVROLIJKT =
        Guhs.id("vr.z6raid.muziek.opgevrolijkt");

    /** De muziek-id voor de wachtzaal. */
    public static final Identifier WACHTZAAL =
        Guhs.id("vr.z6raid.muziek.wachtzaal");

    /** De muziek-id voor een baas in een fase (klem de fase op 1+; drie fases kent
     *  alleen de Ringeling). */
    public static Identifier id(String baas, int fase) {
        // Only the Ringeling has a phase 3; every other boss stops at 2.
        int hoogste = "ringeling".equals(baas) ? 3 : 2;
        int n = Math.max(1, Math.min(hoogste, fase));
        // Phase 1 or lower has no suffix. ("zandwachter", 5) gives vr.z6raid.muziek.zandwachter_2.
        return Guhs.id("vr.z6raid.muziek." + baas + (n > 1 ? "_" + n : ""));
    }
}
