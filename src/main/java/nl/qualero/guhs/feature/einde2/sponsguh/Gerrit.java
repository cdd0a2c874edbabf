package nl.qualero.guhs.feature.einde2.sponsguh;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.quest.GuhDex;

/** Gerrit als maatje: geven, roepen en thuis zetten. */
public final class Gerrit {
    /** Het id binnen het maatjes-systeem. */
    static final String SOORT = "gerrit";

    public static boolean heeft(ServerPlayer p) {
        return Maatjes.heeft(p, SOORT);
    }

    /** Geeft Gerrit en zet hem in de GuhDex. */
    @Nullable
    public static GerritEntity geef(ServerPlayer p) {
        // Only a created Gerrit is marked in the GuhDex; on null nothing is recorded.
        GerritEntity e = Maatjes.geef(p, SOORT, () -> E2SponsguhFeature.GERRIT.get());
        if (e != null) {
            GuhDex.zie(p, GuhVariant.GERRIT);
        }
        return e;
    }

    /** Roept Gerrit bij je. */
    @Nullable
    public static GerritEntity roep(ServerPlayer p) {
        return Maatjes.roep(p, SOORT, () -> E2SponsguhFeature.GERRIT.get());
    }

    /**
     * Same as a shift-click by the owner, but with the state given instead of toggled.
     */
    public static void zetThuis(ServerPlayer p, boolean thuis) {
        Maatjes.zetThuis(p, SOORT, thuis);
    }

    private Gerrit() {
    }
}
