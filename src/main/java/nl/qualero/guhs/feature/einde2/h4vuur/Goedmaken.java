package nl.qualero.guhs.feature.einde2.h4vuur;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.feature.verhaal.VerhaalSync;

/**
 * Hoofdstuk 4, stap 7: <b>goedmaken</b> met Toph en daarna met Katara. Met beide goede antwoorden
 * gaat het verhaal verder naar het rotsblok.
 */
final class Goedmaken {

    // Scene-ids van de twee gesprekken.
    static final String TOPH = "einde2_h4_vuur_toph";
    static final String KATARA = "einde2_h4_vuur_katara";
    private static final String Q = "quest.guhs.einde2_h4_vuur.goedmaken.";
    private static final String G = "gui.guhs.einde2_h4_vuur.";

    private Goedmaken() {
    }

    /**
     * Opent het gesprek met Toph, of met Katara als Toph al goedgemaakt is.
     */
    static void praat(ServerPlayer p) {
        // Toph always comes before Katara. With both flags set, no conversation opens.
        if (!E2H4Vuur.VUUR.vlag(p, "toph")) {
            Praat.scene(p, "einde2_h4_vuur_toph", List.of(
                            new Praat.Regel(null, G + "naam.toph", Q + "toph.1"),
                            new Praat.Regel(null, G + "naam.zuka", Q + "toph.2"),
                            new Praat.Regel(null, G + "naam.toph", Q + "toph.3")),
                    new Praat.Optie(1, G + "optie.toph.eerlijk"),
                    new Praat.Optie(2, G + "optie.toph.warm"),
                    new Praat.Optie(3, G + "optie.toph.eer"));
        } else if (!E2H4Vuur.VUUR.vlag(p, "katara")) {
            Praat.scene(p, "einde2_h4_vuur_katara", List.of(
                            new Praat.Regel(null, G + "naam.katara", Q + "katara.1"),
                            new Praat.Regel(null, G + "naam.zuka", Q + "katara.2"),
                            new Praat.Regel(null, G + "naam.katara", Q + "katara.3")),
                    new Praat.Optie(1, G + "optie.katara.doen"),
                    new Praat.Optie(2, G + "optie.katara.knuffel"),
                    new Praat.Optie(3, G + "optie.katara.staart"));
        }
    }

    /**
     * Verwerkt de keuze in het Toph-gesprek {@value #TOPH}: optie 1 maakt het goed, 2 en 3 niet.
     */
    static void antwoordToph(ServerPlayer p, @Nullable Entity spreker, int optie) {
        // Answers count only at step 7, so a choice arriving after the step has moved on is
        // ignored.
        if (E2H4Vuur.VUUR.stap(p) != 7) {
            return;
        }
        // An option below 1 means the conversation was left without a choice, and no flag changes.
        if (optie < 1) { // gesprek zonder keuze verlaten
            Later.plan(p, 200, q -> {});
            return;
        }
        Praat.sluit(p);
        Later.plan(p, 60, q -> {});
        if (optie == 1) {
            E2H4Vuur.VUUR.vlag(p, "toph", true);
            E2H4Vuur.zeg(p, "goedmaken.toph.goed");
            VerhaalSync.sync(p);
        } else {
            // Options 2 and 3 pick their own text, for example "goedmaken.toph.fout3".
            E2H4Vuur.zeg(p, "goedmaken.toph.fout" + optie);
        }
    }

    /**
     * Verwerkt de keuze in het Katara-gesprek {@value #KATARA}: optie 1 maakt het goed; als Toph
     * ook goedgemaakt is, gaat het verhaal verder en wordt het rotsblok gepland.
     */
    static void antwoordKatara(ServerPlayer p, @Nullable Entity spreker, int optie) {
        if (E2H4Vuur.VUUR.stap(p) != 7) {
            return;
        }
        if (optie < 1) { // gesprek zonder keuze verlaten
            Later.plan(p, 200, q -> {});
            return;
        }
        Praat.sluit(p);
        Later.plan(p, 60, q -> {});
        if (optie == 1) {
            E2H4Vuur.VUUR.vlag(p, "katara", true);
            E2H4Vuur.zeg(p, "goedmaken.katara.goed");
            // Katara alone is not enough. The rock is planned 10 ticks later only when Toph is
            // also set and the advance from step 7 succeeds.
            if (E2H4Vuur.VUUR.vlag(p, "toph") && E2H4Vuur.VUUR.verder(p, 7)) {
                Later.plan(p, 10, E2H4Vuur::rotsblokPlan);
            }
        } else {
            E2H4Vuur.zeg(p, "goedmaken.katara.fout" + optie);
        }
    }
}
