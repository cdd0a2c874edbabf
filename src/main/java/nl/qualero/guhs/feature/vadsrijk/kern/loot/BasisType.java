package nl.qualero.guhs.feature.vadsrijk.kern.loot;

import javax.annotation.Nullable;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;

/**
 * Het basis-stuk van een uitrusting, geregistreerd in {@link BasisTypes}.
 *
 * @param id             interne naam, ook de basis van de vertaalsleutels
 * @param itemId         het item van dit stuk
 * @param slot           het slot waarin het gedragen wordt
 * @param soort          de soort van het stuk
 * @param klasse         de klasse van het wapen, of {@code null}
 * @param element        het element van het stuk
 * @param schade         basisschade
 * @param schadePerLevel extra schade per level
 * @param basis          basis-stats
 * @param perLevel       groei van de stats per level
 * @param flavours       hoeveel {@code .flavour.N}-sleutels er zijn
 */
public record BasisType(
    String id,
    String itemId,
    Slot slot,
    String soort,
    @Nullable String klasse,
    Element element,
    double schade,
    double schadePerLevel,
    Stats basis,
    Stats perLevel,
    int flavours
) {
    /** Groei van een hoofdstat die geen aanvalsstat is. */
    public static final double HOOFD_GROEI = 0.15;

    /** Groei van kracht, behendigheid en wijsheid als hoofdstat. */
    public static final double AANVALSSTAT_GROEI = 0.10;

    /** Basis-stats plus de groei per level, maal het level. */
    public Stats statsOp(int level) {
        // Adds perLevel times the full level, not level minus 1, so level 0 returns exactly the
        // base stats.
        Stats s = this.basis.kopie();
        // For example, base VADS 10 with growth 2 gives 20 at level 5.
        this.perLevel.alles().forEach((k, v) -> s.plus(k, v * level));
        return s;
    }

    /**
     * For example, schade 5 with 0.5 per level gives 10 at level 10.
     */
    public double schadeOp(int level) { return this.schade + this.schadePerLevel * level; }

    public String naamKey() { return "vadsrijk.loot." + this.id; }

    public String flavourKey(int i) { return "vadsrijk.loot." + this.id + ".flavour." + i; }
    /**
     * Attack stats grow by 0.10 and every other main stat grows by 0.15.
     */
    public static double hoofdGroei(Stat s) {
        return switch (s) {
            case KRACHT, BEHENDIGHEID, WIJSHEID -> AANVALSSTAT_GROEI;
            default -> HOOFD_GROEI;
        };
    }
    /**
     * The slot is always WAPEN, and the klasse passed in is kept as given.
     */
    public static BasisType wapen(String id, String itemId, String soort,
                                   String klasse, Element element, double schade, double perLevel,
                                   Stats basis, Stats groei, int flavours) {
        return new BasisType(id, itemId, Slot.WAPEN, soort, klasse, element, schade, perLevel,
            basis, groei, flavours);
    }

    /**
     * Jewellery never has a class, element or damage, and its soort is always "sieraad".
     */
    public static BasisType sieraad(String id, String itemId, Slot slot, Stats basis,
                                     Stats perLevel, int flavours) {
        return new BasisType(id, itemId, slot, "sieraad", null, Element.GEEN, 0, 0,
            basis, perLevel, flavours);
    }

    /** Een harnasdeel met verdediging en vads; per level groeien die met een kwart en een vijfde. */
    public static BasisType harnas(String id, String itemId, Slot slot,
                                    double verdediging, double vads, int flavours) {
        // For example, verdediging 8 and vads 20 give 2 and 4 per level. The defence is scaled
        // again at registration.
        return new BasisType(id, itemId, slot, "harnas", null, Element.GEEN, 0, 0,
            Stats.van(Stat.VERDEDIGING, verdediging, Stat.VADS, vads),
            Stats.van(Stat.VERDEDIGING, verdediging * 0.25, Stat.VADS, vads * 0.2),
            flavours);
    }
}
