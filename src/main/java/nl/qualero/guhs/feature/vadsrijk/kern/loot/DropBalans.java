package nl.qualero.guhs.feature.vadsrijk.kern.loot;

/** Factoren voor de balans van drops. */
public final class DropBalans {

    private DropBalans() {}

    /** Factor op de dropkans van gewone vijanden. */
    public static final double GEWOON = 0.2;

    /** Factor op de dropkans van elites. */
    public static final double ELITE_KANS = 0.45;

    /** Factor op het geluk van elites. */
    public static final double ELITE_GELUK = 0.64;

    /** Hoeveel zwaarder niet-sieraden wegen dan sieraden. */
    public static final int SIERAAD_DEEL = 5;

    /** Of een basis-stuk een sieraad is dat niet aan een zone gebonden is. */
    public static boolean sieraadDrop(String basisType) {
        BasisType t = BasisTypes.van(basisType);
        // An unknown basis type counts as not jewellery.
        return t != null && !ZonePools.benoemd(basisType) && (t.slot() == Slot.RING
            || t.slot() == Slot.KETTING || t.slot() == Slot.OORBEL || t.slot() == Slot.ARMBAND);
    }

    /** Het gewicht van een regel in de worp. */
    public static int gewicht(LootTabel.Regel r) {
        // For example, a weapon rule with weight 3 counts as 15, and a ring rule with weight 3
        // stays 3.
        return sieraadDrop(r.basisType()) ? r.gewicht() : r.gewicht() * SIERAAD_DEEL;
    }

    public static double gewoon(double kans) { return kans * GEWOON; }

    /**
     * The chance is capped at 1 after multiplying by 3.5, so the result never exceeds 0.45. For
     * example, 0.1 gives 0.35*0.45 = 0.1575.
     */
    public static double elite(double kans) { return Math.min(1, kans * 3.5) * ELITE_KANS; }

    /**
     * Rounded to hundredths. For example, 1.5 gives 0.96.
     */
    public static double eliteGeluk(double geluk) { return Math.round(geluk * ELITE_GELUK * 100) / 100.0; }
}
