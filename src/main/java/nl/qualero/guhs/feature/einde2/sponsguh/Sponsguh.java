package nl.qualero.guhs.feature.einde2.sponsguh;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.quest.GuhDex;

/**
 * Toegang tot de eigen Sponsguh van een speler - zie ook [Maatjes].
 */
public final class Sponsguh {
    /// Soortsleutel voor [Maatjes].
    static final String SOORT = "sponsguh";

    public static boolean heeft(ServerPlayer p) {
        return Maatjes.heeft(p, SOORT);
    }

    /// Geeft de speler zijn Sponsguh (of roept de bestaande) en zet hem in de GuhDex.
    @Nullable
    public static SponsguhEntity geef(ServerPlayer p) {
        // Also adds him to the GuhDex when an existing Sponsguh is only called back.
        SponsguhEntity e = Maatjes.geef(p, SOORT, () -> E2SponsguhFeature.SPONSGUH.get());
        if (e != null) {
            GuhDex.zie(p, GuhVariant.SPONSGUH);
        }
        return e;
    }

    @Nullable
    public static SponsguhEntity roep(ServerPlayer p) {
        // Null when the player has no Sponsguh. It creates a new one if the old one is missing or
        // elsewhere.
        return Maatjes.roep(p, SOORT, () -> E2SponsguhFeature.SPONSGUH.get());
    }

    public static void zetThuis(ServerPlayer p, boolean thuis) {
        Maatjes.zetThuis(p, SOORT, thuis);
    }

    private Sponsguh() {
    }
}
