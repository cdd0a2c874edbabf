package nl.qualero.guhs.feature.einde2.spd1start;

import java.util.List;
import java.util.Locale;

/**
 * The rules of the grill game, without a level.
 *
 * <p>Five orders, each a fixed stack of parts in a fixed order. A wrong part starts the
 * current order over; orders already done stay done. {@code Bakken} does the work in the
 * world.
 */
public final class GrillSpel {
    public enum Deel {
        /**
         * Each part is tied to an item id by its string.
         */
        BROODJE("minecraft:bread"),
        BURGER("minecraft:cooked_beef"),
        KAAS("guhs:kaas_knabbels"),
        ZEESLA("minecraft:kelp"),
        AUGURK("minecraft:sea_pickle");

        public final String item;

        Deel(String item) {
            this.item = item;
        }

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public enum Uitslag { GOED, FOUT, BESTELLING_KLAAR, ALLES_KLAAR, NIETS }

    public static final List<List<Deel>> BESTELLINGEN = List.of(
            List.of(Deel.BROODJE, Deel.BURGER, Deel.BROODJE),
            List.of(Deel.BROODJE, Deel.BURGER, Deel.KAAS, Deel.BROODJE),
            List.of(Deel.BROODJE, Deel.ZEESLA, Deel.BURGER, Deel.BROODJE),
            List.of(Deel.BROODJE, Deel.BURGER, Deel.AUGURK, Deel.BROODJE),
            List.of(Deel.BROODJE, Deel.BURGER, Deel.BURGER, Deel.BROODJE));

    /**
     * Five orders, so a won game has klaar equal to 5.
     */
    public static final int AANTAL = BESTELLINGEN.size();

    private int klaar; // hele bestellingen klaar
    private int gelegd; // onderdelen van de huidige bestelling op hun plaats
    private int fouten; // verkeerde onderdelen gelegd

    public GrillSpel(int klaar) {
        // Clamped to 0 to AANTAL: -1 gives 0 and 9 gives 5.
        this.klaar = Math.max(0, Math.min(AANTAL, klaar));
    }

    /** Legt een onderdeel. Een verkeerd onderdeel laat de bestelling opnieuw beginnen. */
    public Uitslag leg(Deel deel) {
        // After the last order nothing changes, not even the error count.
        if (klaar >= AANTAL) {
            return Uitslag.NIETS;
        }
        List<Deel> b = BESTELLINGEN.get(klaar);
        // A wrong part resets only progress within the current order; klaar is kept.
        if (b.get(gelegd) != deel) {
            gelegd = 0;
            fouten++;
            return Uitslag.FOUT;
        }
        gelegd++;
        if (gelegd < b.size()) {
            return Uitslag.GOED;
        }
        // A finished order resets the position for the next order.
        gelegd = 0;
        klaar++;
        return klaar >= AANTAL ? Uitslag.ALLES_KLAAR : Uitslag.BESTELLING_KLAAR;
    }

    public List<Deel> bestelling() {
        // Null once every order is done.
        return klaar >= AANTAL ? null : BESTELLINGEN.get(klaar);
    }

    /** Het onderdeel dat nu moet, of null als alles klaar is. */
    public Deel volgende() {
        List<Deel> b = bestelling();
        return b == null ? null : b.get(gelegd);
    }

    public int klaar() {
        return klaar;
    }

    public int gelegd() {
        return gelegd;
    }

    public int fouten() {
        return fouten;
    }

    public boolean allesKlaar() {
        return klaar >= AANTAL;
    }
}
