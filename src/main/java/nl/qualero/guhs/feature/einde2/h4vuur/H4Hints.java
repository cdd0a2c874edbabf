package nl.qualero.guhs.feature.einde2.h4vuur;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;

/**
 * Stap-hints van hoofdstuk 4 (vuur): per verhaalstap waar de speler heen moet, met kijkscènes,
 * bakens en een eenmalige hint bij het naderen van het doel.
 */
final class H4Hints {

    static final String T = "gui.guhs.einde2_h4_vuur.hint.";

    /** Per-stap-kijkscènes (lijn {@code guhvatar_vuur}). */
    static final String KIJK = "einde2_h4_vuur_kijk_";
    /**
     * These stay null until registreer has run.
     */
    static Cutscene kijkSchool, kijkDans, kijkEendjes, kijkStrand, kijkKamp, kijkDrakendans,
            kijkToneel, kijkTent, kijkKroning, kijkSuki;

    /** Stappen waarbij het naderen van het doel eenmalig de hint toont. */
    static final Set<String> NADER = Set.of(
            "guhvatar_vuur/1", "guhvatar_vuur/4", "guhvatar_vuur/8", "guhvatar_vuur/9",
            "guhvatar_vuur/10", "guhvatar_vuur/11");
    /** Afstanden in blokken tot het doel: de hint verschijnt eenmalig binnen {@code NADER_AFSTAND};
     *  dichterbij dan {@code NADER_MIN} geldt de plek als bereikt. */
    static final double NADER_AFSTAND = 80, NADER_MIN = 18;
    /** Verhaalstap ("lijn/stap") → markernamen (doel, terug). */
    static final Map<String, String[]> MARKERS = new LinkedHashMap<>();
    /**
     * This is an offset from the capital's origin. For an origin of (1000, 60, 2000), the target
     * is (1141, 105, 2209).
     */
    static final BlockPos STRAND = new BlockPos(141, 45, 209);

    /** Een doel op een vaste verschuiving vanaf de oorsprong van de vuurnatie-hoofdstad. */
    static StapHint.Doel sjabloon(BlockPos spot) {
        return StapHint.plek(GuheindeFeature.GUHEINDE, (p, level) -> {
            // If the capital is not known in this level, there is no target.
            BlockPos o = Plekken.bekend(level, "vuurnatie_hoofdstad") ? Plekken.oorsprong(level, "vuurnatie_hoofdstad") : null;
            return o == null ? null : o.offset(spot);
        });
    }

    /** Een rotsblokdoel: de binnen-plek als de vlag "binnen" staat, anders de buiten-plek. */
    private static StapHint.Doel rotsblok(String binnen, String buiten) {
        // The "binnen" flag is read on each call, so the target switches as soon as the flag
        // changes.
        return StapHint.plek(GuheindeFeature.GUHEINDE, (p, level) -> Plekken.bekend(level, "vuurnatie_hoofdstad") ?
                Plekken.wereld(level, "vuurnatie_hoofdstad", E2H4Vuur.VUUR.vlag(p, "binnen") ? binnen : buiten) : null);
    }

    /** Toont eenmalig de hint van de huidige stap zodra de speler het doel nadert. */
    static void nader(ServerPlayer p, Verhaallijn l) {
        if (l.klaar(p)) return;
        // The key has the form "guhvatar_vuur/4" and must match the entries in NADER.
        String sleutel = l.id() + "/" + l.stap(p);
        if (!NADER.contains(sleutel)) return;
        StapHint.Hint h = StapHint.hint(l.id(), l.stap(p));
        // A target in another dimension counts as no target, so no hint appears.
        BlockPos b = h == null || p.level().dimension() != h.doel().dim() ? null : h.doel().blok(p);
        if (b == null) return;
        double d = p.position().distanceTo(Vec3.atCenterOf(b));
        Set<String> gezien = K_NADER.computeIfAbsent(p.getUUID(), k -> ConcurrentHashMap.newKeySet());
        // Within 18 blocks the step is only marked, with no hint. Between 18 and 80 blocks, add
        // returns true just once, so the hint shows once.
        if (d < NADER_MIN) {
            gezien.add(sleutel);                      // al bij het doel → geen hint meer
        } else if (d <= NADER_AFSTAND && gezien.add(sleutel)) {
            StapHint.toon(p, l.id());                 // binnen bereik → eenmalige hint
        }
    }

    /** Bij de start van een stap: zet de nader-hint terug, tenzij de speler al bij het doel is. */
    static void gestart(ServerPlayer p, String lijn, int stap) {
        StapHint.Hint h = StapHint.hint(lijn, stap);
        BlockPos b = h == null || p.level().dimension() != h.doel().dim() ? null : h.doel().blok(p);
        Set<String> gezien = K_NADER.computeIfAbsent(p.getUUID(), k -> ConcurrentHashMap.newKeySet());
        // The mark is cleared first, so a restarted step can show its hint again.
        gezien.remove(lijn + "/" + stap);
        // This uses NADER_AFSTAND, not NADER_MIN. A step that starts within 80 blocks of its
        // target never shows the approach hint.
        if (b != null && p.position().distanceTo(Vec3.atCenterOf(b)) <= NADER_AFSTAND) {
            gezien.add(lijn + "/" + stap);            // al bij de plek → geen eenmalige hint
        }
    }

    /**
     * Removes all approach marks for one player. Without this, K_NADER keeps an entry for every
     * player it has seen.
     */
    static void vergeet(UUID speler) {
        K_NADER.remove(speler);
    }

    /** Per speler de stappen waarvoor de nader-hint al getoond of overbodig is. */
    private static final Map<UUID, Set<String>> K_NADER =
            new ConcurrentHashMap<>();
/** Registreert de kijkscènes en de hints per verhaalstap. */
static void registreer() {
    kijkSchool = StapHint.kijkScene(KIJK + "school", true);
    kijkDans = StapHint.kijkScene(KIJK + "dans", true);
    kijkEendjes = StapHint.kijkScene(KIJK + "eendjes", true);
    kijkStrand = StapHint.kijkScene(KIJK + "strand", true);
    kijkKamp = StapHint.kijkScene(KIJK + "kamp", true);
    kijkDrakendans = StapHint.kijkScene(KIJK + "drakendans", true);
    kijkToneel = StapHint.kijkScene(KIJK + "toneel", true);
    kijkTent = StapHint.kijkScene(KIJK + "tent", true);
    kijkKroning = StapHint.kijkScene(KIJK + "kroning", true);
    kijkSuki = StapHint.kijkScene(KIJK + "suki", true);
    // These line ids form the first part of the NADER keys and the MARKERS keys.
    final String H = "guhvatar_vuur", F = "guhvatar_finale";

    // === HOOFDVERHAAL ===
    hint(H, 1, "rustpunt_3", null).tekst(T + "school").kijk(kijkSchool).bijStart().baken().zet(H, 1);
    hint(H, 2, "dansgrot_ingang", null).tekst(T + "dans").kijk(kijkDans).bijStart().baken().zet(H, 2);
    hint(H, 3, "brood", null).tekst(T + "eendjes").kijk(kijkEendjes).bijStart().baken().zet(H, 3);
    // Step 4 uses a fixed offset rather than a named place, so its marker pair is registered here
    // by hand.
    MARKERS.put(H + "/4", new String[]{"invasie_strand", "invasie_strand"});
    StapHint.naar(sjabloon(STRAND)).tekst(T + "strand").kijk(kijkStrand).bijStart().baken().zet(H, 4);
    hint(H, 5, "miroh_cel", "rustpunt_4").tekst(T + "cel").zonderKijk().zet(H, 5);
    hint(H, 6, "appa_kamp", null).tekst(T + "kamp").kijk(kijkKamp).bijStart().baken().zet(H, 6);
    hint(H, 7, "team_zuka", "appa_kamp").tekst(T + "goedmaken").zonderKijk().zet(H, 7);
    // Step 8 stores four markers, an inside and outside target followed by an inside and outside
    // way back, instead of the pair that hint() stores.
    MARKERS.put(H + "/8", new String[]{"gondel_boven", "rustpunt_5", "cel_suki", "rustpunt_6"});
    StapHint.naar(rotsblok("cel_suki", "gondel_boven")).bijStart().baken()
            .terug(rotsblok("rustpunt_6", "rustpunt_5")).zet(H, 8);
    hint(H, 9, "trap_boven", "rustpunt_7").tekst(T + "drakendans").kijk(kijkDrakendans).bijStart().baken().zet(H, 9);
    hint(H, 10, "publiek_speler", "rustpunt_9").tekst(T + "toneel").kijk(kijkToneel).bijStart().baken().zet(H, 10);
    hint(H, 11, "verzoening_zuka", "rustpunt_10").tekst(T + "tent").kijk(kijkTent).bijStart().baken().zet(H, 11);

    // === FINALE ===
    hint(F, 0, "miroh_tent", "rustpunt_10").tekst(T + "miroh").zonderKijk().baken().zet(F, 0);
    hint(F, 1, "rustpunt_10", null).tekst(T + "schildpad").zonderKijk().zet(F, 1);
    hint(F, 2, "leeuwschildpad_kade", null).tekst(T + "vloot").zonderKijk().baken().zet(F, 2);
    hint(F, 3, "agni_kai_midden", null).tekst(T + "agni_kai").zonderKijk().baken().zet(F, 3);
    hint(F, 4, "trap_arena", "rustpunt_8").tekst(T + "duel").zonderKijk().baken().zet(F, 4);
    hint(F, 5, "kroning_zuka", null).tekst(T + "kroning").kijk(kijkKroning).bijStart().baken().zet(F, 5);
    hint(F, 6, "agni_kai_midden", null).tekst(T + "aftiteling").zonderKijk().zet(F, 6);
}

/** Een hint naar een plek in de vuurnatie-hoofdstad, met markers; zonder terug-plek geldt het doel ook als terug. */
private static StapHint.Hint hint(String lijn, int stap, String doel, @Nullable String terug) {
    // Markers are stored even when the place does not exist. Without a way-back place, the target
    // is repeated.
    MARKERS.put(lijn + "/" + stap, new String[] {doel, terug == null ? doel : terug});
    StapHint.Hint h = StapHint.naar("vuurnatie_hoofdstad", doel);
    return terug == null ? h : h.terug("vuurnatie_hoofdstad", terug);
}

}
