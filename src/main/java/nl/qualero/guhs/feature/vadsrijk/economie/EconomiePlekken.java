package nl.qualero.guhs.feature.vadsrijk.economie;

import net.minecraft.core.BlockPos;

import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;

/**
 * Waar de economie in de wereld staat: de binnenplekken van de winkelgebouwen en de stal.
 */
public final class EconomiePlekken {
    /** De smidse. */
    public static final BlockPos SMID = WereldPlekken.plek("gebouw.smidse.1.binnen");
    /** De kruidenier, voor drankjes. */
    public static final BlockPos DRANKJES = WereldPlekken.plek("gebouw.kruidenier.1.binnen");
    /** De uitrustingswinkel. */
    public static final BlockPos UITRUSTING = WereldPlekken.plek("gebouw.uitrusting.1.binnen");
    /** Het veilinghuis, voor de markt. */
    public static final BlockPos MARKT = WereldPlekken.plek("gebouw.veilinghuis.1.binnen");

    /** De kleermaker, voor cosmetica. */
    public static final BlockPos COSMETICA = WereldPlekken.plek("gebouw.kleermaker.1.binnen");

    /** De stal. */
    public static final BlockPos STAL = WereldPlekken.plek("stal.binnen");

    /**
     * This class holds constants only. Each position is looked up once, when the class first
     * loads, and stays fixed after that.
     */
    private EconomiePlekken() {}
}
