package nl.qualero.guhs.feature.einde2.spd2heen;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Cutscene;

/**
 * De hints per stap van sp_d2_heen, met hun ankers. De plekken komen uit
 * Plekken (de gebakken structuren).
 */
final class D2Hints {
    static final String T = "gui.guhs.einde2_sp_d2_heen.hint.";
    static final String KIJK = "einde2_sp_d2_heen_kijk_";

    static Cutscene kijkKnabbel;
    static Cutscene kijkIjssalon;
    static Cutscene kijkPlein;
    static Cutscene kijkMobiel;
    static Cutscene kijkKroeg;

    /** De ankers: stap > (structuur, doel, waar de terug-as heen wijst). */
    static final Map<Integer, String[]> MARKERS = new LinkedHashMap<>();

    private D2Hints() {}

    static void registreer() {
        // The cutscenes are made before any hint, because the hints below refer to these fields.
        kijkKnabbel = StapHint.kijkScene(KIJK + "knabbel", true);
        kijkIjssalon = StapHint.kijkScene(KIJK + "ijssalon", true);
        kijkPlein = StapHint.kijkScene(KIJK + "plein", true);
        kijkMobiel = StapHint.kijkScene(KIJK + "mobiel", true);
        kijkKroeg = StapHint.kijkScene(KIJK + "kroeg", true);

        hint(0, D2Plek.BB, "d2h_zaal", "mobiel_start")
                .tekst(T + "knabbel").kijk(kijkKnabbel).baken().zet("sponsguh_kroon", 0);
        hint(1, D2Plek.BB, "ijs_speler", null).tekst(T + "ijssalon").kijk(kijkIjssalon)
                .bijStart().baken().zet("sponsguh_kroon", 1);
        hint(2, D2Plek.BB, "neptuguh_troon", null).tekst(T + "plein").kijk(kijkPlein)
                .bijStart().baken().zet("sponsguh_kroon", 2);
        // 3 - de rit: al rijdend wijst het baken naar de parkeerplek in
        //     Schelpenstad, anders naar de start in Bikinibodem
        MARKERS.put(3, new String[] {D2Plek.BB, "mobiel_start", "mobiel_start"});
        // Step 3 does not use hint(): its target is chosen again on each call, the parking spot
        // while Rit.rijdt is true and the start otherwise. Its MARKERS entry is put by hand above
        // and must match the terug call here.
        StapHint.naar(StapHint.plek(GuheindeFeature.GUHEINDE, (p, level) -> Rit.rijdt(p)
                ? wereld(level, D2Plek.SP, "kroeg_parkeer") : wereld(level, D2Plek.BB, "mobiel_start")))
                .tekst(T + "rit").kijk(kijkMobiel).bijStart().baken()
                .terug(D2Plek.BB, "mobiel_start").zet("sponsguh_kroon", 3);
        hint(4, D2Plek.SP, "sleutel", "rustpunt_1").tekst(T + "kroeg")
                .kijk(kijkKroeg).bijStart().baken().zet("sponsguh_kroon", 4);
    }

    /** Legt het anker van een stap vast en geeft de hint ernaartoe, met terug-plek als die er is. */
    private static StapHint.Hint hint(int stap, String structuur, String doel, String terug) {
        // With no separate return spot the third entry falls back to the goal, so every MARKERS
        // entry holds three non-null strings.
        MARKERS.put(stap, new String[] {structuur, doel, terug == null ? doel : terug});
        var h = StapHint.naar(structuur, doel);
        return terug == null ? h : h.terug(structuur, terug);
    }

    private static BlockPos wereld(ServerLevel level, String structuur, String plek) {
        // Plekken.wereld is only asked for a structure known in this level; otherwise null.
        return Plekken.bekend(level, structuur) ? Plekken.wereld(level, structuur, plek) : null;
    }
}
