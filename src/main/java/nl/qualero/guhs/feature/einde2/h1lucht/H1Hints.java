package nl.qualero.guhs.feature.einde2.h1lucht;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.verhaal.E2Hervat;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.einde2.zij.Krachten;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Cutscene;

/**
 * Hints en lessen van hoofdstuk 1 (einde2_h1_lucht): per stap van de verhaallijn een plek met tekst
 * en kijkscène, plus eenmalige lessen van Aang over de luchtkrachten.
 */
public final class H1Hints {
    private H1Hints() {}

    static final String T = "gui.guhs.einde2_h1_lucht.hint.";
    static final String L = "gui.guhs.einde2_h1_lucht.les.";
    /** Namen van de kijkscènes bij de stappen. */
    static final String[] KIJK = {"hal", "luchtbal", "scooter", "zweven", "momo", "stal", "deur", "zuka"};

    private static Cutscene kijk(String naam) {
        return StapHint.kijkScene("einde2_h1_lucht_kijk_" + naam, true);
    }
    static final int BALKON_WACHT = 110;
    static final int PLEIN_WACHT = 80;
    static final int LES_KLAAR = 200;

    static void registreer() {
        E2Hervat.KAASBOL = Kaasbol::plek;

        // Rondlei- en lespad, in de volgorde van de lijn: elke hint zet de lijn op de volgende stap.
        String tempel = "zuidelijke_luchttempel", lijn = "guhvatar_lucht";
        // The calls follow the order of the line, and each one sets the line to the next step,
        // from 2 up to 9.
        StapHint.naar(tempel, "roku_beeld").tekst(T + "hal").kijk(kijk("hal")).bijStart().zet(lijn, 2);
        StapHint.naar(tempel, "guhatso").tekst(T + "luchtbal").kijk(kijk("luchtbal")).bijStart().zet(lijn, 3);
        StapHint.naar(tempel, "scooter_start").tekst(T + "scooter").kijk(kijk("scooter")).bijStart(220).zet(lijn, 4);
        // Only this hint also has a terug place, zweef_start in the temple.
        StapHint.naar(tempel, "zweefring_01").tekst(T + "zweven").kijk(kijk("zweven")).bijStart(110).terug(tempel, "zweef_start").zet(lijn, 5);
        // Here the place is computed per level through zuidDeur, so it is null while the temple
        // origin or the zone is unknown.
        StapHint.naar(StapHint.plek(GuheindeFeature.GUHEINDE, (p, level) -> zuidDeur(level, "monnikenverblijf")))
                .tekst(T + "momo").kijk(kijk("momo")).bijStart(PLEIN_WACHT).zet(lijn, 6);
        StapHint.naar(StapHint.plek(GuheindeFeature.GUHEINDE, (p, level) -> zuidDeur(level, "appa_stal")))
                .tekst(T + "stal").kijk(kijk("stal")).bijStart().zet(lijn, 7);
        StapHint.naar(tempel, "werkplaatsdeur").tekst(T + "deur").kijk(kijk("deur")).bijStart().zet(lijn, 8);
        StapHint.naar(tempel, "steiger").tekst(T + "zuka").kijk(kijk("zuka")).bijStart().zet(lijn, 9);

        // Bij de overgang van stap 3 naar 4 de les; na elk krachtgebruik een eenmalige tip.
        E2H1Lucht.LIJN.opStap((p, oud, nieuw) -> { if (oud == 3 && nieuw == 4) les(p); });
        Krachten.NA_GEBRUIK.add(H1Hints::geoefend);

    }

    /** Punt net buiten het midden van de zuidkant van een zone in de luchttempel, of null als die onbekend is. */
    @Nullable
    static BlockPos zuidDeur(ServerLevel level, String zone) {
        Plekken.Plek plek = Plekken.plek("zuidelijke_luchttempel", zone);
        BlockPos oorsprong = Plekken.bekend(level, "zuidelijke_luchttempel") ? Plekken.oorsprong(level, "zuidelijke_luchttempel") : null;
        // Returns null without a zone, without a tot corner for that zone, or before the temple
        // origin is known.
        if (plek == null || plek.tot() == null || oorsprong == null)
            return null;
        BlockPos van = plek.pos(), tot = plek.tot();
        // Middle X by integer division, lowest Y, and one past the largest Z, relative to the
        // temple origin. Example: X from 2 to 7 gives 4, Z from 3 to 9 gives 10.
        return oorsprong.offset((van.getX() + tot.getX()) / 2, Math.min(van.getY(), tot.getY()),
                Math.max(van.getZ(), tot.getZ()) + 1);
    }

    /** Eenmalige les over de luchtkrachten, in drie vertraagde berichten. */
    static void les(ServerPlayer p) {
        // Only the first call for this player gets past this check.
        if (!E2H1Lucht.LIJN.eenmalig(p, "les_lucht"))
            return;
        // Delays of 60, 130 and 200; the last matches LES_KLAAR.
        StapHint.later(p, 60, s -> aang(s, Component.translatable(L + "1")));
        StapHint.later(p, 130, s -> aang(s, Component.translatable(L + "2", Component.keybind("key.guhs.einde2_kracht"))));
        StapHint.later(p, 200, s -> s.sendSystemMessage(Component
                .literal("* ").append(Component.translatable(L + "3"))
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC)));
    }

    /** Eenmalige tip van Aang na het eerste gebruik van de luchtsprong of de luchtbal, tijdens stap 4 tot 9. */
    static void geoefend(ServerPlayer p, Krachten.Kracht k) {
        int s = E2H1Lucht.LIJN.stap(p);
        // Steps 4 to 9 inclusive.
        if (s >= 4 && s < 10) {
            // The && means eenmalig runs only for the power that was used, so a jump never uses up
            // the les_bal flag.
            if (k.id().equals(H1Krachten.LUCHTSPRONG) && E2H1Lucht.LIJN.eenmalig(p, "les_sprong"))
                StapHint.later(p, 25, q -> aang(q, Component.translatable(L + "sprong")));
            else if (k.id().equals(H1Krachten.LUCHTBAL) && E2H1Lucht.LIJN.eenmalig(p, "les_bal"))
                StapHint.later(p, 15, q -> aang(q, Component.translatable(L + "bal")));
        }
    }

    /** Chatbericht met Aang als spreker. */
    static void aang(ServerPlayer p, Component tekst) {
        // The name is light purple, and the text is restyled white on a copy so the Component
        // passed in is left unchanged.
        p.sendSystemMessage(Component.literal("<").append(Component.translatable("entity.guhs.guh_npc."
                        + GuhNpcEntity.Kind.AANG_GUH.id())).append("> ")
                .withStyle(ChatFormatting.LIGHT_PURPLE).append(tekst.copy().withStyle(ChatFormatting.WHITE)));
    }
}
