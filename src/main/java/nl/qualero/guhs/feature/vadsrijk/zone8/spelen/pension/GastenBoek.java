package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.pension;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Z3Data;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelData;

/**
 * <b>Het Gastenboek</b> van het Pension-spel: de gasten, hun etentjes en per
 * speler de sterren die bij elke gast zijn gehaald.
 *
 * <p>De gast van vandaag draait per dag rond. Per gast worden de sterren
 * opgeslagen in de gedeelde Z8SpelData onder de sleutel {@code gast_<id>}.
 */
public final class GastenBoek {

    /** Een gast: wie ze is (de sleutel), hoe groot ze wordt getoond en bij
     *  welk etentje uit {@link #ETEN} ze hoort. */
    public record Gast(String id, float schaal, int lekker) {
        /**
         * Translation key for the guest's name, built from the id. Used for the choice options,
         * the guest book and the dragon's name tag.
         */
        public String naamKey() { return "vadsrijk.z8spelen.pension.gast." + id; }
    }

    /** De etentjes; {@link Gast#lekker()} wijst hierin. */
    public static final List<String> ETEN = List.of(
        "marshmallow", "houtskool", "knoflookbrood", "knabbel",
        "kiezels", "dutjesthee", "waterlelie", "peper", "sneeuw", "appel");

    /** De gasten, in vaste volgorde. */
    public static final List<Gast> GASTEN = List.of(
        new Gast("kooltje",      0.34f, 1),
        new Gast("oma_rook",     0.50f, 0),
        new Gast("knoflook",     0.40f, 2),
        new Gast("grote_kees",   0.16f, 3),
        new Gast("steentje",     0.40f, 4),
        new Gast("graaf_geeuw",  0.46f, 5),
        new Gast("zwaanvink",    0.38f, 6),
        new Gast("blaasbalg",    0.42f, 7));

    private GastenBoek() {}

    /** De index van de gast die vandaag aan tafel zit. */
    public static int vandaag() {
        // Z3Data.dag() must give an ISO date such as 2024-03-01. Any other string makes
        // LocalDate.parse throw.
        return vanDag(LocalDate.parse(Z3Data.dag()));
    }

    /** De index van de gast voor dag {@code d}: per dag de volgende gast. */
    public static int vanDag(LocalDate d) {
        // floorMod keeps the index in 0..size-1, even for dates before 1970 with a negative epoch
        // day. With 8 guests, epoch day 19003 gives guest 3 and day 19004 gives guest 4. The order
        // repeats every 8 days.
        return (int) Math.floorMod(d.toEpochDay(), (long) GASTEN.size());
    }

    /** De Z8SpelData-sleutel voor deze gast. */
    static String sleutel(int gast) { return "gast_" + GASTEN.get(gast).id(); }

    /** Sterren bij een gast (0 = nog niet gespeeld). */
    public static int sterren(ServerPlayer p, int gast) {
        return Z8SpelData.get(p.level().getServer()).ster(p.getUUID(), sleutel(gast));
    }

    /** Schrijft de sterren voor een gast direct weg. */
    static void schrijf(Z8SpelData data, UUID id, int gast, int sterren) {
        data.ster(id, sleutel(gast), sterren);
    }

    /** Bij hoeveel gasten deze speler minstens één ster heeft. */
    public static int aantal(ServerPlayer p) {
        int n = 0;
        // Counts guests with a score above 0, since 0 means not yet played.
        for (int i = 0; i < GASTEN.size(); i++) n += sterren(p, i) > 0 ? 1 : 0;
        return n;
    }

    /** Minstens één gast gespeeld. */
    public static boolean eersteGast(ServerPlayer p) { return aantal(p) > 0; }

    /** Het boek is vol: bij elke gast minstens één ster. */
    public static boolean alleGasten(ServerPlayer p) { return aantal(p) == GASTEN.size(); }
}
