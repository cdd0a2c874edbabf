package nl.qualero.guhs.feature.einde2.verhaal;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.verhaal.VerhaalSync;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Hulpjes om de voortgang van het einde2-verhaal direct te zetten.
 *
 * <p>Heeft een hoofdstuk een echte {@link Verhaallijn}, dan loopt alles via die lijn. Anders wordt
 * de voortgang rechtstreeks in de save geschreven, begrensd op het stand-in-register
 * ({@link E2Verhaal#STAND_IN}).
 */
public final class E2VerhaalDev {

    private E2VerhaalDev() {
    }

    /**
     * Zet een speler op stap {@code stappen} van {@code lijnId}: zorgt voor minstens één
     * {@code guheinde_wins}, rondt alle hoofdstukken ervoor af, wist {@code lijnId} en zet dan de stap.
     */
    public static void zetTot(final ServerPlayer p, final String lijnId, final int stappen) {
        // A missing, zero or negative win count becomes 1; a higher count is left as it is.
        if (GuhQuests.saved(p).getIntOr("guhs_guheinde_wins", 0) <= 0) {
            GuhQuests.saved(p).putInt("guhs_guheinde_wins", 1);
        }
        // indexOf gives -1 for a line not in HOOFDSTUKKEN, so the loop then finishes nothing, but
        // the wipe and set below still run. For the first chapter nr is 0 and nothing before it is
        // finished.
        final int nr = E2Verhaal.HOOFDSTUKKEN.indexOf(lijnId);
        for (int i = 0; i < nr; i++) {
            klaar(p, E2Verhaal.HOOFDSTUKKEN.get(i));
        }
        wis(p, lijnId);
        zet(p, lijnId, stappen);
    }

    /**
     * Zet {@code lijnId}'s voortgang. Met een echte Verhaallijn via die lijn; anders komt de stap in de
     * save, begrensd op het stand-in-totaal (alleen bij een positieve stap).
     */
    public static void zet(final ServerPlayer p, final String lijnId, final int stappen) {
        final Verhaallijn lijn = E2Verhaal.lijn(lijnId);
        if (lijn != null) {
            lijn.zet(p, stappen);
            return;
        }
        final Integer totaal = E2Verhaal.STAND_IN.get(lijnId);
        if (totaal != null && stappen > 0) {
            GuhQuests.saved(p).putInt("guhs_" + lijnId + "_stap", Math.min(totaal, stappen));
        }
    }

    /**
     * Maak {@code lijnId} klaar door hem op zijn totaal aantal stappen te zetten. Onbekende lijnen
     * worden overgeslagen.
     */
    public static void klaar(final ServerPlayer p, final String lijnId) {
        final Verhaallijn lijn = E2Verhaal.lijn(lijnId);
        // A null total means the line is unknown, and it is skipped.
        final Integer totaal = lijn != null ? Integer.valueOf(lijn.stappen()) : E2Verhaal.STAND_IN.get(lijnId);
        if (totaal != null) {
            zet(p, lijnId, totaal);
        }
    }

    /**
     * Zet één vlag op {@code lijnId}. Bij een Verhaallijn via {@link Verhaallijn#vlag} plus sync,
     * anders een kale save-schrijf.
     */
    public static void vlag(final ServerPlayer p, final String lijnId, final String vlag, final boolean aan) {
        final Verhaallijn lijn = E2Verhaal.lijn(lijnId);
        if (lijn != null) {
            lijn.vlag(p, vlag, aan);
            VerhaalSync.sync(p);
        } else if (aan) {
            GuhQuests.saved(p).putBoolean("guhs_" + lijnId + "_v_" + vlag, true);
        } else {
            GuhQuests.saved(p).remove("guhs_" + lijnId + "_v_" + vlag);
        }
    }

    /**
     * Wis {@code lijnId}'s voortgang.
     */
    public static void wis(final ServerPlayer p, final String lijnId) {
        final Verhaallijn lijn = E2Verhaal.lijn(lijnId);
        if (lijn != null) {
            lijn.wis(p);
        } else {
            E2Verhaal.wisSleutels(p, lijnId);
        }
    }
}
