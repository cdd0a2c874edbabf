/*
 * Defines the three sp_zij side story lines as registered Verhaallijn constants. Each has a step
 * count, an icon, a reward built with whether that line is finished, and a goal at the bikinibodem
 * structure. lijn maps an id to its constant. beginWatOpenIs starts all three once SpZij.open
 * allows it. Each line has steps 0 to 3, and its KLAAR value of 4 is passed as the step count.
 */
package nl.qualero.guhs.feature.einde2.spzij;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.einde2.spverhaal.SpVerhaal;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Doel;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;

/**
 * De verhaallijnen van de zij-verhalen van sp_zij, met hun stappen en beloningen.
 */
public final class SpZijLijnen {

    /**
     * These ids are the cases in lijn, so a new line needs a matching case there and in lijnen.
     */
    public static final String SANDY = "sandy_boomkoepel";
    public static final String GUHLANDER = "vliegende_guhlander";
    public static final String ZEEMEERMAN = "zeemeerman";

    /** Alle zij-verhalen. */
    public static final List<String> ALLE = SpVerhaal.ZIJLIJNEN;

    // Stappen per zij-verhaal
    public static final int S_BEZOEK = 0;
    /**
     * Sandy steps, passed to stappen as S_KLAAR, so valid steps run 0 to 3.
     */
    public static final int S_KARATE = 1;
    public static final int S_ONDERDELEN = 2;
    public static final int S_RAKET = 3;
    public static final int S_KLAAR = 4;
    public static final int G_WACHT = 0;
    public static final int G_DEK = 1;
    public static final int G_LANTAARNS = 2;
    public static final int G_TERUG = 3;
    public static final int G_KLAAR = 4;
    public static final int Z_BEZOEK = 0;
    public static final int Z_RIEM = 1;
    public static final int Z_RIEM_TERUG = 2;
    public static final int Z_LUNCH = 3;
    public static final int Z_KLAAR = 4;
    /**
     * Flag name checked on the Zeemeerman line; here it switches the last step to its alternate
     * key.
     */
    public static final String LUNCH = "lunch";

    /**
     * Shared by all three lines, so every step of every line points at the same structure.
     */
    private static Doel naar() {
        return Doel.structuur(GuheindeFeature.GUHEINDE, "bikinibodem", Component.translatable("structure.guhs.bikinibodem"));
    }

    public static final Verhaallijn SANDY_LIJN = Verhaallijn.maak(SANDY, "sponsguh").stappen(S_KLAAR)
            .icoon("guhs:sponsguh_luchthelm")
            .beloningen(p -> List.of(Verhaallijn.beloning(
                    "guhs:sponsguh_luchthelm", klaar(p, SANDY))))
            .doel((p, s) -> naar())
            .registreer();

    public static final Verhaallijn GUHLANDER_LIJN = Verhaallijn.maak(GUHLANDER, "sponsguh").stappen(G_KLAAR)
            .icoon("guhs:spooklantaarn")
            .beloningen(p -> List.of(Verhaallijn.beloning(
                    "guhs:spooklantaarn", "gui.guhs.einde2_sp_zij.beloning.spooklantaarn", klaar(p, GUHLANDER))))
            .doel((p, s) -> naar()).registreer();

    /**
     * Step Z_LUNCH with the lunch flag gives key "3_b", and without it gives "3"; extraSleutels
     * registers that extra key.
     */
    public static final Verhaallijn ZEEMEERMAN_LIJN = Verhaallijn.maak(ZEEMEERMAN, "sponsguh")
            .stappen(Z_KLAAR)
            .icoon("guhs:sponsguh_heldencape")
            // Na de lunch krijgt de laatste stap een eigen sleutel.
            .sleutel((p, s) -> s == Z_LUNCH && lijn(ZEEMEERMAN).vlag(p, LUNCH)
                    ? s + "_b" : String.valueOf(s))
            .extraSleutels(Z_LUNCH + "_b")
            .beloningen(p -> List.of(Verhaallijn.beloning(
                    "guhs:sponsguh_heldencape", klaar(p, ZEEMEERMAN))))
            .doel((p, s) -> naar())
            .registreer();

    private SpZijLijnen() {
    }

    /**
     * Calls lijn, so an id outside the three throws instead of returning false.
     */
    private static boolean klaar(final ServerPlayer p, final String lijn) {
        return lijn(lijn).klaar(p);
    }

    /**
     * De verhaallijn van een zij-verhaal; gooit bij een onbekende id.
     */
    public static Verhaallijn lijn(final String id) {
        return switch (id) {
            case SANDY -> SANDY_LIJN;
            case GUHLANDER -> GUHLANDER_LIJN;
            case ZEEMEERMAN -> ZEEMEERMAN_LIJN;
            // Any unknown id fails here rather than yielding null.
            default -> throw new IllegalArgumentException("not a side line of sp_zij: " + id);
        };
    }

    /**
     * Alle verhaallijnen van de zij-verhalen.
     */
    public static List<Verhaallijn> lijnen() {
        return List.of(SANDY_LIJN, GUHLANDER_LIJN, ZEEMEERMAN_LIJN);
    }

    /**
     * Begint alle zij-verhalen als sp_zij open is; geeft aan of er een nieuw begon.
     */
    static boolean beginWatOpenIs(final ServerPlayer p) {
        // Closed sp_zij starts nothing and reports false.
        if (!SpZij.open(p)) {
            return false;
        }
        boolean nieuw = false;
        for (final Verhaallijn l : lijnen()) {
            // The non-short-circuit |= makes sure begin runs on every line; with || the lines
            // after the first new start would be skipped.
            nieuw |= l.begin(p);
        }
        return nieuw;
    }
}
